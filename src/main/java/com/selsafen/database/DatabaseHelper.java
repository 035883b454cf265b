/*
 * Opens app.db at schema version 1 and holds a writable handle in db from construction on, so
 * rawQuery and insert work right away; the first open creates the opcode table through onCreate.
 */
package com.selsafen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public String sql;
    public SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        super(context, "app.db", null, 1);
        open();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement _id gives each row an id that SQLite never reuses, even after deletes.
        db.execSQL("create table opcode (_id integer primary key autoincrement, opcode text, userName text, serverSent text, time integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public Cursor rawQuery(String sql) {
        return db.rawQuery(sql, null);
    }

    public long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 when the insert fails.
        return db.insert(table, null, values);
    }
}

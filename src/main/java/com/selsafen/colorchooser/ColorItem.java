/*
 * One row of the colour chooser list. The title is a string resource id that ColorItemAdapter
 * passes to setText, and the shorter constructor makes a non-header row.
 */
package com.selsafen.colorchooser;

public class ColorItem {
    public int title;
    public int color;
    public boolean header;
    public int type;

    public ColorItem(int title, int color, boolean header, int type) {
        this.title = title;
        this.color = color;
        this.header = header;
        this.type = type;
    }

    public ColorItem(int title, int color, int type) {
        this(title, color, false, type);
    }
}

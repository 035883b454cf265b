/*
 * Lets the user pick four theme colours (action bar header, navigation menu header, call button
 * and dial pad) from a list, and saves each choice in the default SharedPreferences.
 * loadSavedColors fills the four colour fields from preferences, falling back to resource colours,
 * and setupColorList turns those fields into rows of a ColorItemAdapter. Clicking a row opens a
 * ColorPickerDialog seeded with that row's current colour. The dialog reports back through one of
 * four listeners, which rely on selectedPosition having been set to the clicked row beforehand so
 * they can update that row, save the colour and redraw the list. resetColors drives the same
 * listeners with resource defaults.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bitcompro.app.R;
import com.selsafen.colorchooser.ColorItem;
import com.selsafen.colorchooser.ColorItemAdapter;
import com.selsafen.colorchooser.ColorPickerDialog;
import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.utils.ThemeColors;

public class ColorChooserActivity extends Activity {
    /**
     * These initial numbers are overwritten by loadSavedColors in onCreate before the list or any
     * picker reads them.
     */
    int headerColor = 1;
    int callButtonColor = 2;
    int menuHeaderColor = 3;
    private int dialPadColor =4;
    ColorItemAdapter colorAdapter;
    ListView colorListView;
    /**
     * List position of the row last clicked, or the position set by resetColors; the colour
     * listeners read it to find which row to update, so it must be set before a listener fires.
     */
    int selectedPosition;

    /**
     * Writes colorValue under key synchronously via commit, and only after the write, when the key
     * is the header key, re-applies the action bar background from
     * ThemeColors.getActionBarColor().
     */
    public void saveColor(String key, int colorValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, colorValue);
        editor.commit();
        editor.apply();

        if (key.equals(AppConfig.headerColorKey))
            getActionBar().setBackgroundDrawable(new ColorDrawable(ThemeColors.getActionBarColor()));

    }

    private void loadSavedColors() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Each getInt falls back to a resource colour when the key has never been saved, so a
        // fresh install shows the resource defaults.
        headerColor = pref.getInt(AppConfig.headerColorKey, getResources().getColor(R.color.primary_app_color));
        menuHeaderColor = pref.getInt(AppConfig.menuHeaderColorKey, getResources().getColor(R.color.navigation_menu_header_color));
        callButtonColor = pref.getInt(AppConfig.callButtonColorKey, getResources().getColor(R.color.call_button_color));
        dialPadColor=pref.getInt(AppConfig.dialPadColorKey,getResources().getColor(R.color.dialPadBG));
    }

    /**
     * Builds a new adapter from the current colour fields on every call, so the rows always mirror
     * those fields. Row order fixes the list positions: 0 is the heading, 1 action bar, 2 menu
     * header, 3 call button, 4 dial pad. The type argument differs from the position (the menu
     * header is type 3 at position 2): the click handler switches on type, while the listeners
     * index by position.
     */
    private void setupColorList() {
        colorAdapter = new ColorItemAdapter(this);

        // Heading row with colour and type both -1; it holds no colour of its own.
        colorAdapter.add(new ColorItem(R.string.ns_menu_main_header_dash, -1, true, -1));

        ColorItem actionBarItem = new ColorItem(R.string.actionbar_color_title, headerColor, 1);
        colorAdapter.add(actionBarItem);

        ColorItem menuHeaderItem = new ColorItem(R.string.menu_header_color_title, menuHeaderColor, 3);
        colorAdapter.add(menuHeaderItem);

        ColorItem callButtonItem = new ColorItem(R.string.callbutton_color_title, callButtonColor, 2);
        colorAdapter.add(callButtonItem);
        ColorItem dialPadItem = new ColorItem(R.string.dialPad_color_title, dialPadColor, 4);
        colorAdapter.add(dialPadItem);
        colorListView.setDividerHeight(1);
        colorListView.setAdapter(colorAdapter);

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colorchooser);
        colorListView = findViewById(R.id.color_list_view);

        // Must run before setupColorList, which is called at the end of onCreate and again from
        // onResume, so the rows show saved colours rather than the initial field numbers.
        loadSavedColors();

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(ThemeColors.getActionBarColor()));

        colorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ColorItem item = colorAdapter.getItem(position);
                // Recorded before the dialog opens, because the listener called on selection reads
                // it to locate this row.
                selectedPosition = position;
                if (item != null) {

                    ColorPickerDialog newFragment = null;
                    String fragmentTag = null;

                    int colorChoices[] = null;
                    // The palette comes from a string array resource parsed with Color.parseColor,
                    // which throws IllegalArgumentException on a malformed entry; if the array is
                    // empty, colorChoices stays null and is passed to the dialog as it is.
                    String[] colorChoicesStrings = getResources().getStringArray(R.array.default_color_choice_values);

                    if (colorChoicesStrings != null && colorChoicesStrings.length > 0) {
                        colorChoices = new int[colorChoicesStrings.length];
                        for (int i = 0; i < colorChoicesStrings.length; ++i) {
                            int color = Color.parseColor(colorChoicesStrings[i]);
                            colorChoices[i] = color;
                        }
                    }


                    // Items other than call button, menu header and dial pad open the header picker
                    switch (item.type) {
                        // Type 1 lands here, and so does the -1 heading at position 0, so clicking
                        // the heading also opens the action bar picker, and its listener then
                        // updates row 0.
                        default:
                            newFragment = ColorPickerDialog.newInstance(colorChoices, headerColor);
                            newFragment.setOnColorSelectedListener(headerListener);
                            fragmentTag = "header";
                            break;

                        case 2:
                            newFragment = ColorPickerDialog.newInstance(colorChoices, callButtonColor);
                            fragmentTag = "callbutton";
                            newFragment.setOnColorSelectedListener(callButtonListener);
                            break;

                        case 3:
                            newFragment = ColorPickerDialog.newInstance(colorChoices, menuHeaderColor);
                            fragmentTag = "menu";
                            newFragment.setOnColorSelectedListener(menuHeaderListener);
                            break;
                        case 4:
                            newFragment = ColorPickerDialog.newInstance(colorChoices, dialPadColor);
                            fragmentTag = "dialpad";
                            newFragment.setOnColorSelectedListener(dialPadListener);
                            break;



                    }

                    // Every branch assigns both values, so the dialog shows whenever the clicked
                    // item is non-null; the tag names the fragment in the FragmentManager.
                    if (newFragment != null && fragmentTag != null)
                        newFragment.show(getFragmentManager(), fragmentTag);

                }

            }
        });


        setupColorList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-reads preferences after recreation; onResume, which follows, rebuilds the rows from
        // these fields.
        loadSavedColors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list from the in-memory colour fields on each resume; on first start
        // onCreate has already built it once.
        setupColorList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores all four colours to resource defaults by calling each listener directly. Before
     * each call, selectedPosition is pointed at the matching row (1 action bar, 2 menu header, 3
     * call button, 4 dial pad, as laid out by setupColorList), so each listener updates the right
     * row and saves under the right key. The View parameter matches the signature of a layout
     * click handler.
     */
    public void resetColors(View v) {
        selectedPosition = 1;
        headerListener.onColorSelected(getResources().getColor(R.color.actionbar_color));
        selectedPosition = 2;
        menuHeaderListener.onColorSelected(getResources().getColor(R.color.navigation_menu_header_color));
        selectedPosition = 3;
        callButtonListener.onColorSelected(getResources().getColor(R.color.call_button_color));
        selectedPosition=4;
        dialPadListener.onColorSelected(getResources().getColor(R.color.dialPadBG));
    }

    /**
     * All four listeners share one shape: store the new colour in the field, update the row at
     * selectedPosition, persist the colour under the listener's key, then redraw. The field is
     * updated even when no row is found, but the colour is saved only when a row exists.
     */
    ColorPickerDialog.OnColorSelectedListener headerListener = new ColorPickerDialog.OnColorSelectedListener() {

        @Override
        public void onColorSelected(int newColor) {
            headerColor = newColor;
            ColorItem selectedItem = colorAdapter.getItem(selectedPosition);

            if (selectedItem != null) {
                selectedItem.color = newColor;
                saveColor(AppConfig.headerColorKey, newColor);
            }
            colorAdapter.notifyDataSetChanged();


        }
    };

    ColorPickerDialog.OnColorSelectedListener callButtonListener = new ColorPickerDialog.OnColorSelectedListener() {

        @Override
        public void onColorSelected(int newColor) {
            callButtonColor = newColor;
            ColorItem selectedItem = colorAdapter.getItem(selectedPosition);
            if (selectedItem != null) {
                selectedItem.color = newColor;
                saveColor(AppConfig.callButtonColorKey, newColor);
            }
            colorAdapter.notifyDataSetChanged();
        }
    };

    ColorPickerDialog.OnColorSelectedListener menuHeaderListener = new ColorPickerDialog.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int newColor) {
            menuHeaderColor = newColor;
            ColorItem selectedItem = colorAdapter.getItem(selectedPosition);
            if (selectedItem != null) {
                selectedItem.color = newColor;
                saveColor(AppConfig.menuHeaderColorKey, newColor);
            }
            colorAdapter.notifyDataSetChanged();
        }
    };
    ColorPickerDialog.OnColorSelectedListener dialPadListener = new ColorPickerDialog.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int newColor) {
            dialPadColor = newColor;
            ColorItem selectedItem = colorAdapter.getItem(selectedPosition);
            if (selectedItem != null) {
                selectedItem.color = newColor;
                saveColor(AppConfig.dialPadColorKey, newColor);
            }
            colorAdapter.notifyDataSetChanged();
        }
    };

}

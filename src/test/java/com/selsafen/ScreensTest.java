/*
 * Tests the colour chooser and the settings screen. pick drives the real ColorPickerDialog: it
 * taps a row of the chooser list, finds the dialog by its fragment tag, locates the swatch grid
 * with swatches, reads which swatch is marked and taps the wanted colour. The settings test checks
 * that summaries follow both the change listener and direct preference writes.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bitcompro.app.R;
import com.selsafen.colorchooser.ColorItem;
import com.selsafen.ui2.ColorChooserActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.utils.ThemeColors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ScreensTest extends AppCase {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    static GridLayout swatches(View view) {
        // Depth-first: returns the first GridLayout met, or null if the tree has none.
        if (view instanceof GridLayout) {
            return (GridLayout) view;
        }
        // The instanceof check in the loop condition ends the search at once for a leaf view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridLayout found = swatches(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps a row, then the swatch of the given colour in the picker it opens; gives the picker's marked colour. */
    static int pick(ColorChooserActivity chooser, String tag, int row, int color) {
        ListView list = chooser.findViewById(R.id.color_list_view);
        // Position and id are both the row index; idling afterwards lets the fragment transaction
        // that shows the picker run.
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) chooser.getFragmentManager().findFragmentByTag(tag);
        GridLayout grid = swatches(picker.getDialog().getWindow().getDecorView());
        int marked = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView swatch = (TextView) grid.getChildAt(i);
            int swatchColor = ((ColorDrawable) swatch.getBackground()).getColor();
            // The marked swatch is the one with text, the mark ColorPickerDialog sets on the
            // selected colour; 0 is returned if none is marked.
            marked = swatch.getText().length() > 0 ? swatchColor : marked;
            if (swatchColor == color) {
                // The click closes the dialog, but the loop still reads the rest of the grid, so a
                // mark after this swatch is still found.
                swatch.performClick();
            }
        }
        // Lets the dismissal and the saving of the picked colour run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return marked;
    }

    @Test
    public void pickedColourIsSavedShownAndResetRestoresDefaults() {
        ColorChooserActivity chooser = Robolectric.buildActivity(ColorChooserActivity.class).setup().visible().get();
        ListView list = chooser.findViewById(R.id.color_list_view);
        assertEquals(5, list.getAdapter().getCount());
        int defaultHeader = chooser.getResources().getColor(R.color.primary_app_color);
        // Row 1 is the header colour; before any pick its picker marks the default header colour.
        assertEquals(defaultHeader, pick(chooser, "header", 1, Color.parseColor("#F44336")));
        assertEquals(Color.parseColor("#F44336"), prefs.getInt(AppConfig.headerColorKey, 0));
        assertEquals(Color.parseColor("#F44336"), ((ColorItem) list.getAdapter().getItem(1)).color);
        // ThemeColors sees the new colour at once, since it reads the same preference.
        assertEquals(Color.parseColor("#F44336"), ThemeColors.getActionBarColor());
        pick(chooser, "callbutton", 3, Color.parseColor("#212121"));
        assertEquals(Color.parseColor("#212121"), prefs.getInt(AppConfig.callButtonColorKey, 0));

        // Reset writes the resource defaults back to the preferences and into the list items.
        chooser.resetColors(null);
        assertEquals(defaultHeader, prefs.getInt(AppConfig.headerColorKey, 0));
        assertEquals(chooser.getResources().getColor(R.color.call_button_color), prefs.getInt(AppConfig.callButtonColorKey, 0));
        assertEquals(chooser.getResources().getColor(R.color.call_button_color), ((ColorItem) list.getAdapter().getItem(3)).color);
    }

    @Test
    public void settingsShowTheirStateInSummaries() {
        SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference optimization = (ListPreference) fragment.findPreference("optimization");
        assertEquals("Balanced", optimization.getSummary());
        // Calls the change listener first and stores the value only if the listener accepts, as
        // the preference's dialog does, so the summary must come from the listener.
        if (optimization.getOnPreferenceChangeListener().onPreferenceChange(optimization, "3")) { // as its dialog does
            optimization.setValue("3");
        }
        assertEquals("Best quality", optimization.getSummary());
        CheckBoxPreference echo = (CheckBoxPreference) fragment.findPreference("echo");
        assertEquals("Enabled", echo.getSummary());
        prefs.edit().putBoolean("echo", false).commit();
        // The summary changes after a direct preference write, with no click, so the screen
        // follows preference changes too.
        assertEquals("Select AcousticEchoCanceler", echo.getSummary());
    }
}

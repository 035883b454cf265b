/*
 * Shows a preferences screen: the activity replaces its content with SettingsFragment, which
 * inflates R.xml.setting_preference. The fragment keeps the summary text of the optimization list
 * and of the echo-cancel, noise-suppression and gain-control checkboxes in step with the stored
 * values. updateSummaries does this once in onCreate and again for every SharedPreferences change
 * while the fragment is resumed. The keys are static strings on the activity, and the fragment
 * uses them to look up each preference.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.bitcompro.app.R;
import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.utils.ThemeColors;

public class SettingsPreferenceActivity extends PreferenceActivity {

     final static public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

        private void updateSummaries(SharedPreferences prefs) {

            // Change callbacks can arrive while the fragment is not attached; in that case nothing
            // is looked up and the summaries are left as they are.
            if (!isAdded()) {
                // Do not update summaries if preferences are not added
                if (AppConfig.debug) Log.e("", "not added");
                return;
            }

            ListPreference optimizations =
                    (ListPreference) findPreference(optimizationKey);

            // A missing value is stored as "2" and shown as entries[1]. If the change listener is
            // already registered, that write reruns this method with the value now present.
            if (optimizations.getValue() == null) {
                // Set the default value to the second element in the array
                optimizations.setValue("2");
                optimizations.setSummary(optimizations.getEntries()[1]);
            }else{
                // Assumes each entry value is its entry's 1-based index, so a stored "3" shows
                // entries[2]; a number outside 1 to entries.length goes out of bounds, and a
                // non-numeric value throws NumberFormatException.
                optimizations.setSummary(
                        optimizations.getEntries()[Integer.parseInt(optimizations.getValue()) - 1]);
            }

            CheckBoxPreference acousticEchoChecker =
                    (CheckBoxPreference) findPreference(echoCancelKey);

            CheckBoxPreference noiseSuppressionChecker =
                    (CheckBoxPreference) findPreference(noiseSuppressKey);

            CheckBoxPreference autogaincontrolChecker =
                    (CheckBoxPreference) findPreference(gainControlKey);


            // Each checkbox counts as checked when its key has never been stored, and its summary
            // is "Enabled" or a prompt to select it.
            if (prefs.getBoolean(echoCancelKey,true)) {
                acousticEchoChecker.setChecked(true);
                acousticEchoChecker.setSummary("Enabled");
            }else{
                acousticEchoChecker.setChecked(false);
                acousticEchoChecker.setSummary("Select AcousticEchoCanceler");
            }
            if(prefs.getBoolean(noiseSuppressKey,true)){
                noiseSuppressionChecker.setChecked(true);
                noiseSuppressionChecker.setSummary("Enabled");
            }else{
                noiseSuppressionChecker.setChecked(false);
                noiseSuppressionChecker.setSummary("Select Noise Suppressor");

            }
            if(prefs.getBoolean(gainControlKey,true)){
                autogaincontrolChecker.setChecked(true);
                autogaincontrolChecker.setSummary("Enabled");
            }
            else{
                autogaincontrolChecker.setChecked(false);
                autogaincontrolChecker.setSummary("Select AutomaticGainControl");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting_preference);

            ListPreference optimizations =
                    (ListPreference) findPreference(optimizationKey);
            // Sets the summary from the incoming value before it is stored: it searches
            // entryValues for that value and falls back to index 0 if none matches. Returning true
            // accepts the change, which then also reaches onSharedPreferenceChanged.
            optimizations.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object value) {
                    ListPreference list = (ListPreference) preference;
                    int index = 0;
                    for(int i=0; i<list.getEntryValues().length; i++){
                        if(list.getEntryValues()[i].equals(value.toString())){
                            index = i;
                            break;
                        }
                    }
                    preference.setSummary(list.getEntries()[index]);
                    return true;
                }
            });
            // First pass; the change listener is not registered yet, because that happens in
            // onResume.
            updateSummaries(getPreferenceScreen().getSharedPreferences());

        }

        @Override
        public void onPause() {
            // Paired with the registration in onResume, so summaries follow preference changes
            // only while the fragment is resumed.
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateSummaries(sharedPreferences);

        }
    }

    Activity activity;
    SharedPreferences prefs = null;
    /**
     * These must match the keys declared in R.xml.setting_preference; otherwise findPreference
     * returns null and updateSummaries fails on the first lookup.
     */
    static String optimizationKey = "optimization";
    public static String noiseSuppressKey= "noise";
    public static String echoCancelKey ="echo";
    public static String gainControlKey="gaint";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(ThemeColors.getActionBarColor()));

        // replace rather than add, so a recreated activity still holds a single settings fragment
        // in the content container.
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, new SettingsFragment()).commit();
        activity=this;
    }


}

/*
 * A settings screen that makes sure the shared CallaData resources and stored settings are loaded,
 * then builds its preferences from R.xml.settings. On each resume it applies localized titles and
 * summaries and sets two checkboxes from CallaData.settingsValues, keyed by entries 9 and 10 of
 * CallaData.databaseContents. Clicks on those two checkboxes write their state back into
 * settingsValues, and onPause hands the values to CallaData.updateDatabase. If either loading step
 * fails, an error dialog is shown and its button finishes the activity.
 */
package com.gardanex.inputmethod.calla;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.gardanex.inputmethod.calla.data.CallaData;

import java.util.Map;
import java.util.Set;

/**
 * This class is used to set setting items about IME.
 */

public class CallaSetting extends PreferenceActivity {
    private static final String TAG = "com.gardanex.inputmethod.calla.CallaSetting";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadResourcesOk is a static flag, so resources are created at most once per process; a
        // failed attempt leaves it false, so the next onCreate tries again.
        if (CallaData.loadResourcesOk == false) {
            CallaData.loadResourcesOk = CallaData.createResources(this);
            if (CallaData.loadResourcesOk == false) {
                alertError(R.string.create_resource_failed);
                // Returning here skips addPreferencesFromResource, so the screen holds no
                // preferences; onResume still runs, and its try blocks absorb the missing lookups.
                return;
            }
        }

        try {
            CallaData.loadSettings(this);
        } catch (Exception e) {
            alertError(R.string.load_settings_failed);
            Log.e(TAG, "onCreate: Load Ime settings failed!");
            return;
        }

        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onResume() {
        setEntryInterface();

        try {
            // The preference key and the settings key are the same string; any exception from a
            // missing preference, a wrong type or an absent value is ignored so the screen still
            // opens.
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference(
                    CallaData.databaseContents[9]);
            checkBoxPref.setChecked(CallaData.settingsValues.getAsBoolean(
                    CallaData.databaseContents[9]));
        } catch (Exception e) {
            ;
        }
        try {
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference(
                    CallaData.databaseContents[10]);
            checkBoxPref.setChecked(CallaData.settingsValues.getAsBoolean(
                    CallaData.databaseContents[10]));
        } catch (Exception e) {
            ;
        }
        // super.onResume is called only after the titles and checkbox states have been set.
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Changes stored by onPreferenceTreeClick reach the database here, each time the screen
        // leaves the foreground.
        CallaData.updateDatabase();
        super.onPause();
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        if (preference instanceof CheckBoxPreference) {
            String entry = preference.getKey();
            // The state is stored as the text "true" or "false", the form onResume reads back with
            // getAsBoolean.
            String value = Boolean.toString(((CheckBoxPreference) preference)
                    .isChecked());

            if (entry.equals(CallaData.databaseContents[9])
                    || entry.equals(CallaData.databaseContents[10])) {
                CallaData.settingsValues.put(entry, value);
            }
        }
        // Returning false leaves the click to the framework's default handling.
        return false;
    }

    /**
     * Display a error message, and call finish() after user pressed a button.
     *
     * @param msgId
     *            The id of string in resources.
     */
    private void alertError(int msgId) {
        // The dialog has only a cancel button, and pressing it closes the activity.
        new AlertDialog.Builder(this).setMessage(
                getResources().getString(msgId)).setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CallaSetting.this.finish();
                    }
                }).show();
    }

    /**
     * Set Entry and Summary for user interface
     */
    private void setEntryInterface() {
        // The UI language is refreshed from the system before any label is looked up, so titles
        // follow the current locale on every resume.
        CallaData.setUiLangFromSystem();

        String appTitle = CallaData.getApplicationTitle();
        if (appTitle != null) {
            setTitle(appTitle);
        }
        // Each key in entryTitleValues is used as a preference key; a key without a matching
        // preference throws inside the try and is skipped, and the summary loop works the same
        // way.
        if (CallaData.getSettingsTitleValue() != null) {
            Set<Map.Entry<String, Object>> titleSet = CallaData.entryTitleValues.valueSet();
            for (Map.Entry<String, Object> entry : titleSet) {
                try {
                    Preference preference = findPreference(entry.getKey());
                    preference.setTitle((String) entry.getValue());
                } catch (Exception e) {
                    ;
                }
            }
            CallaData.getEntrySummaries();
            Set<Map.Entry<String, Object>> sumSet = CallaData.summaryTitleValues.valueSet();
            for (Map.Entry<String, Object> entry : sumSet) {
                try {
                    Preference preference = findPreference(entry.getKey());
                    preference.setSummary((String) entry.getValue());
                } catch (Exception e) {
                    ;
                }
            }
        }
    }
}

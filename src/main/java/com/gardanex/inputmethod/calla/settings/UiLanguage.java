/*
 * Presents the available UI languages as a single-choice list and records the chosen language by
 * its key. On each resume, setInterface clears and rebuilds one CheckablePreference per entry of
 * CallaData.uiLanguageList. It then checks the item whose key equals the saved value, falling back
 * to the first item. Clicks move the check mark and write the clicked key into
 * CallaData.settingsValues, and onPause calls CallaData.updateDatabase to persist it. Unlike the
 * stroke screens, the saved value is the language string itself, not a position.
 */
package com.gardanex.inputmethod.calla.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.gardanex.inputmethod.calla.R;
import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.view.CheckablePreference;

/** The screen display for the UI Language setting menu.
 */
public class UiLanguage extends PreferenceActivity
{
    private static final String TAG = "com.gardanex.inputmethod.calla.settings.UiLanguage";
    
    /**
     * Static, so the selection is shared across instances of this screen.
     */
    private static CheckablePreference mOldSelectedPreference = null;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.single_list);
    }
    
    private void setInterface()
    {
        /* Set the title of this activity. */
        String title = null;
        if ((title = CallaData.getApplicationTitle()) != null)
        {
            setTitle(title);
        }
        
        // With an empty language list nothing is built and only an error is logged, so the
        // category keeps its existing contents.
        if (CallaData.getUiLanguageList().size() >= 1)
        {
            if (CallaData.getUiLanguageTitleValue() == null)
            {
                Log.e(TAG, "Not find any ui language title information.");
            }
            
            PreferenceCategory category = (PreferenceCategory)findPreference("category");
            category.removeAll();
            if (CallaData.getSettingsTitleValue() != null)
            {
                // The heading is read from the entry title table under the same key used for the
                // saved language, and only when getSettingsTitleValue is non-null.
                category.setTitle(CallaData.entryTitleValues.getAsString(CallaData.databaseContents[1]));
            }
            
            // Titles come from the language title table when it has the key; otherwise the key
            // itself is shown.
            for (String uiLanguage : CallaData.uiLanguageList)
            {
                CheckablePreference p = new CheckablePreference(this, R.layout.checkable_preference);
                p.setKey(uiLanguage);
                if (CallaData.uiLanguageTitleValues != null)
                {
                    if (CallaData.uiLanguageTitleValues.containsKey(uiLanguage))
                    {
                        p.setTitle(CallaData.uiLanguageTitleValues.getAsString(uiLanguage));
                    }
                    else
                    {
                        p.setTitle(uiLanguage);
                    }
                }
                else
                {
                    p.setTitle(uiLanguage);
                }
                category.addPreference(p);
            }
            String savedValue = CallaData.getSavedValue(CallaData.databaseContents[1]);
            if (savedValue != null)
            {
                // Looks up the saved language by key; a value that matches no item gives null.
                mOldSelectedPreference = (CheckablePreference)category.findPreference(savedValue);
            }
            if (mOldSelectedPreference == null)
            {
                // Falls back to the first language when the field is still null here, such as when
                // nothing matched the saved value.
                mOldSelectedPreference = (CheckablePreference)category.getPreference(0);
            }
            // The key is written back before onPause, so a missing or unknown saved value is
            // replaced by the language actually checked.
            CallaData.settingsValues.put(CallaData.databaseContents[1], mOldSelectedPreference.getKey());
            mOldSelectedPreference.setChecked(true);
        }
        else
        {
            Log.e(TAG, "Not find any ui language information.");
        }
        return;
    }
    
    @Override
    protected void onResume()
    {
        setInterface();
        super.onResume();
    }
    
    @Override
    protected void onPause()
    {
        CallaData.updateDatabase();
        super.onPause();
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference)
    {
        // Only a different item changes the selection: the old one is unchecked, the clicked one
        // checked, and its key stored. Returning false keeps the default click handling.
        if (preference != mOldSelectedPreference)
        {
            mOldSelectedPreference.setChecked(false);
            mOldSelectedPreference = (CheckablePreference)preference;
            mOldSelectedPreference.setChecked(true);
            CallaData.settingsValues.put(CallaData.databaseContents[1], mOldSelectedPreference.getKey());
        }
        return false;
    }
}

/*
 * Presents the available stroke styles as a single-choice list and records the chosen one. On each
 * resume, setInterface clears the category and rebuilds one CheckablePreference per entry of
 * CallaData.strokeStyleList. Each item gets an order equal to its position, and the item whose
 * order matches the saved index is checked. Clicks move the check mark and write the new index
 * into CallaData.settingsValues, and onPause calls CallaData.updateDatabase to persist it. The
 * current selection is held in a static field shared across instances.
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

/** The screen display for stroke style.
  */
public class StrokeStyle extends PreferenceActivity
{
    private static final String TAG = "com.gardanex.inputmethod.calla.settings.StrokeStyle";
    
    private static CheckablePreference mOldPreference = null;
    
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
        
        PreferenceCategory category = (PreferenceCategory)findPreference("category");
        // Cleared first because setInterface runs on every resume; without it each return to the
        // screen would add the styles again.
        category.removeAll();
        
        if (CallaData.getStrokeTitleValue()  != null)
        {
            category.setTitle(CallaData.strokeTitleValues.getAsString(CallaData.databaseContents[5]));
        }
        
        if (CallaData.getStrokeStyleList().size() >= 1)
        {
            if (CallaData.getStrokeStyleTitleValue() == null)
            {
                Log.e(TAG, "Not find any stroke style title information.");
            }
            
            // Each item's title comes from the style title table when that table holds the style's
            // key, and is the raw style string otherwise.
            for (String strokeStyle : CallaData.strokeStyleList)
            {
                CheckablePreference p = new CheckablePreference(this, R.layout.checkable_preference);
                p.setKey(strokeStyle);
                if (CallaData.strokeStyleTitleValues != null)
                {
                    if (CallaData.strokeStyleTitleValues.containsKey(strokeStyle))
                    {
                        p.setTitle(CallaData.strokeStyleTitleValues.getAsString(strokeStyle));
                    }
                    else
                    {
                        p.setTitle(strokeStyle);
                    }
                }
                else
                {
                    p.setTitle(strokeStyle);
                }
                
                // The order is set to the item's position before it is added, so the first style
                // gets 0, the second 1, and getOrder later matches the index passed to
                // getPreference.
                p.setOrder(category.getPreferenceCount());
                category.addPreference(p);
            }
            int index = 0;
            try
            {
                // The saved value is read directly from settingsValues; null or non-numeric text
                // throws and falls back to 0.
                index = Integer.parseInt(CallaData.settingsValues.getAsString(CallaData.databaseContents[5]));
            }
            catch (Exception e)
            {
                /* No valid saved value, so the index is 0 by default. */
                index = 0;
            }
            // A saved index past the end, such as 5 with three styles, also falls back to the
            // first item.
            if (index >= category.getPreferenceCount())
            {
                index = 0;
            }
            mOldPreference = (CheckablePreference)category.getPreference(index);
            if (mOldPreference == null)
            {
                mOldPreference = (CheckablePreference)category.getPreference(0);
            }
            mOldPreference.setChecked(true);
            // Writing the order back replaces any invalid saved value with the index actually
            // checked, which onPause then stores.
            CallaData.settingsValues.put(CallaData.databaseContents[5], Integer.toString(mOldPreference.getOrder()));
        }
        else
        {
            Log.e(TAG, "Not find any stroke style information.");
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
        // Clicking the already checked item changes nothing; otherwise the old mark is cleared
        // before the new one is set, so only one item stays checked.
        if (preference != mOldPreference)
        {
            mOldPreference.setChecked(false);
            mOldPreference = (CheckablePreference)preference;
            mOldPreference.setChecked(true);
            CallaData.settingsValues.put(CallaData.databaseContents[5], Integer.toString(mOldPreference.getOrder()));
        }
        // Returning false lets the default click handling continue.
        return false;
    }
}

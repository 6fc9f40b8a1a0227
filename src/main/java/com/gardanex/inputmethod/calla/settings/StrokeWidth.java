/*
 * Presents the available stroke widths as a single-choice list of sample preferences and records
 * the chosen one. setInterface runs on every resume and sets the titles. It builds the list from
 * CallaData.strokeWidthList only while the category is still empty, then checks the item at the
 * saved index. Clicks move the check mark and store the new item's order in
 * CallaData.settingsValues, which onPause persists through CallaData.updateDatabase.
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
import com.gardanex.inputmethod.calla.view.ColorOrWidthSamplePreference;

/** The screen display for stroke width.
  */
public class StrokeWidth extends PreferenceActivity
{
    private static final String TAG = "com.gardanex.inputmethod.calla.settings.StrokeWidth";
    
    private static ColorOrWidthSamplePreference mOldPreference = null;
    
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
        
        if (CallaData.getStrokeTitleValue() != null)
        {
            // The category title is refreshed on every resume, even when the list itself is
            // already built.
            category.setTitle(CallaData.strokeTitleValues.getAsString(CallaData.databaseContents[6]));
        }

        /* The list is only built once. */
        if (category.getPreferenceCount() > 0)
        {
            // On later resumes of the same activity, the existing items and their check marks are
            // kept, and the saved index is not read again.
            return;
        }
        if (CallaData.getStrokeWidthList().size() >= 1)
        {
            for (String strokeWidth : CallaData.strokeWidthList)
            {
                // Items get no explicit order or title here; each is identified by its width
                // string as its key.
                ColorOrWidthSamplePreference p = new ColorOrWidthSamplePreference(this, R.layout.stroke_color_or_width, -1);
                if (mOldPreference == null)
                {
                    mOldPreference = p;
                }
                p.setKey(strokeWidth);
                category.addPreference(p);
            }
            int index = 0;
            try
            {
                // Unlike the style screen, this reads through getSavedValue; a null or non-numeric
                // result throws and leaves index 0.
                index = Integer.parseInt(CallaData.getSavedValue(CallaData.databaseContents[6]));
            }
            catch (Exception e)
            {
                index = 0;
            }
            
            // An index beyond the last item, for example 4 with two widths, falls back to the
            // first item.
            if (index >= category.getPreferenceCount())
            {
                index = 0;
            }
            mOldPreference = (ColorOrWidthSamplePreference)category.getPreference(index);
            mOldPreference.setChecked(true);
            // The checked item's order, not the parsed index, is stored, so later reads get back
            // that order value.
            CallaData.settingsValues.put(CallaData.databaseContents[6], Integer.toString(mOldPreference.getOrder()));
        }
        else
        {
            Log.e(TAG, "Not find any stroke width information.");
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
        // Unchecks the old item before checking the clicked one; clicking the checked item changes
        // nothing. Returning false lets the default click handling run.
        if (preference != mOldPreference)
        {
            mOldPreference.setChecked(false);
            mOldPreference = (ColorOrWidthSamplePreference)preference;
            mOldPreference.setChecked(true);
            CallaData.settingsValues.put(CallaData.databaseContents[6], Integer.toString(mOldPreference.getOrder()));
        }
        return false;
    }
}

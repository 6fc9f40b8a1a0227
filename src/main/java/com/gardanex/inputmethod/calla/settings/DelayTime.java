/*
 * Lets the user pick the handwriting recognition delay from ten choices, 0.1 to 1.0 seconds, shown
 * as a single-choice list of checkable rows. On every resume the list is rebuilt, the saved choice
 * or the first row is checked, and its key is written into CallaData.settingsValues under
 * databaseContents[11]. Each click moves the check and updates that value, and onPause calls
 * CallaData.updateDatabase to persist it. The checked row is held in a static field shared by the
 * resume and click paths.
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

/**
 * DelayTime is a view class, for users to set or see the handwriting
 * recognition delay time.
 */
public class DelayTime
  extends PreferenceActivity
{
  private static final String TAG = "com.gardanex.inputmethod.calla.settings.DelayTime";

  /**
   * This is the row currently checked. A click unchecks it before checking the new row, which
   * keeps one row checked at a time.
   */
  private static CheckablePreference mOldPreference = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.single_list);
  }

  // Set the view's interface.
  private void setInterface()
  {
    String title = CallaData.getApplicationTitle();
    if (title != null)
      setTitle(title);

    PreferenceCategory category = (PreferenceCategory)findPreference("category");
    // Clears the rows added on an earlier resume, so the ten rows are not appended again.
    category.removeAll();
    if ((CallaData.getSettingsTitleValue() != null) && 
      (CallaData.entryTitleValues.containsKey(CallaData.databaseContents[11])))
      category.setTitle(CallaData.entryTitleValues.getAsString(CallaData.databaseContents[11]));

    if (CallaData.getRecoDelayPostfixTitleValue() == null) {
      Log.e(TAG, "Not find time postfix.");
    }
    // Falls back to a literal seconds suffix when recoDelayTitleValues is absent or has no
    // tagArray[12] entry.
    String postfix;
    if ((CallaData.recoDelayTitleValues != null) && 
      (CallaData.recoDelayTitleValues.containsKey(CallaData.tagArray[12])))
      postfix = CallaData.recoDelayTitleValues.getAsString(CallaData.tagArray[12]);
    else {
      postfix = " s";
    }

    // The key is the count of tenths and the title is in seconds. For example, i = 3 gives key "3"
    // and title "0.3 s" with the default suffix, so the stored setting is an integer string from 1
    // to 10.
    for (int i = 1; i <= 10; i++) {
      double value = i / 10.0D;
      CheckablePreference preference = new CheckablePreference(this, R.layout.checkable_preference);
      String key = Integer.toString(i);
      preference.setKey(key);
      preference.setTitle(Double.toString(value) + postfix);
      category.addPreference(preference);
    }

    // If a saved key matches no row, findPreference returns null, and the null check below then
    // falls back to the first row, 0.1 s.
    String value = CallaData.getSavedValue(CallaData.databaseContents[11]);
    if (value != null) {
      mOldPreference = (CheckablePreference)category.findPreference(value);
    }
    if (mOldPreference == null) {
      mOldPreference = (CheckablePreference)category.getPreference(0);
    }
    mOldPreference.setChecked(true);

    // Writes the shown choice back even if the user never clicks, so settingsValues holds the
    // checked key after every resume.
    CallaData.settingsValues.put(CallaData.databaseContents[11], mOldPreference.getKey());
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
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
  {
    // A click on the row that is already checked changes nothing. Returning false leaves the
    // default preference click handling in place.
    if (preference != mOldPreference) {
      mOldPreference.setChecked(false);
      mOldPreference = (CheckablePreference)preference;
      mOldPreference.setChecked(true);
      CallaData.settingsValues.put(CallaData.databaseContents[11], mOldPreference.getKey());
    }

    return false;
  }
}

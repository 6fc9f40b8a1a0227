/*
 * Lets the user pick one input mode from CallaData's list, shown as checkable rows. Each row is
 * titled from inputModeTitleValues, or by the mode key itself when no title is found. Each resume
 * rebuilds the rows, checks the saved mode or the first row, and records the choice in
 * CallaData.settingsValues under databaseContents[4]. Clicks move the check and update that value,
 * and onPause calls CallaData.updateDatabase to persist it.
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

public class InputMode extends PreferenceActivity
{
  private static final String TAG = "com.gardanex.inputmethod.calla.settings.InputMode";

  /**
   * This is the row currently checked. A click unchecks it before checking the new row, which
   * keeps one row checked at a time.
   */
  private static CheckablePreference mOldPreference = null;
  @Override
  public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.single_list);
  }

  protected void onResume()
  {
    setInterface();
    super.onResume();
  }

  protected void onPause()
  {
    CallaData.updateDatabase();
    super.onPause();
  }

  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
  {
    // Repeat clicks on the checked row are ignored. Returning false leaves the default click
    // handling in place.
    if (preference != mOldPreference) {
      mOldPreference.setChecked(false);
      mOldPreference = (CheckablePreference)preference;
      mOldPreference.setChecked(true);

      CallaData.settingsValues.put(CallaData.databaseContents[4], mOldPreference.getKey());
    }

    return false;
  }

  private void setInterface()
  {
    String title = CallaData.getApplicationTitle();
    if (title != null)
      setTitle(title);

    PreferenceCategory category = (PreferenceCategory)findPreference("category");
    // Clears the rows from an earlier resume so the modes are not listed twice.
    category.removeAll();
    if ((CallaData.getSettingsTitleValue() != null) && 
      (CallaData.entryTitleValues.containsKey(CallaData.databaseContents[4])))
      category.setTitle(CallaData.entryTitleValues.getAsString(CallaData.databaseContents[4]));

    // With no modes, the method returns with the category emptied, so no row is checked and no
    // setting is written.
    int count = CallaData.getInputModeList().size();
    if (count < 1) {
      Log.e(TAG, "Not find any input mode information.");
      return;
    }

    if (CallaData.getInputModeTitleValue() == null) {
      Log.e(TAG, "Not find any input mode title information.");
    }

    for (String item : CallaData.inputModeList) {
      CheckablePreference preference = new CheckablePreference(this, R.layout.checkable_preference);
      preference.setKey(item);

      if ((CallaData.inputModeTitleValues != null) && (CallaData.inputModeTitleValues.containsKey(item)))
      {
        preference.setTitle(CallaData.inputModeTitleValues.getAsString(item));
      }
      else
        preference.setTitle(item);

      category.addPreference(preference);
    }

    // If the saved mode no longer appears in the list, findPreference returns null, so the first
    // mode is checked and saved instead.
    String value = CallaData.getSavedValue(CallaData.databaseContents[4]);
    if (value != null) {
      mOldPreference = (CheckablePreference)category.findPreference(value);
    }
    if (mOldPreference == null) {
      mOldPreference = (CheckablePreference)category.getPreference(0);
    }
    mOldPreference.setChecked(true);

    CallaData.settingsValues.put(CallaData.databaseContents[4], mOldPreference.getKey());
  }
}

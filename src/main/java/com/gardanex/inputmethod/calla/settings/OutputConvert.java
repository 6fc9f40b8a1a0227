/*
 * Lets the user switch output conversions on and off as checkboxes, stored together as one bit
 * mask in hexadecimal. On resume the settings key is built from the saved value of
 * databaseContents[3] plus "_convert", so each such value keeps its own mask. setInterface then
 * creates a checkbox for each conversion, checks those whose code shares bits with the saved mask,
 * and writes back a mask rebuilt from those codes. Each checkbox click sets or clears that
 * conversion's bits, and onPause calls CallaData.updateDatabase.
 */
package com.gardanex.inputmethod.calla.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.gardanex.inputmethod.calla.R;
import com.gardanex.inputmethod.calla.data.CallaData;

/**
 * OutputConvert is a view class, for users to set or see the Convert mode.
 */
public class OutputConvert
  extends PreferenceActivity
{
  private static String TAG = "com.gardanex.inputmethod.calla.settings.OutputConvert";
  private static String mConvertPostfix = "_convert";
  private static String mTagConvert = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.single_list);
  }

  @Override
  protected void onResume()
  {
    // This must run before setInterface, which reads the mask under this key. If no value is
    // saved, Java string concatenation makes the key "null_convert".
    mTagConvert = CallaData.getSavedValue(CallaData.databaseContents[3]) + mConvertPostfix;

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
    if ((preference instanceof CheckBoxPreference)) {
      String key = preference.getKey();

      // A missing or non-hex saved mask leaves the value at 0, because parse failures are ignored.
      int convertCode = 0;
      try {
        convertCode = Integer.parseInt(CallaData.getSavedValue(mTagConvert), 16);
      } catch (Exception e) {
      }
      if ((CallaData.recoConvertCodeValues != null) && 
        (CallaData.recoConvertCodeValues.containsKey(key))) {
        int code = 0;
        try {
          code = Integer.parseInt(CallaData.recoConvertCodeValues.getAsString(key), 16);
        } catch (Exception e) {
        }
        // Checking ORs the code into the mask. Unchecking XORs it out, which clears bits that were
        // set, as they are for a box that was checked: mask 5 with code 4 becomes 1.
        if (((CheckBoxPreference)preference).isChecked())
          convertCode |= code;
        else {
          convertCode ^= code;
        }
      }

      // The mask is stored as lowercase hex without leading zeros, so 26 becomes "1a". Clicks on
      // rows that are not checkboxes leave the mask as it was.
      CallaData.settingsValues.put(mTagConvert, Integer.toHexString(convertCode));
    }

    return false;
  }

  // Set the view's interface.
  private void setInterface()
  {
    String title = CallaData.getApplicationTitle();
    if (title != null)
      setTitle(title);

    PreferenceCategory category = (PreferenceCategory)findPreference("category");
    category.removeAll();
    if ((CallaData.getSettingsTitleValue() != null) && 
      (CallaData.entryTitleValues.containsKey(CallaData.tagArray[10])))
      category.setTitle(CallaData.entryTitleValues.getAsString(CallaData.tagArray[10]));

    int savedCode = 0;
    try {
      savedCode = Integer.parseInt(CallaData.getSavedValue(mTagConvert), 16);
    } catch (Exception e) {
    }
    // The last entry of the conversion list gets no checkbox. A list of 4 gives rows for indices 0
    // to 2, and a list of 1 or fewer returns early with an empty category.
    int count = CallaData.getOutputConvertList().size() - 1;
    if (count < 1) {
      Log.e(TAG, "Not find any output convert information.");
      return;
    }

    if (CallaData.getRecoConvertTitleValue() == null) {
      Log.e(TAG, "Not find any output convert title information.");
    }
    if (CallaData.getRecoConvertCodeValue() == null) {
      Log.e(TAG, "Not find any output convert data information.");
    }

    int convertCode = 0;
    for (int i = 0; i < count; i++) {
      CheckBoxPreference preference = new CheckBoxPreference(this);
      String key = CallaData.recognitionConvertList.get(i);
      preference.setKey(key);

      if ((CallaData.recoConvertTitleValues != null) && (CallaData.recoConvertTitleValues.containsKey(key)))
      {
        preference.setTitle(CallaData.recoConvertTitleValues.getAsString(key));
      }
      else
        preference.setTitle(key);

      if ((CallaData.recoConvertCodeValues != null) && (CallaData.recoConvertCodeValues.containsKey(key))) {
        int code = 0;
        try {
          code = Integer.parseInt(CallaData.recoConvertCodeValues.getAsString(key), 16);
        } catch (Exception e) {
        }
        // A box is checked when its code shares any bit with the saved mask. With a saved mask of
        // 0x6, code 0x2 is checked and code 0x8 is not.
        if ((savedCode & code) > 0) {
          preference.setChecked(true);
          convertCode |= code;
        }
        else {
          preference.setChecked(false);
        }
      }

      category.addPreference(preference);
    }

    // Saves the mask rebuilt from the full codes of the checked conversions, which drops any saved
    // bits that belong to none of them.
    CallaData.settingsValues.put(mTagConvert, Integer.toHexString(convertCode));
  }
}

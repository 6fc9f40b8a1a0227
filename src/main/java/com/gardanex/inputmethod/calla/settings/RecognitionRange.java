/*
 * Lets the user pick one recognition class and any set of recognition ranges for the saved
 * language, and stores both as hexadecimal strings in CallaData.settingsValues. onResume first
 * builds two keys from the saved language (databaseContents[3]) with "_class" and "_range"
 * appended. setInterface then fills the class category with new checkable entries and relabels the
 * checkbox entries already declared in the range category. A click on a checkbox updates the range
 * bit mask, and a click on a class entry moves the single class selection. onPause calls
 * CallaData.updateDatabase to save the values.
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
import com.gardanex.inputmethod.calla.view.CheckablePreference;

public class RecognitionRange
	extends PreferenceActivity
{
	private static final String TAG = "com.gardanex.inputmethod.calla.settings.RecognitionRange";

	private static final String mClassCategoryKey = "class_list";
	private static final String mRangeCategoryKey = "range_list";
	private static final String mClassPostfix = "_class";
	private static final String mRangePostfix = "_range";

	/**
	 * Keys under which this language's class code and range mask are saved; onResume sets them and
	 * both setInterface and the click handler read them, so onResume must run first.
	 */
	private static String mTagClass = null;
	private static String mTagRange = null;

	/**
	 * The class entry currently checked; static, so every instance of this activity shares it.
	 */
	private static CheckablePreference mOldPreference = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.recognition_range);
	}

	@Override
	protected void onResume()
	{
		mTagClass = CallaData
			.getSavedValue(CallaData.databaseContents[3])
			+ mClassPostfix;
		mTagRange = CallaData
			.getSavedValue(CallaData.databaseContents[3])
			+ mRangePostfix;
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
		// For a checkbox, isChecked already reports the state after this tap; the final false lets
		// the framework continue its own click handling.
		final String key = preference.getKey();

		if(preference instanceof CheckBoxPreference)
		{
			if((CallaData.recoRangeCodeValues != null)
				&& CallaData.recoRangeCodeValues.containsKey(key))// Range.
			{
				// A missing or unparsable saved mask or entry code leaves the value at 0 instead
				// of throwing.
				int oldRangeCodeValue = 0;
				try
				{
					oldRangeCodeValue = Integer.parseInt(CallaData
						.getSavedValue(mTagRange), 16);
				}
				catch(Exception ignore)
				{}

				int selectedRangeCodeValue = 0;
				try
				{
					selectedRangeCodeValue = Integer
						.parseInt(CallaData.recoRangeCodeValues
							.getAsString(key), 16);
				}
				catch(Exception ignore)
				{}

				final boolean checked = ((CheckBoxPreference)preference)
					.isChecked();

				if(checked)
				{
					oldRangeCodeValue |= selectedRangeCodeValue;
				}
				else
				{
					// Bit 0x4000 is removed from the entry's code before the toggle, so unchecking
					// never flips that bit directly; it is recomputed below.
					if((selectedRangeCodeValue & 0x4000) > 0)
					{
						selectedRangeCodeValue ^= 0x4000;
					}

					// XOR toggles the entry's bits in the mask, which removes the ones that were
					// set.
					oldRangeCodeValue ^= selectedRangeCodeValue;

					// After 0x1000 or 0x2000 is removed, bit 0x4000 stays set only while either of
					// them is still set. Example: mask 0x7000 with an entry coded "5000" unchecked
					// gives selected 0x1000 and mask 0x6000; 0x2000 remains, so 0x4000 is set and
					// "6000" is stored.
					if(selectedRangeCodeValue == 0x1000
						|| selectedRangeCodeValue == 0x2000)
					{
						if((oldRangeCodeValue & 0x1000) > 0
							|| (oldRangeCodeValue & 0x2000) > 0)
						{
							oldRangeCodeValue |= 0x4000;
						}
						else
						{
							if((oldRangeCodeValue & 0x4000) > 0)
							{
								oldRangeCodeValue ^= 0x4000;
							}
						}
					}
				}

				// The mask is stored as lowercase hex without leading zeros, for example 0x6000
				// becomes "6000", which matches the base-16 parse used when it is read back.
				CallaData.settingsValues
					.put(mTagRange, Integer
						.toHexString(oldRangeCodeValue));
			}
		}
		else
		{
			if((CallaData.recoClassCodeValues != null)
				&& CallaData.recoClassCodeValues.containsKey(key))
			{
				// Class entries act as radio buttons: only one is checked at a time, and its code,
				// not its key, is stored under mTagClass.
				if(mOldPreference != preference)
				{
					mOldPreference.setChecked(false);
					mOldPreference = (CheckablePreference)preference;
					mOldPreference.setChecked(true);
					CallaData.settingsValues.put(mTagClass,
						CallaData.recoClassCodeValues.getAsString(key));
				}
			}
		}

		return false;
	}

	private void setInterface()
	{
		final String title = CallaData.getApplicationTitle();
		if(title != null)
		{
			setTitle(title);
		}

		// Class preference.
		int classCode = 0;
		try
		{
			// The saved class code is parsed as hexadecimal; if parsing fails, classCode stays 0
			// and is compared as 0 below.
			classCode = Integer.parseInt(CallaData.getSavedValue(mTagClass),
				16);
		}
		catch(Exception ignore)
		{}

		PreferenceCategory category = (PreferenceCategory)findPreference(mClassCategoryKey);
		Preference pref;
		String key;

		category.removeAll();
		mOldPreference = null;
		// The loop runs up to size - 1, so only indices 0 through size - 2 get entries and the
		// last list item never does; a list of 4 yields three entries.
		int length = CallaData.getRecognitionClassList().size() - 1;
		if(length < 1)
		{
			Log.e(TAG, "Not find any recognition class.");
		}

		if(CallaData.getRecoClassCodeValue() == null)
		{
			Log.e(TAG,
				"Not find any recognition class Information.");
		}

		if((CallaData.getRecoRangeTitleValue(mTagRange) != null)
			&& CallaData.recoRangeTitleValues
				.containsKey(mClassCategoryKey))
		{
			category.setTitle(CallaData.recoRangeTitleValues
				.getAsString(mClassCategoryKey));
		}
		else
		{
			Log.e(TAG,
				"Not find any recognition range Title.");
		}

		boolean findClass = false;
		for(int number = 0; number < length; ++number)
		{
			pref = new CheckablePreference(this, R.layout.checkable_preference);
			key = CallaData.recognitionClassList.get(number);
			pref.setKey(key);
			if((CallaData.recoRangeTitleValues != null)
				&& CallaData.recoRangeTitleValues.containsKey(key))
			{
				pref.setTitle(CallaData.recoRangeTitleValues
					.getAsString(key));
			}
			else
			{
				pref.setTitle(key);
			}

			// The first entry whose hex code equals classCode becomes the selection; later matches
			// are ignored.
			if(!findClass && (CallaData.recoClassCodeValues != null))
			{
				try
				{
					if(classCode == Integer
						.parseInt(CallaData.recoClassCodeValues
							.getAsString(key), 16))
					{
						mOldPreference = (CheckablePreference)pref;
						findClass = true;
					}
				}
				catch(Exception ignore)
				{}
			}

			category.addPreference(pref);
		}

		// With no match, including a missing saved code when no entry is coded 0, the first class
		// entry becomes the selection.
		if(mOldPreference == null)
		{
			mOldPreference = (CheckablePreference)category
				.getPreference(0);
		}

		// range preference.
		int rangeCode = 0;
		try
		{
			rangeCode = Integer.parseInt(CallaData.getSavedValue(mTagRange),
				16);
		}
		catch(Exception ignore)
		{}

		// Range entries are not created here; the ones declared in the XML resource are reused by
		// position and given keys and titles from recognitionRangeList.
		category = (PreferenceCategory)findPreference(mRangeCategoryKey);
		if(category == null)
		{
			Log.e(TAG,
				"Not find range preference.");
			return;
		}
		if((CallaData.recoRangeTitleValues != null)
			&& CallaData.recoRangeTitleValues.containsKey(mRangeCategoryKey))
		{
			category.setTitle(CallaData.recoRangeTitleValues
				.getAsString(mRangeCategoryKey));
		}

		length = CallaData.getRecognitonRangeList().size() - 1;
		if(length < 1)
		{
			Log.e(TAG, "Not find any recognition range.");
		}

		if(CallaData.getRecoRangeCodeValue() == null)
		{
			Log.e(TAG,
				"Not find any recognition range Information.");
		}

		int newRangeCodeValue = 0;
		int number = 0;
		final int count = category.getPreferenceCount();
		// Entries are filled only up to the smaller of the XML count and the list size minus one.
		for(; number < length && number < count;)
		{
			pref = category.getPreference(number);
			key = CallaData.recognitionRangeList.get(number);
			pref.setKey(key);
			if((CallaData.recoRangeTitleValues != null)
				&& CallaData.recoRangeTitleValues.containsKey(key))
			{
				pref.setTitle(CallaData.recoRangeTitleValues
					.getAsString(key));
			}
			else
			{
				pref.setTitle(key);
			}

			if(CallaData.recoRangeCodeValues != null)
			{
				try
				{
					final int preferenceRangeCode = Integer
						.parseInt(CallaData.recoRangeCodeValues
							.getAsString(key), 16);

					final int tempRangeCode = rangeCode
						& preferenceRangeCode;
					// An entry is checked when its code shares any bit with the saved mask other
					// than 0x4000 alone. For example, saved 0x5000 and entry 0x4000 give 0x4000,
					// so that entry stays unchecked.
					if((tempRangeCode > 0) && (tempRangeCode != 0x4000))
					{
						((CheckBoxPreference)pref).setChecked(true);
						newRangeCodeValue |= preferenceRangeCode;
					}
					else
					{
						((CheckBoxPreference)pref).setChecked(false);
					}
				}
				catch(Exception ignore)
				{}
			}
			++number;
		}

		// The mask is rewritten as the OR of the codes of the checked entries, which drops saved
		// bits that no shown entry covers; a result of 0 leaves the saved value as it was.
		if(newRangeCodeValue > 0)
		{
			CallaData.settingsValues.put(mTagRange, Integer
				.toHexString(newRangeCodeValue));
		}

		// Remove redundant preferences.
		if(count > length)
		{
			// Surplus XML entries are removed from the end: with count 6 and length 4, index 5 is
			// removed and then index 4.
			number = length;
			for(int deleteNumber = count - 1; number < count; ++number)
			{
				pref = category.getPreference(deleteNumber);
				category.removePreference(pref);
				--deleteNumber;
			}
		}

		// The chosen class code is written back on every resume, so a default choice is stored
		// without a tap.
		if(mOldPreference != null)
		{
			CallaData.settingsValues
				.put(mTagClass, CallaData.recoClassCodeValues
					.getAsString(mOldPreference.getKey()));
			mOldPreference.setChecked(true);
		}
	}
}

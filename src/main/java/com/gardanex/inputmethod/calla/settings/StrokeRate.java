/*
 * Offers a single choice of stroke rate from 10 to 80 in steps of 5 and stores the chosen rate
 * under databaseContents[8] in CallaData.settingsValues. setInterface rebuilds the entries on
 * every resume, checks the saved rate or falls back to the first, and writes the choice back.
 * Clicks move the check mark and the stored key, and onPause saves through
 * CallaData.updateDatabase.
 */
package com.gardanex.inputmethod.calla.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.gardanex.inputmethod.calla.R;
import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.view.CheckablePreference;

public class StrokeRate
	extends PreferenceActivity
{
	private static final String TAG = "com.gardanex.inputmethod.calla.settings.StrokeRate";

	/**
	 * Inclusive bounds of the offered rates, giving (80 - 10) / 5 + 1 = 15 entries.
	 */
	private static final int MIN_RATE = 10;
	private static final int MAX_RATE = 80;

	private static CheckablePreference mOldPreference = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.single_list);
	}

	private void setInterface()
	{
		final String title = CallaData.getApplicationTitle();
		if(title != null)
		{
			setTitle(title);
		}

		final PreferenceCategory category = (PreferenceCategory)findPreference("category");
		category.removeAll();

		if(CallaData.getStrokeTitleValue() != null)
		{
			category
				.setTitle(CallaData.strokeTitleValues
					.getAsString(CallaData.databaseContents[8]));
		}

		// Each entry's key and title are the same decimal string, so a saved value such as "25" is
		// found directly by its key.
		for(int rate = MIN_RATE; rate <= MAX_RATE; rate += 5)
		{
			final String key = Integer.toString(rate);
			final CheckablePreference preference = new CheckablePreference(this,
				R.layout.checkable_preference);
			// On the first build, the first entry created (rate 10) becomes the default.
			if(mOldPreference == null)
			{
				mOldPreference = preference;
			}
			preference.setKey(key);
			preference.setTitle(key);
			category.addPreference(preference);
		}

		final String selectRate = CallaData
				.getSavedValue(CallaData.databaseContents[8]);
		if(selectRate != null)
		{
			// A saved rate that is not one of the offered values, such as "12", makes
			// findPreference return null, and the first entry is used instead.
			mOldPreference = (CheckablePreference)findPreference(selectRate);
		}
		if(mOldPreference == null)
		{
			mOldPreference = (CheckablePreference)category
				.getPreference(0);
		}

		mOldPreference.setChecked(true);

		CallaData.settingsValues.put(
			CallaData.databaseContents[8],
			mOldPreference.getKey());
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
		// Tapping the checked entry again changes nothing; the stored value is the entry's key,
		// which is the rate as text.
		if(preference != mOldPreference)
		{
			mOldPreference.setChecked(false);
			mOldPreference = (CheckablePreference)preference;
			mOldPreference.setChecked(true);
			CallaData.settingsValues
				.put(CallaData.databaseContents[8],
					mOldPreference.getKey());
		}

		return false;
	}
}

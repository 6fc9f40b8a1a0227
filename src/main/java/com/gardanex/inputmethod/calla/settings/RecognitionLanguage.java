/*
 * Builds a single-choice list of recognition languages from CallaData and records the chosen one
 * under databaseContents[3] in CallaData.settingsValues. On each onResume, setInterface rebuilds
 * the list, checks the saved language or else the first entry, and writes that choice back at
 * once. Each click moves the check mark and the stored key to the tapped entry. onPause calls
 * CallaData.updateDatabase, so the choices are saved when the screen is left.
 */
package com.gardanex.inputmethod.calla.settings;

import android.content.ContentValues;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.gardanex.inputmethod.calla.R;
import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.view.CheckablePreference;

public class RecognitionLanguage
	extends PreferenceActivity
{
	private static final String TAG = "com.gardanex.inputmethod.calla.settings.RecognitionLanguage";

	/**
	 * Static, so every instance of this activity shares it; it points at the entry currently shown
	 * as checked.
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
		final String title = CallaData.getApplicationTitle();
		if(title != null)
		{
			setTitle(title);
		}

		// With no languages, the category keeps whatever it already held and no selection is
		// written.
		if(CallaData.getRecognitionLanguageList().size() < 1)
		{
			Log
				.e(TAG, "Not find any recognition language information.");
			return;
		}

		final PreferenceCategory category = (PreferenceCategory)findPreference("category");
		category.removeAll();

		if(CallaData.getSettingsTitleValue() != null)
		{
			category
				.setTitle(CallaData.entryTitleValues
					.getAsString(CallaData.databaseContents[3]));
		}

		final ContentValues entries = CallaData.getRecoLanguageTitleValue();
		// Each entry's key is the raw language string and its title is the matching name from
		// entries, or the key itself when entries has no name for it.
		for(final String language: CallaData.recognitionLanguageList)
		{
			final CheckablePreference preference = new CheckablePreference(
				this, R.layout.checkable_preference);
			preference.setKey(language);
			if((entries != null) && entries.containsKey(language))
			{
				preference.setTitle(entries.getAsString(language));
			}
			else
			{
				preference.setTitle(language);
			}
			category.addPreference(preference);
		}

		{
			final String selectLanguage = CallaData
				.getSavedValue(CallaData.databaseContents[3]);
			if(selectLanguage != null)
			{
				mOldSelectedPreference = (CheckablePreference)category
					.findPreference(selectLanguage);
			}
			// A saved language that is not in the list makes findPreference return null, so the
			// first entry becomes the selection.
			if(mOldSelectedPreference == null)
			{
				mOldSelectedPreference = (CheckablePreference)category
					.getPreference(0);
			}

			// Writing the key here stores a default choice even if the user never taps anything.
			CallaData.settingsValues.put(
				CallaData.databaseContents[3],
				mOldSelectedPreference.getKey());

			mOldSelectedPreference.setChecked(true);
		}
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
		// Tapping the entry that is already checked changes nothing; returning false leaves any
		// further click handling to the framework.
		if(preference != mOldSelectedPreference)
		{
			mOldSelectedPreference.setChecked(false);
			mOldSelectedPreference = (CheckablePreference)preference;
			mOldSelectedPreference.setChecked(true);
			CallaData.settingsValues
				.put(CallaData.databaseContents[3],
					preference.getKey());
		}

		return false;
	}
}

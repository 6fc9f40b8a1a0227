/*
 * Offers a single choice among stroke colors and saves the chosen position under
 * databaseContents[7] in CallaData.settingsValues. setInterface builds one sample entry per
 * strokeColorList item, but only when the category is empty, then selects the saved position or
 * the first and writes it back. Clicks move the selection, and onPause saves through
 * CallaData.updateDatabase.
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

public class StrokeColor
	extends PreferenceActivity
{
	private static final String TAG = "com.gardanex.inputmethod.calla.settings.StrokeColor";

	/**
	 * Static, so every instance of this activity shares it; it tracks the entry currently shown as
	 * checked.
	 */
	private static ColorOrWidthSamplePreference mOldPreference = null;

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

		if(CallaData.getStrokeTitleValue() != null)
		{
			category
				.setTitle(CallaData.strokeTitleValues
					.getAsString(CallaData.databaseContents[7]));
		}

		// Entries are built only once; on later resumes the existing entries and the current
		// mOldPreference are kept, and the saved value is not read again.
		if(category.getPreferenceCount() > 0)
		{
			return;
		}

		if(CallaData.getStrokeColorList().size() < 1)
		{
			Log.e(TAG, "Not find any stroke color information.");
			return;
		}

		for(String order: CallaData.strokeColorList)
		{
			final ColorOrWidthSamplePreference preference = new ColorOrWidthSamplePreference(
				this, R.layout.stroke_color_or_width, 1);
			preference.setKey(order);
			category.addPreference(preference);
		}

		int colorOrder = 0;
		try
		{
			// The saved value is parsed as a decimal position; an unparsable value gives 0, and a
			// position past the last entry is reset to 0, so "9" with five colors picks the first.
			colorOrder = Integer.parseInt(CallaData.getSavedValue(
				CallaData.databaseContents[7]));
		}
		catch (Exception ignore)
		{}

		if (colorOrder >= category.getPreferenceCount())
		{
			colorOrder = 0;
		}

		mOldPreference = (ColorOrWidthSamplePreference) category.getPreference(colorOrder);
		mOldPreference.setChecked(true);

		// The stored value is the entry's order, which the next build reads back as a position in
		// the category.
		CallaData.settingsValues.put(
			CallaData.databaseContents[7],
			Integer.toString(mOldPreference.getOrder()));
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
		// Tapping the checked entry again changes nothing; otherwise the check mark moves and the
		// new entry's order replaces the stored value.
		if(preference != mOldPreference)
		{
			mOldPreference.setChecked(false);
			mOldPreference = (ColorOrWidthSamplePreference) preference;
			mOldPreference.setChecked(true);
			CallaData.settingsValues
				.put(CallaData.databaseContents[7],
					Integer.toString(mOldPreference.getOrder()));
		}

		return false;
	}
}

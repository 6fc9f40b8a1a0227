/*
 * Robolectric tests for the settings screens, run the way a user reaches them. Each test opens the
 * main screen, clicks an entry, then builds the next screen from the intent the click recorded. It
 * clicks preferences there and pauses the screen, then reads the saved value back through the
 * settings content provider. The screens share the static CallaData.settingsValues map, which
 * tests also read or set directly. A value reaches the provider only after the screen's pause, so
 * every stored() check comes after a pause() call.
 */
package com.gardanex.inputmethod.calla;

import static com.gardanex.inputmethod.calla.ImeHost.field;
import static com.gardanex.inputmethod.calla.ImeHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.TextView;

import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.settings.About;
import com.gardanex.inputmethod.calla.settings.DelayTime;
import com.gardanex.inputmethod.calla.settings.GestureShower;
import com.gardanex.inputmethod.calla.settings.InputMode;
import com.gardanex.inputmethod.calla.settings.OutputConvert;
import com.gardanex.inputmethod.calla.settings.RecognitionLanguage;
import com.gardanex.inputmethod.calla.settings.RecognitionRange;
import com.gardanex.inputmethod.calla.settings.Register;
import com.gardanex.inputmethod.calla.settings.StrokeColor;
import com.gardanex.inputmethod.calla.settings.StrokeRate;
import com.gardanex.inputmethod.calla.settings.StrokeSetting;
import com.gardanex.inputmethod.calla.settings.StrokeStyle;
import com.gardanex.inputmethod.calla.settings.StrokeWidth;
import com.gardanex.inputmethod.calla.settings.UiLanguage;
import com.gardanex.inputmethod.calla.view.CallaViewInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes bitmaps really draw, so the pixel counts in the stroke test see real
 * colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/**
	 * Kept from the last openMain() call so a test can pause the main screen and make it save its
	 * check boxes.
	 */
	private ActivityController<CallaSetting> main;

	/** The main screen, as the launcher opens it. */
	private CallaSetting openMain() {
		// setup() takes the activity through create, start and resume, so its preferences already
		// exist when this returns.
		main = Robolectric.buildActivity(CallaSetting.class).setup();
		return main.get();
	}

	/** Clicks an entry of the main screen and opens the screen it starts. */
	private <T extends Activity> ActivityController<T> openFromMain(String key, Class<T> screen) {
		click(openMain(), key);
		// Under Robolectric a click only records the intent it starts. The screen is built from
		// that intent so it gets the same extras. If nothing was started this returns null, and
		// the next line fails the test.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup();
	}

	private static void click(PreferenceActivity activity, String key) {
		click(activity, activity.findPreference(key));
	}

	private static void click(PreferenceActivity activity, Preference preference) {
		// The click goes through the preference screen, as a real tap would, and idle(0) is called
		// before the caller checks the result.
		preference.performClick(activity.getPreferenceScreen());
		idle(0);
	}

	/** The value the settings provider holds for name. */
	private static String stored(String name) {
		// The settings provider is queried for one "value" column, with the name bound into the
		// "name=?" selection.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.gardanex.inputmethod.calla/calla.db"),
				new String[] { "value" }, "name=?", new String[] { name }, null);
		try {
			// The result of moveToFirst is not checked: if no row matches, getString throws and
			// the test fails.
			c.moveToFirst();
			return c.getString(0);
		} finally {
			// The cursor is closed even when getString throws.
			c.close();
		}
	}

	private static boolean checked(Preference preference) throws Exception {
		// The state is read from the "mChecked" field, so no cast is needed. This is why it works
		// on list items the test never casts to CheckBoxPreference.
		return field(preference, "mChecked");
	}

	@Test
	public void theMainScreenShowsTitlesAndSummariesAndSavesItsBoxes() throws Exception {
		CallaSetting activity = openMain();
		assertEquals("Calla Handwriting", activity.getTitle().toString());
		Preference language = activity.findPreference("recognition_language");
		assertEquals("Recognition language", language.getTitle().toString());
		assertEquals("Simplified Chinese", language.getSummary().toString());
		assertEquals("0.5 s", activity.findPreference("delay_time").getSummary().toString());
		CheckBoxPreference sound = (CheckBoxPreference) activity.findPreference("sound_prompt");
		assertTrue(sound.isChecked());
		// Both boxes start checked in the assets' values. One click each clears them, and both
		// read "false" only after main.pause().
		click(activity, sound);
		click(activity, "prediction");
		main.pause();
		assertEquals("false", stored("sound_prompt"));
		assertEquals("false", stored("prediction"));
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void theMainScreenFollowsTheSystemsLanguage() {
		CallaSetting activity = openMain();
		// On first load the ui_language setting is taken from the system locale set by the
		// qualifier. The title then comes from the Japanese texts.
		assertEquals("japanese", CallaData.settingsValues.getAsString("ui_language"));
		assertEquals("\u8a8d\u8b58\u8a00\u8a9e", activity.findPreference("recognition_language").getTitle().toString());
	}

	@Test
	public void settingsComeFromTheAssetsAtFirstAndPersistAcrossRestarts() throws Exception {
		openMain();
		// Opening the main screen first writes the assets' defaults into the store, so these
		// values can be read back at once.
		assertEquals("full_screen", stored("input_mode"));
		assertEquals("500f", stored("simplified_chinese_range"));
		CallaData.settingsValues.put("input_mode", "magic_grid");
		CallaData.updateDatabase();
		// a new process starts with nothing in memory
		CallaData.settingsValues.clear();
		// loadSettings refills memory from the database row that updateDatabase wrote, so magic
		// grid mode comes back.
		CallaData.loadSettings(RuntimeEnvironment.getApplication());
		assertTrue(CallaData.ImeDataInfo.isMagicGridMode());
		// a store that holds no rows: the assets' values again
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("calla.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// With every row of the settings table gone, loadSettings falls back to the assets, where
		// input_mode is full_screen.
		db.delete("settings", null, null);
		db.close();
		CallaData.loadSettings(RuntimeEnvironment.getApplication());
		assertFalse(CallaData.ImeDataInfo.isMagicGridMode());
	}

	@Test
	public void everySingleChoiceListShowsItsChoicesAndSavesTheClickedOneOnPause() throws Exception {
		Object[][] screens = {
			// screen, entry of the main or stroke screen, setting, choices, second title, second value
			{ RecognitionLanguage.class, "recognition_language",
				"recognition_language", 4, "Traditional Chinese", "traditional_chinese" },
			{ UiLanguage.class, "ui_language", "ui_language", 5,
				"\u7b80\u4f53\u4e2d\u6587", "simplified_chinese" },
			{ InputMode.class, "input_mode", "input_mode", 2,
				"Magic grid", "magic_grid" },
			{ DelayTime.class, "delay_time", "delay_time", 10, "0.2 s", "2" },
			{ StrokeStyle.class, "stroke_style", "stroke_style", 4,
				"Round dots", "1" },
			{ StrokeWidth.class, "stroke_width", "stroke_width", 6, null, "1" },
			{ StrokeColor.class, "stroke_color", "stroke_color", 28, null, "1" },
			{ StrokeRate.class, "stroke_rate", "stroke_rate", 15, "15", "15" },
		};
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends PreferenceActivity> screen = (Class<? extends PreferenceActivity>) s[0];
			ActivityController<? extends PreferenceActivity> controller;
			// Entries whose keys start with "stroke_" are on the stroke screen, which is reached
			// through the main screen's "stroke" entry.
			if (((String) s[1]).startsWith("stroke_")) {
				PreferenceActivity stroke = openFromMain("stroke",
						StrokeSetting.class).get();
				click(stroke, (String) s[1]);
				controller = Robolectric.buildActivity(screen,
						shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
			} else {
				controller = openFromMain((String) s[1], screen);
			}
			PreferenceCategory category = (PreferenceCategory) controller.get().findPreference("category");
			// The screen's simple name is the failure message, so a failing row of the table names
			// its own screen.
			assertEquals(screen.getSimpleName(), s[3], category.getPreferenceCount());
			Preference second = category.getPreference(1);
			// Width and colour items are checked by value only, because their titles are not
			// compared.
			if (s[4] != null)
				assertEquals(s[4], second.getTitle().toString());
			click(controller.get(), second);
			// Single choice: clicking the second item checks it and clears the first. For example
			// DelayTime's second item "0.2 s" is then stored as "2".
			assertTrue(checked(second));
			assertFalse(checked(category.getPreference(0)));
			// The choice reaches the provider only on pause, so the stored value is read after it.
			controller.pause();
			assertEquals(screen.getSimpleName(), s[5], stored((String) s[2]));
		}
	}

	@Test
	public void theRecognitionRangeKeepsTheHanBitWhileAFormOfItIsChecked() throws Exception {
		ActivityController<RecognitionRange> controller = openFromMain("recognition_range", RecognitionRange.class);
		RecognitionRange range = controller.get();
		PreferenceCategory classes = (PreferenceCategory) range.findPreference("class_list");
		assertEquals(2, classes.getPreferenceCount());
		assertEquals("Letters and digits first", classes.getPreference(1).getTitle().toString());
		PreferenceCategory ranges = (PreferenceCategory) range.findPreference("range_list");
		assertEquals(6, ranges.getPreferenceCount());
		CheckBoxPreference simplified = (CheckBoxPreference) ranges.getPreference(0);
		CheckBoxPreference traditional = (CheckBoxPreference) ranges.getPreference(1);
		assertEquals("Traditional characters", traditional.getTitle().toString());
		assertTrue(simplified.isChecked());
		assertFalse(traditional.isChecked());
		// Trace from "500f": checking traditional gives "700f", clearing simplified gives "600f",
		// and clearing traditional too gives "f". The leading digit is lost only when neither form
		// is checked.
		click(range, traditional);
		assertEquals("700f", CallaData.settingsValues.getAsString("simplified_chinese_range"));
		click(range, simplified);
		assertEquals("600f", CallaData.settingsValues.getAsString("simplified_chinese_range"));
		click(range, traditional);
		assertEquals("f", CallaData.settingsValues.getAsString("simplified_chinese_range"));
		// The second class item is stored as "2" together with the range, when the screen pauses.
		click(range, classes.getPreference(1));
		controller.pause();
		assertEquals("f", stored("simplified_chinese_range"));
		assertEquals("2", stored("simplified_chinese_class"));
	}

	@Test
	public void aNewLanguagesRangeFallsBackToItsFirstClass() throws Exception {
		ActivityController<RecognitionRange> first = openFromMain("recognition_range", RecognitionRange.class);
		click(first.get(), ((PreferenceCategory) first.get().findPreference("class_list")).getPreference(1));
		// The first screen is taken fully down so the second one is built anew and reads the
		// changed language.
		first.pause().stop().destroy();
		// another language, whose saved class matches none of its classes
		CallaData.settingsValues.put("recognition_language", "japanese");
		// "7" names none of the japanese classes, so the screen must check its first class and
		// save "1" on pause.
		CallaData.settingsValues.put("japanese_class", "7");
		ActivityController<RecognitionRange> second = Robolectric.buildActivity(RecognitionRange.class).setup();
		PreferenceCategory classes = (PreferenceCategory) second.get().findPreference("class_list");
		assertTrue(checked(classes.getPreference(0)));
		second.pause();
		assertEquals("1", stored("japanese_class"));
	}

	@Test
	public void outputConversionBitsFollowTheBoxes() throws Exception {
		ActivityController<OutputConvert> controller = openFromMain("output_convert", OutputConvert.class);
		OutputConvert convert = controller.get();
		PreferenceCategory category = (PreferenceCategory) convert.findPreference("category");
		assertEquals(3, category.getPreferenceCount());
		assertEquals("Simplified to traditional", category.getPreference(2).getTitle().toString());
		// After boxes 0 and 2 are checked the value is "11". Clicking box 0 again leaves "10", so
		// box 0 sets the last digit.
		click(convert, category.getPreference(0));
		click(convert, category.getPreference(2));
		assertEquals("11", CallaData.settingsValues.getAsString("simplified_chinese_convert"));
		click(convert, category.getPreference(0));
		controller.pause();
		assertEquals("10", stored("simplified_chinese_convert"));
	}

	@Test
	public void theStrokeDemoAndSamplesDrawWithTheChosenPen() throws Exception {
		StrokeSetting stroke =
				(StrokeSetting) openFromMain("stroke",
						StrokeSetting.class).get();
		assertEquals("Medium", stroke.findPreference("stroke_width").getSummary().toString());
		Bitmap demo = field(field(stroke, "mStrokeView"), "mBitmap");
		// The demo bitmap held by the stroke view must already hold strokes in opaque black.
		assertTrue(countColour(demo, 0xFF000000) > 100);
		Bitmap red = ((BitmapDrawable) CallaViewInfo.drawSample(stroke, 1, 1)).getBitmap();
		// A sample is half the width of CallaViewInfo.width.
		assertEquals(CallaViewInfo.width / 2, red.getWidth());
		assertTrue(countColour(red, 0xFFE00000) > 100);
		// These two samples differ only in the third argument of drawSample. The heavy one needs
		// more than three times the black pixels of the thin one.
		int thin = countColour(((BitmapDrawable) CallaViewInfo.drawSample(stroke, -1, 0)).getBitmap(), 0xFF000000);
		int heavy = countColour(((BitmapDrawable) CallaViewInfo.drawSample(stroke, -1, 5)).getBitmap(), 0xFF000000);
		assertTrue(heavy > 3 * thin);
	}

	/**
	 * Pixels must match the ARGB colour exactly, so blended edge pixels are not counted. This is
	 * why the callers check lower bounds only.
	 */
	private static int countColour(Bitmap bitmap, int colour) {
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) == colour)
					n++;
		return n;
	}

	@Test
	public void theGestureShowerPlaysTheGestureOfAButton() throws Exception {
		ActivityController<GestureShower> controller = openFromMain("gesture_shower", GestureShower.class);
		Activity shower = controller.get();
		TextView space = shower.findViewById(R.id.ButtonSpace);
		assertEquals("Space", space.getText().toString());
		space.performClick();
		Dialog dialog = field(shower, "mStrokeDialog");
		// After 50 ms the dialog is up and the path has points. After 2000 ms more the playback
		// has ended and the dialog has closed.
		idle(50);
		assertTrue(dialog.isShowing());
		assertFalse(((Path) field(shower, "mPath")).isEmpty());
		idle(2000);
		assertFalse(dialog.isShowing());
		// an interface language without its file: no gesture titles, the gesture still plays
		CallaData.settingsValues.put("ui_language", "french");
		try {
			// Pausing and resuming makes the screen reread the interface language, and french has
			// no file of gesture titles.
			controller.pause().resume();
			space.performClick();
			idle(50);
			assertTrue(dialog.isShowing());
		} finally {
			// Done in finally so the shared static map is never left holding french, even when an
			// assertion fails.
			CallaData.settingsValues.put("ui_language", "english");
		}
	}

	@Test
	public void registerShowsTheDeviceIdsAndRefusesCodes() throws Exception {
		// A device id is provided first, so the screen shows 15 upper-case hex digits.
		ImeHost.giveDeviceId();
		Activity register = openFromMain("register", Register.class).get();
		String id = ((TextView) register.findViewById(R.id.Id1Text)).getText().toString();
		assertTrue(id, id.matches("[0-9A-F]{15}"));
		// A wrong code and an empty code must each raise the "Invalid code." dialog. The button
		// must stay enabled and deviceState must stay false.
		for (String code : new String[] { "ABCDEFGHIJKLMNO", "" }) {
			((TextView) register.findViewById(R.id.CodeEdit)).setText(code);
			register.findViewById(R.id.RegisterButton).performClick();
			// getLatestDialog returns the newest dialog, so each turn of the loop checks its own
			// alert.
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Invalid code.", shadowOf(dialog).getMessage().toString());
			assertTrue(register.findViewById(R.id.RegisterButton).isEnabled());
			assertFalse(CallaData.deviceState);
		}
	}

	@Test
	public void aboutShowsItsTexts() {
		Activity about = openFromMain("about", About.class).get();
		assertEquals("About", about.getTitle().toString());
		assertEquals("Calla Handwriting Input", ((TextView) about.findViewById(R.id.NameView)).getText().toString());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.VersionView)).getText().toString());
		// The licence text is only required to be non-empty.
		assertNotEquals("", ((TextView) about.findViewById(R.id.LicenseView)).getText().toString());
	}

	@Test
	public void theSettingsAlertWhenTheResourcesCannotBeUnpacked() throws Exception {
		// a fresh process: nothing is loaded yet
		CallaData.settingsValues.clear();
		// With settings and titles cleared, CallaSetting must unpack its resources again, and
		// breakResources makes that fail.
		CallaData.applicationTitleValues = null;
		CallaData.entryTitleValues = null;
		File settings = ImeHost.breakResources();
		try {
			CallaSetting activity = Robolectric.buildActivity(CallaSetting.class).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.create_resource_failed), shadowOf(dialog).getMessage().toString());
			// The negative button of the alert finishes the settings activity.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle(0);
			assertTrue(activity.isFinishing());
		} finally {
			// The file breakResources returned is handed back here, even when an assertion fails.
			ImeHost.mendResources(settings);
		}
	}
}

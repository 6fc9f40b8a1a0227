/*
 * Tests the input method end to end through ImeHost. Each test builds a host for a given input
 * type, writes strokes or taps keys the way a finger would, lets the looper run, and checks the
 * editor's text or program state read by reflection. Most tests start in the full-screen panel,
 * where every touch goes to the writing popup covering the screen, so panel keys and candidate
 * cells are tapped through that popup below panelTop. Settings are saved with saveSetting before
 * the host is made, since the program reads them when it starts.
 */
package com.gardanex.inputmethod.calla;

import static com.gardanex.inputmethod.calla.ImeHost.field;
import static com.gardanex.inputmethod.calla.ImeHost.idle;
import static com.gardanex.inputmethod.calla.ImeHost.saveSetting;
import static com.gardanex.inputmethod.calla.ImeHost.stroke;
import static com.gardanex.inputmethod.calla.ImeHost.tap;
import static com.gardanex.inputmethod.calla.ImeHost.tapKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardanex.inputmethod.calla.data.ButtonCode;
import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.data.Recognition;
import com.gardanex.inputmethod.calla.settings.AlertFatalError;
import com.gardanex.inputmethod.calla.view.CallaKeyboard;
import com.gardanex.inputmethod.calla.view.CallaKeyboardView;
import com.gardanex.inputmethod.calla.view.CallaPopup;
import com.gardanex.inputmethod.calla.view.CallaViewInfo;
import com.gardanex.inputmethod.calla.view.PredictionPopup;
import com.gardanex.inputmethod.calla.view.PredictionScreen;
import com.gardanex.inputmethod.calla.view.StrokeView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputMethodTest {

	private ImeHost host;
	/**
	 * Root view of the writing popup: strokes and taps of the full-screen tests go here.
	 */
	private View surface;
	// top of the full-screen panel's two rows, in the writing popup
	private int panelTop;

	private void startFullScreen(int inputType) throws Exception {
		host = new ImeHost(inputType);
		PopupWindow popup = host.writingPopup();
		surface = popup.getContentView().getRootView();
		// Taken from the popup's StrokeView, so tests follow the panel's real position rather than
		// a fixed number.
		panelTop = ((StrokeView) popup.getContentView()).mFullScreenMinY;
	}

	/** A vertical then a horizontal stroke: 十 leads the candidates. */
	private void writeTen(View view, int x, int y) {
		stroke(view, x, y - 40, x, y, x, y + 40);
		stroke(view, x - 40, y, x, y, x + 40, y);
		// 600 ms of clock lets the program's delayed recognition and commit run before the test
		// checks the text.
		idle(600);
	}

	/** Six short horizontal strokes: 我 leads the candidates. */
	private void writeSixStrokes(View view, int x, int y) {
		for (int i = 0; i < 6; i++)
			stroke(view, x, y + 20 * i, x + 30, y + 20 * i, x + 60, y + 20 * i);
		idle(600);
	}

	private CallaKeyboardView panelKeyboard() throws Exception {
		return field(field(host.ime, "mFullScreenPanel"), "mKeyboardView");
	}

	/** A key of the panel, tapped where the writing popup covers it. */
	private void tapPanelKey(int code) throws Exception {
		// The keyboard's own coordinates are shifted down by panelTop, since the tap lands on the
		// popup above the panel.
		tapKey(surface, panelTop, panelKeyboard(), code);
	}

	@Test
	public void handwritingInTheFullScreenPanelCommitsTheFirstCandidate() throws Exception {
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		writeTen(surface, 160, 150);
		assertEquals("十", host.text());
	}

	@Test
	public void tappingAnotherCandidateReplacesTheCommittedOne() throws Exception {
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		writeTen(surface, 160, 150);
		// the second cell of the candidate row
		tap(surface, CallaViewInfo.buttonSize * 3 / 2, panelTop + CallaViewInfo.buttonSize / 2);
		idle(200);
		assertEquals("人", host.text());
	}

	private void writeInMagicGrid() throws Exception {
		saveSetting("input_mode", "magic_grid");
		host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		View grid = field(field(host.ime, "mMagicGridPanel"), "mGridView");
		View container = (View) grid.getParent();
		// The centre of the grid, in its parent's coordinates, where the grid's touches are
		// received.
		writeTen(container, grid.getLeft() + grid.getWidth() / 2, grid.getTop() + grid.getHeight() / 2);
	}

	@Test
	public void handwritingInThePortraitMagicGridCommits() throws Exception {
		writeInMagicGrid();
		assertEquals("十", host.text());
	}

	@Test
	public void handwritingInTheLandscapeMagicGridCommits() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		// Qualifiers are set before the host is built, so the program reads landscape metrics when
		// it starts.
		writeInMagicGrid();
		assertEquals(1, CallaViewInfo.orientation);
		assertEquals("十", host.text());
	}

	@Test
	public void gesturesSendKeysAndMenuActions() throws Exception {
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		writeTen(surface, 160, 150);
		stroke(surface, 40, 200, 140, 200, 240, 200);		// to the right: space
		idle(600);
		assertEquals("十 ", host.text());
		stroke(surface, 240, 200, 140, 200, 40, 200);		// to the left: backspace
		idle(600);
		assertEquals("十", host.text());
		// Runs from (240,300) to (80,140), 160 pixels on each axis, the same diagonal as the
		// stored SELECTALL stroke.
		stroke(surface, 240, 300, 160, 220, 80, 140);		// up to the left: select all
		idle(600);
		// Selection 0 to 1 covers the single character left after the backspace.
		assertEquals(0, host.editor.getSelectionStart());
		assertEquals(1, host.editor.getSelectionEnd());
	}

	private PopupWindow predictionLine() throws Exception {
		return field(field(host.ime, "mPredictPopup"), "mPopupWindow");
	}

	@Test
	public void predictionsFollowACommitAndATappedOneIsCommitted() throws Exception {
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		writeSixStrokes(surface, 100, 60);
		assertEquals("我", host.text());
		PopupWindow line = predictionLine();
		assertTrue(line.isShowing());
		// Tapped in the middle of the first cell of the prediction line.
		tap(line.getContentView().getRootView(), CallaViewInfo.buttonSize / 2, CallaViewInfo.buttonSize / 2);
		idle(200);
		assertEquals("我们", host.text());
	}

	@Test
	public void aTouchedPredictionsPreviewHoldsItsTextOnADenseScreen() throws Exception {
		// A denser screen gives larger text, where a preview window could be too narrow for it.
		RuntimeEnvironment.setQualifiers("+xhdpi");
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		writeSixStrokes(surface, 100, 60);
		ImeHost.touch(predictionLine().getContentView().getRootView(), MotionEvent.ACTION_DOWN,
				CallaViewInfo.buttonSize / 2, CallaViewInfo.buttonSize / 2);
		CallaPopup preview = field(field(field(host.ime, "mPredictPopup"), "mLinePredictView"), "mPreviewPopup");
		PopupWindow window = field(preview, "mPreviewWindow");
		TextView text = field(preview, "mPreviewTextView");
		assertTrue(window.isShowing());
		assertTrue(text.getPaint().measureText(text.getText().toString())
				<= window.getWidth() - text.getPaddingLeft() - text.getPaddingRight());
	}

	@Test
	public void thePredictionScreenDoesNotCutAWordThatFitsBesideItsRoot() throws Exception {
		PredictionScreen screen = new PredictionScreen(RuntimeEnvironment.getApplication());
		Paint paint = new Paint();
		paint.setTextSize(CallaViewInfo.buttonSize - 10);
		String root = "";
		// root and word under the row's width, but not with the gaps on both sides
		while ((int) paint.measureText(root) + (int) paint.measureText("\u4eec") + 20 <= CallaViewInfo.width)
			root += "a";
		Recognition.predictionRoot = root;
		Recognition.predictions = new String[] { "\u4eec" };
		Recognition.predictionLength = 1;
		screen.showPrediction();
		// The row's overflow list must stay empty, meaning the word is shown whole.
		assertTrue(((List<?>) field(field(screen, "mChildView"), "mOverflowIndex")).isEmpty());
	}

	@Test
	public void theNextKeyOpensThePredictionScreenAndBackClosesIt() throws Exception {
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		writeSixStrokes(surface, 100, 60);
		// The prediction popup's Next key is a keyboard view of its own, visible after a commit
		// that has predictions.
		CallaKeyboardView next = field(field(host.ime, "mPredictPopup"), "mKeyboardNext");
		assertEquals(View.VISIBLE, next.getVisibility());
		tapKey(next, ButtonCode.codeNext);
		idle(300);
		assertTrue(field(host.ime, "mIsScreenPrediction"));
		PredictionScreen screen = field(host.ime, "mPredictScreen");
		assertTrue(screen.isShown());
		// Back goes to onKeyDown directly, as the system gives it to an input method.
		host.ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(300);
		assertFalse(field(host.ime, "mIsScreenPrediction"));
	}

	@Test
	public void thePunctuationKeyShowsTheLanguagesPunctuationToCommit() throws Exception {
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		tapPanelKey(ButtonCode.codePunctuation);
		PopupWindow line = predictionLine();
		assertTrue(line.isShowing());
		// The middle of the second cell of the line.
		tap(line.getContentView().getRootView(), CallaViewInfo.buttonSize * 3 / 2, CallaViewInfo.buttonSize / 2);
		idle(200);
		assertEquals("\uff01", host.text());
	}

	private CallaKeyboardView softKeyboard() throws Exception {
		return field(host.ime, "mSoftKeyboard");
	}

	@Test
	public void numberFieldsGetTheNumberKeyboardWhoseKeysCommit() throws Exception {
		// Number fields open straight into the number keyboard, with no panel key needed.
		host = new ImeHost(InputType.TYPE_CLASS_NUMBER);
		assertEquals(CallaData.ImeDataInfo.ViewMode.NUMBER_KB, CallaData.ImeDataInfo.currentViewMode);
		assertTrue(softKeyboard().isShown());
		tapKey(softKeyboard(), '1');
		tapKey(softKeyboard(), '2');
		tapKey(softKeyboard(), ButtonCode.codeBackspace);
		tapKey(softKeyboard(), '3');
		// 1, 2, backspace and 3 leave 13, so backspace reaches the editor as a key.
		assertEquals("13", host.text());
	}

	@Test
	public void capitalFieldsLockTheShiftAndShiftCyclesOnceLockedOff() throws Exception {
		host = new ImeHost(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		CallaKeyboardView kv = softKeyboard();
		// getShiftKeyIndex is -1 without a shift key; the test asks for a positive index.
		assertTrue(kv.getKeyboard().getShiftKeyIndex() > 0);
		tapKey(kv, 'q');
		tapKey(kv, 'q');
		tapKey(kv, -1);		// locked to off
		tapKey(kv, 'q');
		tapKey(kv, -1);		// off to once
		tapKey(kv, 'q');
		tapKey(kv, 'q');
		// Trace: locked gives Q and Q, off gives q, one shift gives Q and falls back to off, so
		// the last is q.
		assertEquals("QQqQq", host.text());
		assertEquals(CallaKeyboard.ShiftState.SHIFT_OFF, ((CallaKeyboard) kv.getKeyboard()).getShiftState());
	}

	@Test
	public void theEditingKeysReachTheEditor() throws Exception {
		startFullScreen(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		tapPanelKey(ButtonCode.codeSpace);
		tapPanelKey(ButtonCode.codeEnter);
		tapPanelKey(ButtonCode.codeSpace);
		tapPanelKey(ButtonCode.codeBackspace);
		// Space, Enter, Space and Backspace leave a space and a newline; ABC then shows the soft
		// keyboard, whose Tab key adds the tab.
		tapPanelKey(ButtonCode.codeABC);
		idle(300);
		tapKey(softKeyboard(), ButtonCode.codeTab);
		assertEquals(" \n\t", host.text());
	}

	@Test
	public void keysSwitchKeyboardsAndBackToHandwriting() throws Exception {
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		tapPanelKey(ButtonCode.codeABC);
		idle(300);
		assertEquals(CallaData.ImeDataInfo.ViewMode.LATIN_KB, CallaData.ImeDataInfo.currentViewMode);
		CallaKeyboardView kv = softKeyboard();
		assertTrue(kv.isShown());
		// a pressed key shows its preview
		ImeHost.touch(kv, MotionEvent.ACTION_DOWN, kv.getKeyboard().getKeys().get(0).x + 5, 5);
		PopupWindow preview = field(field(kv, "mPreviewPopup"), "mPreviewWindow");
		assertTrue(preview.isShowing());
		ImeHost.touch(kv, MotionEvent.ACTION_UP, kv.getKeyboard().getKeys().get(0).x + 5, 5);
		assertFalse(preview.isShowing());
		assertEquals("q", host.text());
		tapKey(kv, ButtonCode.code123);
		idle(300);
		assertEquals(CallaData.ImeDataInfo.ViewMode.NUMBER_KB, CallaData.ImeDataInfo.currentViewMode);
		tapKey(kv, ButtonCode.codeExt);
		idle(300);
		assertEquals(CallaData.ImeDataInfo.ViewMode.EXT_KB, CallaData.ImeDataInfo.currentViewMode);
		// A character key of the extra keyboard, committed like any letter.
		tapKey(kv, '\u3002');
		tapKey(kv, ButtonCode.codeWriting);
		idle(300);
		assertEquals(CallaData.ImeDataInfo.ViewMode.FULL_SCREEN, CallaData.ImeDataInfo.currentViewMode);
		assertTrue(((View) field(host.ime, "mFullScreenPanel")).isShown());
		assertEquals("q\u3002", host.text());
	}

	@Test
	public void everyLanguageModeHasItsOwnPanelRowsAndKeyboards() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// For each panel layout and language mode, only that mode's own extra-key label may
		// appear; ext holds one label per mode, in the order of modes.
		int[] modes = { R.id.mode_chinese, R.id.mode_japanese, R.id.mode_korean };
		String[] ext = { "\u7b26\u53f7", "\u8a18\u53f7", "\uae30\ud638" };
		int[] panels = { R.xml.kb_fullscreen_port, R.xml.kb_fullscreen_land, R.xml.kb_grip_land, R.xml.kb_grip_land_qvga };
		for (int panel : panels) {
			for (int i = 0; i < modes.length; i++) {
				CallaKeyboard kb = new CallaKeyboard(context, panel, modes[i]);
				StringBuilder labels = new StringBuilder();
				for (Keyboard.Key key : kb.getKeys())
					labels.append(key.label).append(' ');
				for (int j = 0; j < modes.length; j++)
					assertEquals(labels.toString(), i == j, labels.indexOf(ext[j]) >= 0);
			}
		}
		int[] latin = { R.xml.chs_main_abc, R.xml.cht_main_abc, R.xml.jpn_main_abc, R.xml.kor_main_abc };
		for (int id : latin)
			assertTrue(new CallaKeyboard(context, id).getShiftKeyIndex() > 0);
	}

	@Test
	public void outputConversionAppliesWhenItsBitIsSet() throws Exception {
		// Saved before the host starts, so the conversion is in effect from the first commit.
		saveSetting("simplified_chinese_convert", "10");
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		for (int i = 0; i < 5; i++)
			stroke(surface, 100, 60 + 20 * i, 130, 60 + 20 * i, 160, 60 + 20 * i);
		idle(600);
		assertEquals("\u96fb", host.text());		// 电 written, 電 committed
	}

	@Test
	public void theKeySoundPlaysOnlyWhenTheRingerIsNormal() throws Exception {
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		final int[] played = { 0 };
		AudioManager audio = new AudioManager(host.ime) {
			@Override
			public void playSoundEffect(int effectType, float volume) {
				played[0]++;
			}
		};
		((ShadowContextImpl) Shadow.extract(host.ime.getBaseContext()))
				.setSystemService(Context.AUDIO_SERVICE, audio);
		writeTen(surface, 160, 150);
		// The first character plays one sound; after the ringer is silenced, a second character
		// plays none, so the count stays 1.
		assertEquals(1, played[0]);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		writeTen(surface, 160, 150);
		assertEquals(1, played[0]);
	}

	@Test
	public void theSettingsKeyOpensTheSettings() throws Exception {
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		tapPanelKey(ButtonCode.codeSetting);
		// The settings key only starts the activity; the test reads the intent Robolectric
		// recorded.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CallaSetting.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void backAndTheScreenTurningOffHideTheWindow() throws Exception {
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		// onKeyDown returns true when the program takes Back to hide its window.
		assertTrue(host.ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle(100);
		assertFalse(host.ime.isInputViewShown());
		// A new host shows the window again before the screen-off broadcast.
		host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		assertTrue(host.ime.isInputViewShown());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(100);
		assertFalse(host.ime.isInputViewShown());
	}

	@Test
	public void assetsThatCannotBeUnpackedShowTheFatalError() throws Exception {
		File settings = ImeHost.breakResources();
		try {
			// Creating the service is enough: its startup finds the broken resources and starts
			// AlertFatalError.
			Robolectric.buildService(CallaIME.class).create();
			idle(0);
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(AlertFatalError.class.getName(),
					started.getComponent().getClassName());
			Activity alert = Robolectric
					.buildActivity(AlertFatalError.class, started).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(alert.getString(R.string.create_resource_failed),
					shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle(0);
			assertTrue(alert.isFinishing());
		} finally {
			// Runs even when an assertion fails, so the folder is removed and unpacking is tried
			// again.
			ImeHost.mendResources(settings);
		}
	}

	@Test
	public void aTapOnTheWritingSurfaceAfterACharacterIsNotWriting() throws Exception {
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		writeTen(surface, 160, 150);
		// A tap, DOWN and UP at one point, right after a character must not be taken as a stroke.
		tap(surface, 100, 100);
		idle(600);
		assertEquals("十", host.text());
	}

	@Test
	public void theLinePredictionStopsRetryingWhileItsAnchorStaysHidden() throws Exception {
		startFullScreen(InputType.TYPE_CLASS_TEXT);
		// An anchor view never attached to any window, so it never counts as shown.
		CallaData.ImeDataInfo.popupAnchor = new View(RuntimeEnvironment.getApplication());
		PredictionPopup popup =
				new PredictionPopup(host.ime);
		popup.showLinePrediction();
		Handler retry = field(popup, "mHandler");
		idle(900);
		// After 900 ms a retry is still queued; after 2100 ms in all none is, so the retries have
		// stopped.
		assertTrue(retry.hasMessages(1));
		idle(1200);
		assertFalse(retry.hasMessages(1));
	}

	@Test
	public void aTouchedPredictionInTheLandscapeGridPreviewsOverItsCell() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		saveSetting("input_mode", "magic_grid");
		host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		View grid = field(field(host.ime, "mMagicGridPanel"), "mGridView");
		// Strokes near the grid's top-left corner, in the coordinates of the grid's parent.
		writeSixStrokes((View) grid.getParent(), grid.getLeft() + 20, grid.getTop() + 40);
		assertEquals("我", host.text());
		View predictions = field(field(host.ime, "mMagicGridPanel"), "mPredictionView");
		ImeHost.touch(predictions, MotionEvent.ACTION_DOWN, 5, 5);
		Object saved = field(field(field(predictions, "mContentView"), "mPreviewPopup"), "mSavedData");
		// The saved preview position is half a button across and one button up from the touched
		// cell.
		assertEquals(CallaViewInfo.buttonSize / 2, (int) field(saved, "x"));
		assertEquals(-CallaViewInfo.buttonSize, (int) field(saved, "y"));
	}
}

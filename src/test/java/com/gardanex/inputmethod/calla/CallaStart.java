/*
 * Drives the program from a script file under Robolectric and saves screenshots of what it shows.
 * start either brings up the input method through ImeHost or opens settings activities. run then
 * executes one action per line. After each action it lets the main looper run, redraws the
 * windows, prints the editor text or the changed settings, and opens or closes activities as they
 * start or finish. host and screens stand for the two modes: with host null, everything goes to
 * the activity stack.
 */
package com.gardanex.inputmethod.calla;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;

import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.data.CallaData.ImeDataInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts Calla the way its users do, with Robolectric as the host (see README.md):
 * mvn -q test -Dtest=CallaStart -Dactions=FILE [-DinputType=text] [-Dqualifiers=land]
 * [-D<setting>=<value>] [-Dout=DIR], or mvn -q test -Dtest=CallaStart -Dsettings=SCREEN
 * [-Dactions=FILE].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallaStart {

	private final File out = new File(System.getProperty("out", "target/start"));
	/** The input method, or else the settings screens shown, the topmost first. */
	private ImeHost host;
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	/**
	 * Last seen value of every setting, so changedSettings reports only differences.
	 */
	private final Map<String, String> stored = new HashMap<>();

	@Test
	public void start() throws Exception {
		out.mkdirs();
		// animations off, as a device's developer options set them: only the program's own
		// handlers make time pass between two actions
		ValueAnimator.setDurationScale(0);
		if (System.getProperty("qualifiers") != null)
			RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		// Granted before anything starts, so the program finds the permission and the device id
		// from its first read.
		ImeHost.giveDeviceId();
		List<String> actions = System.getProperty("actions") == null ? Collections.emptyList()
				: Files.readAllLines(Paths.get(System.getProperty("actions")));
		String name = System.getProperty("settings");
		if (name != null) {
			// CallaSetting is always opened first, so a named screen sits on top of it and Back
			// returns to CallaSetting.
			open(new Intent(RuntimeEnvironment.getApplication(), CallaSetting.class));
			if (!name.equals("CallaSetting"))
				open(new Intent().setClassName(RuntimeEnvironment.getApplication(),
						"com.gardanex.inputmethod.calla.settings." + name));
			ImeHost.idle(300);
			// Fills stored with the current values, so the first action's report lists only what
			// that action changed.
			changedSettings();
		} else {
			startInputMethod();
			name = "input";
		}
		run(actions);
		ImeHost.idle(300);
		// Named after the topmost activity's class, or after the settings name or "input" when no
		// activity is open.
		shot(screens.isEmpty() ? name : screens.peek().get().getClass().getSimpleName());
	}

	private void startInputMethod() throws Exception {
		// settings given on the command line, as if chosen on the settings screens before
		for (String name : CallaData.databaseContents) {
			// Each setting name doubles as a system property name, so -Dinput_mode=magic_grid
			// saves that value before the service is created.
			if (System.getProperty(name) != null)
				ImeHost.saveSetting(name, System.getProperty(name));
		}
		host = new ImeHost(inputType(System.getProperty("inputType", "text")));
	}

	private void run(List<String> actions) throws Exception {
		for (String line : actions) {
			// A blank line splits into one empty word, which is skipped like a comment.
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#"))
				continue;
			System.out.println("> " + line.trim());
			if (w[0].equals("stroke")) {
				// Example: stroke 10,20 30,40 gives xy {10,20,30,40}, two points.
				int[] xy = new int[(w.length - 1) * 2];
				for (int i = 1; i < w.length; i++) {
					String[] p = w[i].split(",");
					xy[2 * i - 2] = Integer.parseInt(p[0]);
					xy[2 * i - 1] = Integer.parseInt(p[1]);
				}
				stroke(host, xy);
			} else if (w[0].equals("tap")) {
				tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			} else if (w[0].equals("type")) {
				// The text after "type " goes through the input connection of the focused view in
				// the topmost window.
				topmostWindow().findFocus().onCreateInputConnection(new EditorInfo())
						.commitText(line.trim().substring(5), 1);
			} else if (w[0].equals("wait")) {
				ImeHost.idle(Long.parseLong(w[1]));
			} else if (w[0].equals("back")) {
				back();
			} else if (w[0].equals("screen")) {
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(
						w[1].equals("off") ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
			} else if (w[0].equals("shot")) {
				shot(w[1]);
			} else {
				throw new IllegalArgumentException("unknown action: " + line);
			}
			// After every action: run pending messages, draw the windows so views lay out, then
			// look at what the action started.
			ImeHost.idle(0);
			ImeHost.display();
			if (host != null)
				System.out.println("  text: " + host.text());
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// In input-method mode a started activity is only reported, not opened.
			if (started != null) {
				System.out.println("  started: " + started.getComponent().getClassName());
				if (host == null)
					open(started);
			}
			// Only the topmost activity is checked, once per action.
			if (!screens.isEmpty() && screens.peek().get().isFinishing())
				close();
			if (host == null)
				for (String setting : changedSettings())
					System.out.println("  " + setting);
		}
	}

	/** Shows the screen the intent starts over the one shown, as Android does. */
	private void open(Intent intent) throws Exception {
		ActivityController<? extends Activity> below = screens.peek();
		if (below != null)
			below.pause();
		// The intent must name a component; the class is loaded by name so any activity of the
		// program can be opened.
		Class<? extends Activity> screen =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		screens.push(Robolectric.buildActivity(screen, intent).setup());
		if (below != null) {
			below.stop();
			// Hidden so that windows() no longer counts it as shown and shots show only the
			// topmost screen.
			below.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
		}
	}

	/** Closes the finishing screen; the one below it is shown again. */
	private void close() {
		ActivityController<? extends Activity> closing = screens.pop();
		System.out.println("  finished: " + closing.get().getClass().getName());
		closing.pause();
		ActivityController<? extends Activity> below = screens.peek();
		if (below != null) {
			below.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
			// The activity below goes through restart and then resume, the order Android uses when
			// a stopped activity returns.
			below.restart().resume();
		}
		// The closing activity is stopped and destroyed only after the one below has resumed.
		closing.stop().destroy();
	}

	/** The settings whose stored value changed since the last call, as name=value. */
	private List<String> changedSettings() {
		List<String> changed = new ArrayList<>();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.gardanex.inputmethod.calla/calla.db"),
				new String[] { "name", "value" }, null, null, null)) {
			while (c.moveToNext()) {
				// Map.put returns the previous value, null the first time, so a setting counts as
				// changed when first seen unless its value is null too.
				if (!Objects.equals(c.getString(1), stored.put(c.getString(0), c.getString(1))))
					changed.add(c.getString(0) + "=" + c.getString(1));
			}
		}
		return changed;
	}

	/**
	 * Points of the writing surface: the writing popup over the screen in the full-screen panel,
	 * the grid in the magic grid.
	 */
	private static void stroke(ImeHost host, int[] xy) throws Exception {
		// Grid coordinates are moved into the coordinates of the grid's parent, which receives the
		// touches, by adding the grid's offset within it.
		if (ImeDataInfo.currentViewMode == ImeDataInfo.ViewMode.MAGIC_GRID) {
			View grid = ImeHost.field(ImeHost.field(host.ime, "mMagicGridPanel"), "mGridView");
			for (int i = 0; i < xy.length; i += 2) {
				xy[i] += grid.getLeft();
				xy[i + 1] += grid.getTop();
			}
			ImeHost.stroke((View) grid.getParent(), xy);
		} else {
			ImeHost.stroke(host.writingPopup().getContentView().getRootView(), xy);
		}
	}

	/**
	 * The windows shown, bottom to top: the input method's and its popups, which lie above the
	 * editor's window on a device and which the system hides with the input view, or the
	 * settings screen and its dialogs.
	 */
	private List<View> windows() {
		List<View> shown = new ArrayList<>();
		// While the input view is hidden, no window counts, so shots and taps find nothing.
		if (host != null && !host.ime.isInputViewShown())
			return shown;
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.isShown() && root.getWidth() > 0 && root.getHeight() > 0
					&& (host == null || root != host.editor.getRootView()))
				shown.add(root);
		}
		return shown;
	}

	private View topmostWindow() {
		List<View> shown = windows();
		// Throws IndexOutOfBoundsException when no window is shown.
		return shown.get(shown.size() - 1);
	}

	/**
	 * A tap at (x, y) of the input view, or of the screen, goes to the topmost window there, as
	 * on a device.
	 */
	private void tap(int x, int y) {
		int[] at = new int[2];
		if (host != null) {
			// Moves input-view coordinates to screen coordinates by the input window's position;
			// in settings mode x and y are already screen coordinates.
			host.ime.getWindow().getWindow().getDecorView().getLocationOnScreen(at);
			x += at[0];
			y += at[1];
		}
		List<View> shown = windows();
		// Searches from the top, so a popup over the input view takes the tap first; a tap outside
		// every window is dropped.
		for (int i = shown.size() - 1; i >= 0; i--) {
			View root = shown.get(i);
			root.getLocationOnScreen(at);
			if (x >= at[0] && y >= at[1] && x < at[0] + root.getWidth() && y < at[1] + root.getHeight()) {
				ImeHost.tap(root, x - at[0], y - at[1]);
				return;
			}
		}
	}

	/**
	 * The Back key, as Android delivers it: to the input method while its window is shown, else
	 * to the topmost window (a dialog, or the screen).
	 */
	private void back() {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP);
		if (host != null) {
			// The service is a KeyEvent.Callback, so its onKeyDown and onKeyUp decide what Back
			// does.
			down.dispatch(host.ime, null, null);
			up.dispatch(host.ime, null, null);
		} else {
			View window = topmostWindow();
			window.dispatchKeyEvent(down);
			window.dispatchKeyEvent(up);
		}
	}

	private static int inputType(String name) {
		switch (name) {
		case "text":
			return InputType.TYPE_CLASS_TEXT;
		case "multiline":
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		case "capitals":
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
		case "email":
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		case "number":
			return InputType.TYPE_CLASS_NUMBER;
		case "phone":
			return InputType.TYPE_CLASS_PHONE;
		default:
			// Any other name must be the raw InputType number; otherwise parseInt throws.
			return Integer.parseInt(name);
		}
	}

	/** Saves every window shown: the bottom one as NAME.png, those above it as NAME-2.png, .... */
	private void shot(String name) throws Exception {
		List<View> shown = windows();
		for (int i = 0; i < shown.size(); i++) {
			View view = shown.get(i);
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			// Example: with three windows, shot menu writes menu.png, menu-2.png and menu-3.png.
			File file = new File(out, i == 0 ? name + ".png" : name + "-" + (i + 1) + ".png");
			try (FileOutputStream stream = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			System.out.println("saved " + file.getAbsolutePath());
		}
	}
}

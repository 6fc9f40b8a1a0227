/*
 * Gives the test code what the system gives an input method on a device. The constructor must run
 * before anything touches ime. It creates the CallaIME service, marks its window context as
 * attached and hands it a window token. It then builds an activity holding an EditText, binds and
 * starts input on that editor's connection, and shows the window. The static helpers send touches,
 * draw windows and run the main looper, each touch followed by a looper run and a redraw so that
 * handlers and layout keep pace with the input.
 */
package com.gardanex.inputmethod.calla;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.window.WindowContextController;
import android.window.WindowProviderService;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import com.gardanex.inputmethod.calla.data.CallaData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of running the input method, which Android does on a device: the service is
 * created, given a window token, bound to an editor and shown. Everything else runs through the
 * program's own classes.
 */
public class ImeHost {
	public final CallaIME ime;
	public final EditText editor;
	public final InputMethod im;

	public ImeHost(int inputType) throws Exception {
		ime = Robolectric.buildService(CallaIME.class).create().get();
		Field f = WindowProviderService.class.getDeclaredField("mController");
		f.setAccessible(true);
		((WindowContextController) f.get(ime)).mAttachedToDisplayArea = 1;
		im = (InputMethod) ime.onCreateInputMethodInterface();
		// A new Binder serves as the window token the system would pass.
		im.attachToken(new Binder());
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = controller.get();
		editor = new EditText(activity);
		editor.setInputType(inputType);
		activity.setContentView(editor);
		editor.requestFocus();
		// The activity gets window focus before the connection is made, as on a device.
		controller.windowFocusChanged(true);
		EditorInfo info = new EditorInfo();
		InputConnection ic = editor.onCreateInputConnection(info);
		im.bindInput(new InputBinding(ic, null, 0, 0));
		im.startInput(ic, info);
		idle(0);
		// showWindow is posted rather than called, so it runs on the main looper's turn; idle(300)
		// then lets it and the work it schedules run.
		new android.os.Handler(Looper.getMainLooper()).post(() -> ime.showWindow(true));
		idle(300);
		display();
	}

	/** Runs what is due on the main thread, after moving the clock on by ms. */
	public static void idle(long ms) {
		// With ms 0 the clock stays put and only tasks already due run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public String text() {
		return editor.getText().toString();
	}

	/** A tap at (x, y) of the view, in its own coordinates. */
	public static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The clock moves only in idle, and touch idles for 0, so all touches of a tap or stroke
		// carry the same time.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		idle(0);
		display();
	}

	/** Draws every window that is shown, as the display does between two touches. */
	public static void display() {
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.isShown() && root.getWidth() > 0 && root.getHeight() > 0)
				root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		idle(0);
	}

	/** One stroke through the points (x,y pairs), as a finger draws it. */
	public static void stroke(View view, int... xy) {
		// Needs at least one point: every middle point becomes a MOVE, and UP repeats the last
		// point.
		touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	/** A private field of the program's own classes, as a debugger shows it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		Class<?> c = owner.getClass();
		// Walks up the class chain, so fields declared in a superclass are found;
		// NoSuchFieldException comes out when no class has the field.
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}

	/** The writing popup of the full-screen panel: all touches of that mode land on it. */
	public PopupWindow writingPopup() throws Exception {
		return field(field(ime, "mFullScreenPanel"), "mPopupWindow");
	}

	/** Taps the key with this code on the keyboard view. */
	public static void tapKey(KeyboardView view, int code) {
		tapKey(view, 0, view, code);
	}

	/** Taps the key with this code of the keyboard view, where target shows it top pixels down. */
	public static void tapKey(View target, int top, KeyboardView view, int code) {
		for (Keyboard.Key key : view.getKeyboard().getKeys()) {
			if (key.codes[0] == code) {
				// Example: a key at x 40 and width 30, in a view with no padding, is tapped at x
				// 55; top moves y down when the keyboard sits that far down inside target.
				tap(target, view.getPaddingLeft() + key.x + key.width / 2,
						top + view.getPaddingTop() + key.y + key.height / 2);
				return;
			}
		}
		throw new AssertionError("no key " + code);
	}

	/** Saves a setting the way the settings screens do, before the input method starts. */
	public static void saveSetting(String name, String value) throws Exception {
		// Unpacks resources and loads the current settings first, so updateDatabase writes them
		// all back with only this one changed.
		CallaData.loadResourcesOk = CallaData.createResources(RuntimeEnvironment.getApplication());
		CallaData.loadSettings(RuntimeEnvironment.getApplication());
		CallaData.settingsValues.put(name, value);
		CallaData.updateDatabase();
	}

	/** The device's id, as a phone has its IMEI, readable with the permission the manifest asks for. */
	public static void giveDeviceId() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setDeviceId("356938035643809");
	}

	/** Makes unpacking fail: a folder stands where settings.xml is unpacked. */
	public static File breakResources() {
		File settings = new File("/data/data/com.gardanex.inputmethod.calla/settings.xml");
		// The file goes first, since mkdirs makes nothing where a file already stands.
		settings.delete();
		settings.mkdirs();
		CallaData.loadResourcesOk = false;
		return settings;
	}

	public static void mendResources(File settings) {
		settings.delete();
		// Deletes the folder, which works only while it is empty, then unpacks again and records
		// whether that succeeded.
		CallaData.loadResourcesOk = CallaData.createResources(RuntimeEnvironment.getApplication());
	}
}

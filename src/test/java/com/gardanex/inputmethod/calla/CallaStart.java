package com.gardanex.inputmethod.calla;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.data.CallaData.ImeDataInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts Calla the way its users do, with Robolectric as the host (see README.md):
 * mvn -q test -Dtest=CallaStart -Dactions=FILE [-DinputType=text] [-Dqualifiers=land]
 * [-D<setting>=<value>] [-Dout=DIR], or mvn -q test -Dtest=CallaStart -Dsettings=SCREEN.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallaStart {

	private final File out = new File(System.getProperty("out", "target/start"));

	@Test
	public void start() throws Exception {
		out.mkdirs();
		if (System.getProperty("qualifiers") != null)
			RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		if (System.getProperty("settings") != null)
			showSettings(System.getProperty("settings"));
		else
			runInputMethod(Files.readAllLines(Paths.get(System.getProperty("actions"))));
	}

	/** CallaSetting, then the screen named (CallaSetting or a class of settings/), saved as PNG. */
	private void showSettings(String name) throws Exception {
		Activity screen = Robolectric.buildActivity(CallaSetting.class).setup().get();
		if (!name.equals("CallaSetting")) {
			Class<? extends Activity> c = Class.forName("com.gardanex.inputmethod.calla.settings." + name)
					.asSubclass(Activity.class);
			screen = Robolectric.buildActivity(c).setup().get();
		}
		ImeHost.idle(300);
		save(screen.getWindow().getDecorView(), name + ".png");
	}

	private void runInputMethod(List<String> actions) throws Exception {
		// settings given on the command line, as if chosen on the settings screens before
		for (String name : CallaData.databaseContents) {
			if (System.getProperty(name) != null)
				ImeHost.saveSetting(name, System.getProperty(name));
		}

		ImeHost host = new ImeHost(inputType(System.getProperty("inputType", "text")));
		for (String line : actions) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#"))
				continue;
			if (w[0].equals("stroke")) {
				int[] xy = new int[(w.length - 1) * 2];
				for (int i = 1; i < w.length; i++) {
					String[] p = w[i].split(",");
					xy[2 * i - 2] = Integer.parseInt(p[0]);
					xy[2 * i - 1] = Integer.parseInt(p[1]);
				}
				stroke(host, xy);
			} else if (w[0].equals("tap")) {
				tap(host, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			} else if (w[0].equals("wait")) {
				ImeHost.idle(Long.parseLong(w[1]));
			} else {
				throw new IllegalArgumentException("unknown action: " + line);
			}
			System.out.println("> " + line.trim() + "\n  text: " + host.text());
		}
		ImeHost.idle(300);
		save(host.ime.getWindow().getWindow().getDecorView(), "input.png");
		if (ImeDataInfo.currentViewMode == ImeDataInfo.ViewMode.FULL_SCREEN)
			save(host.writingPopup().getContentView().getRootView(), "writing.png");
	}

	/**
	 * Points of the writing surface: the writing popup over the screen in the full-screen panel,
	 * the grid in the magic grid.
	 */
	private static void stroke(ImeHost host, int[] xy) throws Exception {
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

	/** A tap at (x, y) of the input view goes to the topmost window there, as on a device. */
	private static void tap(ImeHost host, int x, int y) {
		int[] at = new int[2];
		host.ime.getWindow().getWindow().getDecorView().getLocationOnScreen(at);
		x += at[0];
		y += at[1];
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View root = windows.get(i);
			root.getLocationOnScreen(at);
			if (root.isShown() && x >= at[0] && y >= at[1]
					&& x < at[0] + root.getWidth() && y < at[1] + root.getHeight()) {
				ImeHost.touch(root, MotionEvent.ACTION_DOWN, x - at[0], y - at[1]);
				ImeHost.touch(root, MotionEvent.ACTION_UP, x - at[0], y - at[1]);
				return;
			}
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
			return Integer.parseInt(name);
		}
	}

	private void save(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(out, name);
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("saved " + file.getAbsolutePath());
	}
}

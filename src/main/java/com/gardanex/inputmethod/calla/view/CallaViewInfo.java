/*
 * Keeps screen metrics in static fields that every view reads directly. setMetrics derives
 * orientation, minSize and buttonSize from the width and height. It runs first on the system
 * display in the static initialiser, then again on a context's metrics whenever getWindowInfo is
 * called. drawSample builds preview bitmaps for the pen settings from the values saved in
 * CallaData.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.gardanex.inputmethod.calla.HWColorPaint;
import com.gardanex.inputmethod.calla.data.CallaData;

/**
 * Screen metrics shared by the views. They are read from the system display when the class loads,
 * so the static finals of other views can use them before any getWindowInfo call.
 */
public class CallaViewInfo {
	// screen size in pixels
	public static int width;
	public static int height;
	// 0 in portrait, 1 in landscape
	public static int orientation;
	// side of a key or candidate cell: an eighth of the shorter screen side
	public static int buttonSize;
	// the shorter screen side; 240 is a QVGA screen
	public static int minSize;

	static {
		setMetrics(Resources.getSystem().getDisplayMetrics());
	}

	public static void getWindowInfo(Context context) {
		setMetrics(context.getResources().getDisplayMetrics());
	}

	private static void setMetrics(DisplayMetrics dm) {
		width = dm.widthPixels;
		height = dm.heightPixels;
		orientation = (width > height) ? 1 : 0;
		minSize = Math.min(width, height);
		// Example: a 480x800 screen has minSize 480 and buttonSize 60; a square screen counts as
		// portrait.
		buttonSize = minSize >> 3;
	}

	/**
	 * A line drawn with the saved pen, half the screen wide and one button high. Type 1 draws it
	 * in the colour at order, type -1 with the width at order.
	 */
	public static Drawable drawSample(Context context, int type, int order) {
		int style = getSavedInt(5), lineWidth = getSavedInt(6);
		int color = getSavedInt(7), rate = getSavedInt(8);
		// Any type other than 1, not only -1, replaces the width.
		if (type == 1) {
			color = order;
		} else {
			lineWidth = order;
		}
		// m is half the button height, so the line is inset by m at both ends and sits on the
		// middle row; with width 480 and buttonSize 60 it runs from (30,30) to (210,30) on a
		// 240x60 bitmap.
		final int w = width >> 1, h = buttonSize, m = h >> 1;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		HWColorPaint paint = new HWColorPaint();
		paint.init(style, lineWidth, color, rate);
		paint.prepare();
		paint.drawLine(m, m, w - m, m, new Canvas(bitmap));
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	// A missing or unparsable setting gives 0, as in StrokeView.initPen.
	private static int getSavedInt(int index) {
		try {
			return CallaData.settingsValues.getAsInteger(CallaData.databaseContents[index]);
		} catch (Exception e) {
			return 0;
		}
	}
}

/*
 * Holds the drawing state that the stroke views share. reSize allocates an ARGB bitmap and a
 * canvas onto it, clear erases the bitmap to transparent, and initPen passes pen settings to an
 * HWColorPaint. Until reSize gets two positive sides, mBitmap and mCanvas stay null, so code that
 * draws on them must handle null, as clear does.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.gardanex.inputmethod.calla.HWColorPaint;

/**
 * A view that keeps its strokes in a bitmap of its own size, drawn with the colour pen.
 */
public class BaseStrokeView extends View {
	protected int mWidth = 0;
	protected int mHeight = 0;
	protected Bitmap mBitmap = null;
	protected Canvas mCanvas = null;
	protected Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	protected HWColorPaint mColorPaint;

	public BaseStrokeView(Context context) {
		super(context);
		mColorPaint = new HWColorPaint();
	}

	/**
	 * MATCH_PARENT stands for the screen size. The bitmap is made only when both sides are
	 * positive.
	 */
	public void reSize(int w, int h) {
		mWidth = (w == LayoutParams.MATCH_PARENT) ? CallaViewInfo.width : w;
		mHeight = (h == LayoutParams.MATCH_PARENT) ? CallaViewInfo.height : h;
		// A zero or negative side keeps the previous bitmap and canvas, if there are any.
		if (mWidth > 0 && mHeight > 0) {
			mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
		}
	}

	public void clear() {
		if (mBitmap != null) {
			mBitmap.eraseColor(Color.TRANSPARENT);
		}
		invalidate();
	}

	public void initPen(int style, int width, int color, int rate) {
		mColorPaint.init(style, width, color, rate);
	}
}

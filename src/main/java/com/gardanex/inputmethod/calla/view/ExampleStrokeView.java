/*
 * Paints a prestored sample stroke, offset into a fixed-size view, over a white rounded
 * background. The constructor sizes the base view's drawing surface, and drawStrokeSample replays
 * the stored points onto mCanvas through mColorPaint, then requests a redraw. onDraw copies
 * mBitmap over the background.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.data.StrokeData;

/**
 * example stroke view
 */

public class ExampleStrokeView extends BaseStrokeView {

	private RectF mRoundRect;
	private int mRoundRadius;
	private Paint mRectPaint;

	public ExampleStrokeView(Context context, int width, int height) {
		super(context);
		// A negative size leaves mRoundRect and mRectPaint null, so onDraw fills plain white
		// instead.
		if (width < 0 || height < 0)
			return;
		reSize(width, height);
		mRoundRect = new RectF(0, 0, width, height);
		// The corner radius is one sixteenth of the longer side, at least 5: 200 by 120 gives 12.
		mRoundRadius = Math.max(Math.max(width, height) >> 4, 5);
		mRectPaint = new Paint();
		mRectPaint.setAntiAlias(true);
		mRectPaint.setColor(Color.WHITE);
	}

	public void drawStrokeSample() {
		clear();
		short[] sampleStroke = StrokeData
				.getPrestoredStroke(StrokeData.StrokeType.DRATON);
		if (sampleStroke == null)
			return;
		int[] diff = CallaData.calculateStrokeDiff(sampleStroke,
				mWidth, mHeight);
		// Points are x,y pairs: an x of -1 ends a stroke, a point after it only starts a new line,
		// and a -1,-1 pair ends the data and triggers the redraw.
		for (int i = 0; i < sampleStroke.length; i += 2) {
			if (sampleStroke[i] == -1 && sampleStroke[i + 1] == -1) {
				invalidate();
				return;
			} else if (sampleStroke[i] != -1) {
				if (i == 0 || sampleStroke[i - 2] == -1) {
					mColorPaint.prepare();
				} else
					mColorPaint.drawLine(sampleStroke[i - 2] + diff[0],
							sampleStroke[i - 1] + diff[1], sampleStroke[i]
									+ diff[0], sampleStroke[i + 1] + diff[1],
							mCanvas);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas != null && mBitmap != null) {
			if (mRoundRect != null && mRectPaint != null) {
				canvas.drawRoundRect(mRoundRect, mRoundRadius, mRoundRadius,
						mRectPaint);
			} else {
				canvas.drawColor(Color.WHITE);
			}
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		}
	}
}

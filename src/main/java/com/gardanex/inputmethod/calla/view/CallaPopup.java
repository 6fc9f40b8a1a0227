/*
 * Shows a floating preview bubble for a key or candidate, holding either a drawable or a line of
 * text, sized and kept inside the screen width read from CallaViewInfo. The bubble is attached to
 * ImeDataInfo.popupAnchor, and its vertical position depends on the anchor type, the view mode and
 * the orientation. showPreview returns early when it is called again with the same content and
 * position. dismiss clears the saved content so the next call draws again. A handler message hides
 * the bubble two seconds after the last show.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardanex.inputmethod.calla.R;
import com.gardanex.inputmethod.calla.data.CallaData.ImeDataInfo;

public class CallaPopup {
	private static final String TAG = "com.gardanex.inputmethod.calla.view.CallaPopup";

	/**
	 * Background states: long-pressable when the preview is enabled, otherwise no state.
	 */
	private static final int[] LONG_PRESSABLE_STATE = { android.R.attr.state_long_pressable };
	private static final int[] EMPTY_STATE = new int[] {};

	private static final int KEYBOARD_TEXT_SIZE = 30;
	/**
	 * Minimum bubble width and height is two buttons; the normal text size is 20 px less than
	 * that.
	 */
	private static final int PREVIEW_SIZE = CallaViewInfo.buttonSize * 2;
	private static final int TEXT_SIZE = PREVIEW_SIZE - 20;

	private PopupWindow mPreviewWindow = null;
	private TextView mPreviewTextView = null;
	private Context mContext = null;

	private Paint mMeasurePaint;

	/**
	 * Receives the delayed what-0 message that showPreview posts; dismiss removes it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismiss();
		}
	};

	/**
	 * Content and position of the last shown preview, compared on each call to skip redundant
	 * updates.
	 */
	private class PopupData {
		public Drawable drawable;
		public String text;
		public int x;
		public int y;
	}

	private PopupData mSavedData;

	public CallaPopup(Context context) {
		mContext = context;

		mPreviewWindow = new PopupWindow(context);

		mPreviewTextView = new TextView(context);

		mPreviewTextView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, PREVIEW_SIZE));
		
		mPreviewTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE);

		mMeasurePaint = new Paint();
		mMeasurePaint.setTextSize(TEXT_SIZE);

		mPreviewTextView.setTextColor(Color.BLACK);

		mPreviewTextView.setMinWidth(PREVIEW_SIZE >> 1);

		mPreviewTextView.setGravity(Gravity.CENTER);

		mPreviewTextView.setBackgroundResource(R.drawable.keyboard_key_feedback);
		mPreviewTextView.getBackground().setAlpha(240);

		mPreviewWindow.setContentView(mPreviewTextView);
		// The window draws no background of its own; the look comes from the text view's feedback
		// drawable.
		mPreviewWindow.setBackgroundDrawable(null);

		mSavedData = new PopupData();
	}

	public void showPreview(Drawable drawable, String text, int x, int y,
			boolean isKeyMode, boolean enabled) {
		if (mContext == null) {
			return;
		}

		// Called before CallaViewInfo's width, height and orientation are read below.
		CallaViewInfo.getWindowInfo(mContext);

		// The new values are saved before the anchor check below. If the anchor is hidden, an
		// identical later call is therefore ignored until dismiss clears text and drawable.
		if ((mSavedData.drawable == null ? drawable != null
				: !mSavedData.drawable.equals(drawable))
				|| mSavedData.x != x
				|| mSavedData.y != y
				|| (mSavedData.text == null ? text != null : !mSavedData.text
						.equals(text))) {
			mSavedData.drawable = drawable;
			mSavedData.text = text;
			mSavedData.x = x;
			mSavedData.y = y;
		} else {
			return;
		}

		View parent = ImeDataInfo.popupAnchor;

		if (parent == null || !parent.isShown()) {
			return;
		}

		int previewWidth = -1;
		int previewHeight = -1;

		// A drawable takes precedence over text and is placed under the empty text area. Its
		// bounds must be set for setCompoundDrawables. The size is the intrinsic size plus one
		// button.
		if (drawable != null) {
			int intrinsicWidth = drawable.getIntrinsicWidth();
			int intrinsicHeight = drawable.getIntrinsicHeight();

			previewWidth = intrinsicWidth + CallaViewInfo.buttonSize;
			previewHeight = intrinsicHeight + CallaViewInfo.buttonSize;

			drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
			mPreviewTextView.setCompoundDrawables(null, null, null, drawable);
			mPreviewTextView.setText(null);

			mPreviewTextView.setPadding(10, 0, 10, 20);
		} else if (text != null) {
			
			// Multi-character labels in key mode use the smaller bold 30 px size. The measuring
			// paint follows every text-size change so measurements match what is drawn.
			if (isKeyMode == true && text.length() != 1) {
				mPreviewTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KEYBOARD_TEXT_SIZE);
				mMeasurePaint.setTextSize(KEYBOARD_TEXT_SIZE);
				mPreviewTextView.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				mPreviewTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE);
				mPreviewTextView.setTypeface(Typeface.DEFAULT);
				mMeasurePaint.setTextSize(TEXT_SIZE);
			}

			mPreviewTextView.setPadding(15, 10, 10, 15);
			mPreviewTextView.setCompoundDrawables(null, null, null, null);	

			// Overlong text keeps as many characters as fit at the sample character's width, then
			// gets "...". Example: width 480 and a 60 px sample give 440/60 = 7 characters.
			if (mMeasurePaint.measureText(text) > CallaViewInfo.width - 40)
			{
				text = text.substring(0, (CallaViewInfo.width - 40)
						/ (int) mMeasurePaint.measureText("汉")) + "...";
			}
			mPreviewTextView.setText(text);

			// Content width is the measured text plus 10, capped at the screen width minus 20.
			previewWidth = (int) mMeasurePaint.measureText(text) + 10;
			if (previewWidth > CallaViewInfo.width - 20) {
				previewWidth = CallaViewInfo.width - 20;
			}
		} else {
			return;
		}

		mPreviewTextView.getBackground().setState(
				enabled ? LONG_PRESSABLE_STATE : EMPTY_STATE);

		mPreviewTextView.measure(
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));

		// Example: buttonSize 40 makes PREVIEW_SIZE 80. A 50 px text widens to 80, then text
		// padding 15+10 gives 105.
		previewWidth = Math.max(previewWidth, PREVIEW_SIZE);

		previewWidth = previewWidth + mPreviewTextView.getPaddingLeft()
				+ mPreviewTextView.getPaddingRight();
		ViewGroup.LayoutParams params = mPreviewTextView.getLayoutParams();
		if (params != null) {
			params.width = previewWidth;
		}

		// For text, previewHeight is still -1 here, so PREVIEW_SIZE plus the vertical padding
		// decides the height.
		previewHeight = Math.max(PREVIEW_SIZE, previewHeight)
				+ mPreviewTextView.getPaddingBottom()
				+ mPreviewTextView.getPaddingTop();

		mPreviewWindow.setWidth(previewWidth);
		mPreviewWindow.setHeight(previewHeight);

		// Centres the bubble on x, then clamps it to [0, width - previewWidth]. Example: x 10 and
		// width 105 give -42, which becomes 0.
		int popupX = x - (previewWidth >> 1);
		if (popupX < 0) {
			popupX = 0;
		}
		if (popupX > CallaViewInfo.width - previewWidth) {
			popupX = CallaViewInfo.width - previewWidth;
		}

		int popupY;

		// For anchors other than PredictionScreen, y is shifted by the screen height minus the
		// parent height and raised one button. Then the view mode adjusts it when orientation is
		// nonzero, or the bubble height raises it when orientation is zero.
		if (!(parent instanceof PredictionScreen)) {
			popupY = y - CallaViewInfo.height + parent.getHeight()
					- CallaViewInfo.buttonSize;
			if (CallaViewInfo.orientation != 0) {
				if (ImeDataInfo.currentViewMode == ImeDataInfo.ViewMode.MAGIC_GRID
						|| ImeDataInfo.currentViewMode == ImeDataInfo.ViewMode.FULL_SCREEN) {
					if (ImeDataInfo.currentViewMode == ImeDataInfo.ViewMode.FULL_SCREEN) {
						popupY = popupY - CallaViewInfo.buttonSize * 2;
					} else {
						popupY = popupY + (CallaViewInfo.buttonSize >> 1);
					}
				} else {
					popupY = y - (CallaViewInfo.buttonSize << 2);
				}
			} else {
				if (ImeDataInfo.currentViewMode == ImeDataInfo.ViewMode.MAGIC_GRID
						|| ImeDataInfo.currentViewMode == ImeDataInfo.ViewMode.FULL_SCREEN) {
					popupY = popupY - previewHeight;
				} else {
					popupY = popupY - previewHeight;
				}
			}

		} else {
			popupY = (y - previewHeight + CallaViewInfo.buttonSize) >> 1;
			// Over a PredictionScreen, the bubble's bottom edge sits at y.
			popupY = y - previewHeight;
		}

		// A visible window is moved and resized in place; otherwise it is shown relative to the
		// anchor.
		if (mPreviewWindow.isShowing()) {
			mPreviewWindow.update(popupX, popupY, previewWidth, previewHeight,
					true);
		} else {
			mPreviewWindow.showAtLocation(parent, Gravity.NO_GRAVITY, popupX,
					popupY);
		}

		// hide the preview automatically two seconds after the last show
		mHandler.removeMessages(0);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 2000);
	}

	/**
	 * x and y stay saved, but clearing text and drawable makes the next showPreview draw even at
	 * the same spot.
	 */
	public void dismiss() {
		mHandler.removeMessages(0);
		mSavedData.drawable = null;
		mSavedData.text = null;

		if (mPreviewWindow != null) {
			mPreviewWindow.dismiss();
		}
	}
}

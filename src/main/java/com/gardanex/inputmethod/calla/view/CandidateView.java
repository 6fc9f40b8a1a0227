/*
 * Draws candidate characters as a grid of cells and commits the one the user taps. A string
 * arriving in an updateCandidate message is split into single characters, and the first one is
 * committed automatically through CallaMsgHandler. While a finger is down, onDraw hit-tests the
 * touch point, highlights the cell and shows a CallaPopup preview. On release, onTouchEvent
 * commits the cell that draw selected. If this view already committed a character, it sends a
 * delete key first so the tap replaces that character.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.gardanex.inputmethod.calla.data.CallaData.ImeDataInfo;
import com.gardanex.inputmethod.calla.data.CallaMsgHandler;

import java.util.ArrayList;
import java.util.List;

public class CandidateView extends View {

	/**
	 * Only the first 10 characters are drawn or selectable; the rest stay in the list.
	 */
	private static final int MAX_CAND = 10;
	private static final int TEXT_GAP = 10;

	private int mWidth = -1;
	private int mHeight = -1;

	private List<String> mStringList = null;
	private Drawable mSelectionHighlight = null;
	private Paint mTextPaint = null;
	private Paint mLinePaint = null;

	private int mTouchX = -1;
	private int mTouchY = -1;
	/**
	 * Set during onDraw from the touch point and read on ACTION_UP, so selection depends on a draw
	 * after the last down or move.
	 */
	private int mSelected = -1;
	/**
	 * True once this view has committed a character, so the next tap replaces it instead of
	 * adding.
	 */
	private boolean mHasCommit = false;

	/**
	 * Screen coordinates of the last touch, used to place the popup.
	 */
	private int mRawTouchX = 0;
	private int mRawTouchY = 0;

	private CallaPopup mPreviewPopup;

	/**
	 * updateCandidate replaces the list and auto-commits its first character. Messages are ignored
	 * while the view isn't shown.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isShown()) {
				return;
			}

			switch (msg.what) {

			case CallaMsgHandler.updateCandidate:
				clear();
				addString((String) msg.obj);

				// A null or empty string leaves nothing to commit.
				if (mStringList == null || mStringList.size() <= 0) {
					break;
				}

				// Sound, commit and prediction-buffer add are sent in this order for the first
				// character.
				CallaMsgHandler.sendMsg(CallaMsgHandler.playSound);
				CallaMsgHandler.sendMsg(CallaMsgHandler.commitWord,
						mStringList.get(0));
				CallaMsgHandler.sendMsg(CallaMsgHandler.addPredictionBuf,
						mStringList.get(0));

				mHasCommit = true;
				break;
			default:
				break;
			}
		}
	};

	public CandidateView(Context context) {
		super(context);
		mPreviewPopup = new CallaPopup(context);
		mWidth = CallaViewInfo.buttonSize;
		mHeight = CallaViewInfo.buttonSize;

		mSelectionHighlight = context.getResources().getDrawable(
				android.R.drawable.list_selector_background);
		// The highlight is fixed in the pressed and focused look.
		mSelectionHighlight.setState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused,
				android.R.attr.state_window_focused,
				android.R.attr.state_pressed });

		mTextPaint = new Paint();
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setAntiAlias(true);
		// Text is 10 px smaller than a cell so the glyph fits inside it.
		mTextPaint.setTextSize(CallaViewInfo.buttonSize - TEXT_GAP);
		mTextPaint.setStrokeWidth(0);

		mLinePaint = new Paint();
		mLinePaint.setColor(Color.DKGRAY);

		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(1);

		mStringList = new ArrayList<String>();
		CallaMsgHandler.addMessageHandler(mHandler);
	}

	/**
	 * onMeasure reports the stored size whatever specs are passed.
	 */
	public void reSize(int width, int height) {
		mWidth = width;
		mHeight = height;

		measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
	}

	/**
	 * Each UTF-16 char becomes its own candidate appended to the list; "ab" adds "a" and "b". A
	 * null string still resets mHasCommit.
	 */
	public void addString(String str) {
		mHasCommit = false;

		if (str == null) {
			return;
		}

		int length = str.length();
		for (int i = 0; i < length; i++) {
			String data = str.substring(i, i + 1);
			mStringList.add(data);
		}

		invalidate();
	}

	public void clear() {
		mStringList.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null) {
			return;
		}
		if ((mStringList != null) && !mStringList.isEmpty()) {
			int x = 0;
			int y = 0;
			mSelected = -1;
			int stringCount = mStringList.size();
			float textDecent = mTextPaint.descent();
			int buttonSize = 0;

			// Cells are one button wide in MAGIC_GRID or orientation 0, otherwise 8 px wider;
			// height is always one button.
			if (ImeDataInfo.currentViewMode == ImeDataInfo.ViewMode.MAGIC_GRID
					|| CallaViewInfo.orientation == 0) {
				buttonSize = CallaViewInfo.buttonSize;
			} else {
				buttonSize = CallaViewInfo.buttonSize + 8;
			}

			for (int i = 0; i < stringCount && i < MAX_CAND; i++) {
				String text = mStringList.get(i);

				// The hit test excludes a cell's left and top edges: x must lie in (x,
				// x+buttonSize].
				if (mTouchX > x && mTouchX <= x + buttonSize
						&& mTouchY > y && mTouchY <= y + CallaViewInfo.buttonSize) {
					canvas.translate(x, y);
					mSelectionHighlight.setBounds(0, 0, buttonSize, CallaViewInfo.buttonSize);
					mSelectionHighlight.draw(canvas);
					canvas.translate(-x, -y);
					mSelected = i;

					// Converts to screen coordinates: raw touch minus the offset inside the cell,
					// then half a cell to reach the centre.
					int popupX = mRawTouchX + (buttonSize >> 1) - (mTouchX - x);
					int popupY = mRawTouchY - (mTouchY - y) + (CallaViewInfo.buttonSize >> 1);

					mPreviewPopup.showPreview(null, text, popupX, popupY, false, false);
				}
				// Centres the text horizontally, with its baseline raised by the descent from the
				// cell's bottom.
				int widthGap = (int) ((buttonSize - mTextPaint.measureText(text)) / 2f);
				int textPointY = y + CallaViewInfo.buttonSize - (int) textDecent;

				canvas.drawText(text, x + widthGap, textPointY, mTextPaint);

				x += buttonSize;

				// Wraps once another cell would not fit. With width 200 and 40 px cells, the fifth
				// cell ends at 200 > 160, giving five per row; rows stop at mHeight.
				if (x > mWidth - buttonSize) {
					x = 0;
					y += CallaViewInfo.buttonSize;
					if (y >= mHeight) {
						break;
					}
				}
			}

			// No cell under the touch point hides the preview.
			if (mSelected == -1) {
				mPreviewPopup.dismiss();
			}
		} else {

			// An empty list draws only the frame: a bottom line in MAGIC_GRID, otherwise a full
			// rectangle.
			if (ImeDataInfo.currentViewMode == ImeDataInfo.ViewMode.MAGIC_GRID) {
				canvas.drawLine(0, mHeight - 1, mWidth, mHeight - 1, mLinePaint);
			} else {
				canvas.drawRect(0, 0, mWidth - 1, mHeight - 1, mLinePaint);
			}
			return;
		}

		if (ImeDataInfo.currentViewMode == ImeDataInfo.ViewMode.MAGIC_GRID) {
			canvas.drawLine(0, mHeight - 1, mWidth, mHeight - 1, mLinePaint);
		} else {
			canvas.drawRect(0, 0, mWidth - 1, mHeight - 1, mLinePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		int x = (int) me.getX();
		int y = (int) me.getY();

		mRawTouchX = (int) me.getRawX();
		mRawTouchY = (int) me.getRawY();

		mTouchX = x;
		mTouchY = y;

		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN:
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// Leaving the view clears mTouchX so no cell matches on the next draw.
			if (y < 0 || y > mHeight || x < 0 || x > mWidth) {
				mTouchX = -1;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			mPreviewPopup.dismiss();
			mTouchX = -1;
			mTouchY = -1;

			if (mSelected > -1) {
				// Guards against the list shrinking since the draw that set mSelected.
				if (mStringList == null || mSelected > mStringList.size() - 1) {
					mSelected = -1;
					invalidate();
					break;
				}

				String text = mStringList.get(mSelected);
				CallaMsgHandler.sendMsg(CallaMsgHandler.playSound);

				// Replacing sends a delete key, posts the commit 100 ms later, and updates rather
				// than adds to the prediction buffer.
				if (mHasCommit) {
					// replace the character committed before
					CallaMsgHandler.sendMsg(CallaMsgHandler.fakeKeyEvent, KeyEvent.KEYCODE_DEL);
					CallaMsgHandler.sendMsgDelay(CallaMsgHandler.commitWord, text, 100);
					CallaMsgHandler.sendMsg(CallaMsgHandler.updatePredictionBuf, text);
				} else {
					CallaMsgHandler.sendMsg(CallaMsgHandler.commitWord, text);
				}

				mHasCommit = true;
				// Moves the committed character to the front so index 0 keeps matching the last
				// commit.
				mStringList.remove(mSelected);
				mStringList.add(0, text);
			}
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mWidth == -1 || mHeight == -1) {
			return;
		}

		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// A hidden window drops the preview and all candidates.
		if (visibility != View.VISIBLE) {
			mPreviewPopup.dismiss();
			clear();
		}
	}
}

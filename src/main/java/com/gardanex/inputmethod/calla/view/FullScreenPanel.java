/*
 * Builds the full-screen handwriting layout: a keyboard and a candidate strip as children, and a
 * StrokeView in a window-sized PopupWindow over them. The popup is shown through mHandler, which
 * retries every 10 ms until the panel has a visible height, then places the popup so its bottom
 * meets the panel's visible bottom. Touches the StrokeView does not consume are shifted by its
 * mFullScreenMinY and passed to the candidate and keyboard views. requestPanel rebuilds the
 * children only when the orientation has changed.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.gardanex.inputmethod.calla.R;
import com.gardanex.inputmethod.calla.data.CallaData;

/**
 * full screen panel
 */
public class FullScreenPanel extends RelativeLayout {

	private Context mContext;
	private PopupWindow mPopupWindow;
	private StrokeView mStrokeView = null;
	private CallaKeyboardView mKeyboardView;
	private CallaKeyboard mCurrentKeyboard;
	private CandidateView mCandView;
	/**
	 * The starting value differs from any real orientation, so the first requestPanel always
	 * builds the layout.
	 */
	private int mOrientation = -888;
	private Rect mVisibleRect = new Rect();
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			getGlobalVisibleRect(mVisibleRect);
			if (!isShown()) {
				// Once the panel is hidden, pending retries are dropped and the retry loop stops.
				mHandler.removeMessages(0);
			} else if (mVisibleRect.height() < 1) {
				// wait until the panel has been laid out
				mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 10);
			} else {
				// y is the visible bottom minus the window height: a bottom of 1200 with height
				// 1200 gives 0.
				mPopupWindow.showAtLocation(FullScreenPanel.this,
						Gravity.NO_GRAVITY, 0, mVisibleRect.bottom
								- CallaViewInfo.height);
			}
		}
	};

	public FullScreenPanel(Context context) {
		super(context);
		mContext = context;
		CallaViewInfo.getWindowInfo(context);

		mKeyboardView = new CallaKeyboardView(context, null);
		
		mCandView = new CandidateView(context);
		
		mStrokeView = new StrokeView(context, 1);

		mPopupWindow = new PopupWindow(context);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		// With clipping off, the popup can be placed partly outside the screen.
		mPopupWindow.setClippingEnabled(false);
		mPopupWindow.setContentView(mStrokeView);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// A dismissal while the panel is shown queues a new show, so the popup returns,
				// for example after showPrediction.
				if (isShown()) {
					mHandler.sendMessage(mHandler.obtainMessage(0));
				}
			}
		});
		mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!mStrokeView.onTouchEvent(event)) {
					// Rejected touches are moved into panel coordinates, then dispatched to the
					// candidate view and the keyboard; the popup reports every touch as handled.
					float x = event.getX(), y = event.getY() - mStrokeView.mFullScreenMinY;
					event.setLocation(x, y);
					mCandView.dispatchTouchEvent(event);
					mKeyboardView.dispatchTouchEvent(event);
				}
				return true;
			}
		});
	}

	public void closing() {
		mKeyboardView.closing();
	}

	public View setPopupAnchor() {
		CallaData.ImeDataInfo.popupAnchor = mKeyboardView;
		return mKeyboardView;
	}

	public void requestPanel() {
		mStrokeView.initPen();
		// With the same orientation only the anchor and keyboard are refreshed, and the children
		// are kept.
		if (mOrientation == CallaViewInfo.orientation) {
			setPopupAnchor();
			updatePunctuation();
			return;
		} else {
			mOrientation = CallaViewInfo.orientation;
		}
		removeAllViews();
		setPopupAnchor();
		updatePunctuation();
		RelativeLayout.LayoutParams params;
		// The keyboard row is two buttons tall and spans the window width.
		int buttonHeight = CallaViewInfo.buttonSize*2;
		params = new RelativeLayout.LayoutParams(CallaViewInfo.width,
				buttonHeight);
		params.addRule(CENTER_HORIZONTAL, TRUE);
		addView(mKeyboardView, params);
		int h = CallaViewInfo.buttonSize, w;
		// In orientation 0 the candidate strip is one button narrower than the window; otherwise
		// it is 80 percent of it, so 1000 px gives 800.
		if (CallaViewInfo.orientation == 0) {
			w = CallaViewInfo.width - CallaViewInfo.buttonSize;
		} else {
			w = (int) (CallaViewInfo.width * 0.8);
			h = CallaViewInfo.buttonSize;
		}
		
		params = new LayoutParams(w, CallaViewInfo.buttonSize);
		params.addRule(ALIGN_PARENT_LEFT);
		params.setMargins(0, 0, 0, 0);
		mCandView.reSize(w, h);
		addView(mCandView, params);
		mStrokeView.reSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mPopupWindow.setHeight(CallaViewInfo.height);
		mPopupWindow.setWidth(CallaViewInfo.width);
	}

	public void closeWordView() {
		mStrokeView.strokeBottomDiff = 0;
	}
	
	public void showPrediction() {
		// The stroke area's bottom margin is one button while predictions are shown; the dismiss
		// below triggers a new show through the listener.
		mStrokeView.strokeBottomDiff = CallaViewInfo.buttonSize;
		mPopupWindow.dismiss();
	}

	public void updateHandwritingView() {
		mHandler.sendMessage(mHandler.obtainMessage(0));
	}

	public void updatePunctuation() {
		if (mStrokeView != null) {
			mStrokeView.reSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		int keyboardxml;
		// The layout follows the orientation, and language ids 0 and 1 select Chinese, 2 Japanese,
		// and any other Korean; each call creates a new keyboard.
		if (CallaViewInfo.orientation == 0) {
			keyboardxml = R.xml.kb_fullscreen_port;
		} else {
			keyboardxml = R.xml.kb_fullscreen_land;
		}
		switch (CallaData.ImeDataInfo.getRecoLanguageId()) {
		case 0:
		case 1:
			mCurrentKeyboard = new CallaKeyboard(mContext, keyboardxml,
					R.id.mode_chinese);
			break;
		case 2:
			mCurrentKeyboard = new CallaKeyboard(mContext, keyboardxml,
					R.id.mode_japanese);
			break;
		default:
			mCurrentKeyboard = new CallaKeyboard(mContext, keyboardxml,
					R.id.mode_korean);
			break;
		}
		mKeyboardView.setKeyboard(mCurrentKeyboard);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			// Becoming visible starts the show-and-retry cycle; leaving view closes the popup.
			mHandler.sendMessage(mHandler.obtainMessage(0));
		} else {
			mPopupWindow.dismiss();
		}
	}
}

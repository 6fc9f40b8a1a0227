/*
 * Shows a one-row popup holding the line prediction content and an optional "next" key, centred
 * horizontally just above the view stored in CallaData.ImeDataInfo.popupAnchor. showLinePrediction
 * closes the popup when there is no anchor, or when the magic grid is in non-portrait orientation.
 * It retries through a Handler while the anchor is not yet on screen. Otherwise it sizes the
 * window from the width that drawContent returns, then either updates the open window or shows a
 * new one.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.gardanex.inputmethod.calla.R;
import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.data.Recognition;

public class PredictionPopup {
	
	private static final String TAG = "com.gardanex.inputmethod.calla.view.PredictionPopup";
	
	private static final int MAX_LINE_PREDICTION = 10;
	private static final int VERTICAL_GAP = 10;
	
	private Context mContext;
	private PopupWindow mPopupWindow = null;
	private ContentView mLinePredictView = null;
	private PanelContainer mPopupLayout = null;
	private CallaKeyboardView mKeyboardNext = null;
	
	private int mTryCnt = 0;
	
	public PredictionPopup(Context context){
		mContext = context;
		mPopupWindow = new PopupWindow(context);
		
		mPopupLayout = new PanelContainer(mContext);
		RelativeLayout.LayoutParams popParam = null;
		
		int lineViewId = 11;
		mLinePredictView = new ContentView(mContext);
		popParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, CallaViewInfo.buttonSize);
		popParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mLinePredictView.setId(lineViewId);
		mPopupLayout.addView(mLinePredictView, popParam);
		
		mKeyboardNext   = new CallaKeyboardView(context, null);
		mKeyboardNext.setKeyboard(new CallaKeyboard(context, R.xml.kb_next));
		mKeyboardNext.setPadding(0, 0, 0, 0);	
		mKeyboardNext.setBackgroundColor(Color.TRANSPARENT);
		
		popParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					CallaViewInfo.buttonSize);
		popParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		popParam.addRule(RelativeLayout.RIGHT_OF, lineViewId);
		mPopupLayout.addView(mKeyboardNext, popParam);

		mPopupWindow.setTouchable(true);
	    mPopupWindow.setOutsideTouchable(true);
	    // Returning false leaves every touch to the popup's normal dispatch.
	    mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
				return false;
	        }
	    });
		
	}
	
	public void closePopup(){
		
		if(mPopupWindow.isShowing()){
			try{
				// Errors from dismiss are swallowed, so closePopup does not throw.
				mPopupWindow.dismiss();
			}catch(Exception e){
				
			}
		}
	}
	
	public boolean isPopupShowing(){
		return (mPopupWindow == null)? false:mPopupWindow.isShowing();
	}

	// retries showing the popup while the anchor is not yet on screen
	private Handler mHandler = new Handler(){
		
		public void handleMessage(Message msg){
			
			// Counts 1 to 10 trigger another attempt. The eleventh message resets the count and
			// stops retrying.
			mTryCnt++;
			if(mTryCnt > 10)
				mTryCnt = 0;
			else
				showLinePrediction();
		}
		
	};
	
	public void showLinePrediction(){

		View popAnchor = CallaData.ImeDataInfo.popupAnchor;
		if((popAnchor == null) || 
		   (CallaData.ImeDataInfo.currentViewMode == CallaData.ImeDataInfo.ViewMode.MAGIC_GRID &&
		    CallaViewInfo.orientation != 0)){
			
			closePopup();
			return ;
		}
		
		if(!popAnchor.isShown()){
			// Each retry calls this method again, which reschedules itself 100 ms later while the
			// anchor is still not shown, at most ten times.
			mHandler.sendEmptyMessageDelayed(1, 100);
			return ;
		}
		// Resetting the count here gives a later unshown anchor a fresh set of retries.
		mTryCnt = 0;
				
		// The returned value is used as a pixel width, and zero or less means there is nothing to
		// show.
		int predictWidth = mLinePredictView.drawContent(MAX_LINE_PREDICTION);
		if(predictWidth <= 0)
			closePopup();
		else{
			mPopupWindow.setContentView(mPopupLayout);
			
			// For example, predictWidth 200 and buttonSize 40 give 205 wide and 48 high, or 248
			// wide when the next key is visible.
			int pwidth = predictWidth + 5;
			int pheight = CallaViewInfo.buttonSize + 8;
			
			// The next key is hidden when the number of predictions drawn equals
			// Recognition.predictionLength.
			if(mLinePredictView.mPredictionNum == Recognition.predictionLength)
				mKeyboardNext.setVisibility(View.GONE);
			else{
				mKeyboardNext.setVisibility(View.VISIBLE);
				mKeyboardNext.setPopupParent(popAnchor);
				
				pwidth += CallaViewInfo.buttonSize+3;
			}

			mPopupWindow.setWidth(pwidth);
			mPopupWindow.setHeight(pheight);

			Rect rect = new Rect();
			popAnchor.getGlobalVisibleRect(rect);
			// rect.bottom - rect.height() is the anchor's top edge, so the popup sits one button
			// plus 10 px above it. For example, top 500 gives y 450.
			int point_y = rect.bottom - rect.height() - CallaViewInfo.buttonSize - VERTICAL_GAP;
			
			if(mPopupWindow.isShowing()){
				mLinePredictView.invalidate();
				// The x offset centres the popup: width 480 and pwidth 248 give 116.
				mPopupWindow.update((CallaViewInfo.width - pwidth)>>1, point_y, pwidth, pheight, true);
			}
			else
				mPopupWindow.showAtLocation(popAnchor, Gravity.NO_GRAVITY,
						(CallaViewInfo.width - pwidth)>>1, point_y);

		}
	}

}

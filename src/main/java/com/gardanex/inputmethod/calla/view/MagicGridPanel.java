/*
 * Builds the handwriting input panel: a keyboard view, a candidate strip, a StrokeView writing
 * grid and, in landscape, a prediction view, all placed inside one of two MagicGridContainer
 * layouts sized from CallaViewInfo.buttonSize and width. requestGrid is the entry point. It
 * publishes the keyboard view as the shared popup anchor, picks the portrait or landscape builder
 * from CallaViewInfo.orientation, and then resets the pen. Each builder publishes the grid's size
 * into CallaData.ImeDataInfo. The container intercepts every touch and routes it by hand to the
 * grid or to the other views.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.gardanex.inputmethod.calla.R;
import com.gardanex.inputmethod.calla.data.CallaData;

public class MagicGridPanel extends RelativeLayout{

	private Context mContext;
	private MagicGridContainer mPortLayout = null;
	private MagicGridContainer mLandLayout = null;	

	private StrokeView mGridView = null;
	private CallaKeyboardView mKeyboardView;
	private CallaKeyboard mCurrentKeyboard;
	private CandidateView mCandView;
	private PredictionView mPredictionView;
		
	// -888: no layout built yet, 0: portrait, 1: landscape
	private int mOrientation = -888;
	
	public MagicGridPanel (Context context){
		super(context);
		
		mContext = context;
		CallaViewInfo.getWindowInfo(mContext);
		
		mKeyboardView = new CallaKeyboardView(context, null);
		mKeyboardView.setPopupParent(mKeyboardView);
		mKeyboardView.setPadding(0, 0, 0, 0);	
		
		mCandView = new CandidateView(context);
		mGridView = new StrokeView(context, 0);
		mPredictionView = new PredictionView(context);
		mPredictionView.setPopupParent(mKeyboardView);
		
		// Neither 0 nor 1 matches -888, so the first requestGrid always builds a layout.
		mOrientation = -888;
	}
	
	public void closing(){
		mKeyboardView.closing();
	}
	
	/**
	 * PredictionPopup.showLinePrediction reads this anchor to place its window and closes when it
	 * is null.
	 */
	public View setPopupAnchor(){
		CallaData.ImeDataInfo.popupAnchor = mKeyboardView;
		
		return mKeyboardView;
	}
	
	public void requestGrid(){
		
		setPopupAnchor();
		
		if(CallaViewInfo.orientation == 0)
			showPortGrid();
		else
			showLandGrid();
		
		// initPen runs on every request, even when the orientation check skipped the rebuild.
		mGridView.initPen();
	}
	
	/**
	 * An early return while already in portrait keeps the views that are already attached, so
	 * repeated requests do no layout work.
	 */
	private void showPortGrid(){

		if(mOrientation == 0)
			return;
		
		mOrientation = 0;

		if(mPortLayout == null)
			mPortLayout = new MagicGridContainer(mContext);
		else
			mPortLayout.removeAllViews();
		
		// The same keyboard, candidate and grid view instances are shared by both containers. A
		// View can have only one parent, and addView throws IllegalStateException for a child that
		// already has one, so the other container must release them first.
		if(mLandLayout != null)
			mLandLayout.removeAllViews();
		
		// With buttonSize 40: single 40, double 80, fourfold 160, sextuple 240.
		int singleSize 	 = CallaViewInfo.buttonSize;
		int doubleSize 	 = CallaViewInfo.buttonSize << 1;
		int fourfoldSize = CallaViewInfo.buttonSize << 2;
		int sextupleSize = CallaViewInfo.buttonSize * 6;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
													CallaViewInfo.width, sextupleSize);		
		params.addRule( ALIGN_PARENT_BOTTOM );
		params.addRule( CENTER_HORIZONTAL, TRUE );
		
		/*
		 * keyboard
		 */
		mCurrentKeyboard = new CallaKeyboard(mContext, R.xml.kb_grip_port);
		mKeyboardView.setKeyboard(mCurrentKeyboard);
		mPortLayout.addView(mKeyboardView, params);
	
		/*
		 * candidate
		 */
		params = new RelativeLayout.LayoutParams(singleSize, fourfoldSize);
		params.addRule(ALIGN_PARENT_LEFT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.setMargins(0, 0, 0, singleSize + doubleSize + mKeyboardView.getPaddingBottom());
		mCandView.reSize(singleSize, fourfoldSize - singleSize);
		mPortLayout.addView(mCandView, params);
		
		/*
		 * grid
		 */
		int gridWidth = CallaViewInfo.width - doubleSize;
		params = new RelativeLayout.LayoutParams(gridWidth, sextupleSize);
		params.addRule( ALIGN_PARENT_BOTTOM );
		params.setMargins(singleSize, 0, 0, 0);
		mGridView.reSize(gridWidth, sextupleSize);
		mPortLayout.addView(mGridView, params);
		
		// Values above Short.MAX_VALUE would wrap when cast to short.
		CallaData.ImeDataInfo.grid_width = (short)gridWidth;
		CallaData.ImeDataInfo.grid_height= (short)sextupleSize;
		
		params = new RelativeLayout.LayoutParams(CallaViewInfo.width, sextupleSize);
		params.addRule( CENTER_HORIZONTAL, TRUE );					
		// This detaches whichever container the panel held before.
		this.removeAllViews();
		this.addView(mPortLayout, params);	

	}

	private void showLandGrid(){
		
		// Already in landscape, only the keyboard is rebuilt, because the recognition language may
		// have changed since the last call.
		if(mOrientation == 1){
			updateButtons();
			return ;
		}
		
		mOrientation = 1;
		
		if( mLandLayout == null )
			mLandLayout = new MagicGridContainer(mContext);
		else
			mLandLayout.removeAllViews();
		
		if(mPortLayout != null)
			mPortLayout.removeAllViews();
		
		int singleSize 	  = CallaViewInfo.buttonSize;			
		int doubleSize 	  = CallaViewInfo.buttonSize << 1;
		int fivefoldSize  = CallaViewInfo.buttonSize * 5;		// for grid height
		// Division happens before multiplication, so width 800 gives 66 * 5 = 330, not 333.
		int fiveTwelfthWidth = CallaViewInfo.width / 12 * 5;		// for button width
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
													CallaViewInfo.width, fivefoldSize);
		params.addRule( ALIGN_PARENT_BOTTOM );
		params.addRule( CENTER_HORIZONTAL, TRUE );
		
		/*
		 * keyboard
		 */
		mLandLayout.addView(mKeyboardView, params);		
		// No setKeyboard happens above. mOrientation is already 1 here, so updateButtons supplies
		// the keyboard.
		updateButtons();

		/*
		 * candidate
		 */
		params = new RelativeLayout.LayoutParams(fiveTwelfthWidth, singleSize);
		params.addRule(ALIGN_PARENT_LEFT);
		// The two-button top margin puts the candidate strip just below the prediction view, which
		// is two buttons tall and aligned to the top.
		params.setMargins(0, doubleSize, 0, doubleSize);
		mCandView.reSize(fiveTwelfthWidth, singleSize);
		mLandLayout.addView(mCandView, params);
		
		/*
		 * prediction view
		 */
		params = new RelativeLayout.LayoutParams(fiveTwelfthWidth, doubleSize);
		params.addRule(ALIGN_PARENT_LEFT);
		params.addRule(ALIGN_PARENT_TOP);
		mPredictionView.reSize(fiveTwelfthWidth, doubleSize);
		mLandLayout.addView(mPredictionView, params);
		
		/*
		 * grid
		 */
		int leftMargin = 0, rightMargin = 0;
		int gridWidth  = 0;

		// Both branches make leftMargin + gridWidth + rightMargin equal the full width. For 720:
		// right 60, left 300, grid 360. For 800: left 330, grid 400, right 400 - 330 = 70.
		if(CallaViewInfo.width % 12 == 0){
			rightMargin = CallaViewInfo.width / 12;
			leftMargin  = rightMargin * 5;
			gridWidth   = CallaViewInfo.width >> 1;
		}else{
			rightMargin = (CallaViewInfo.width >> 1) - fiveTwelfthWidth;
			leftMargin  = fiveTwelfthWidth;
			gridWidth   = CallaViewInfo.width >> 1; 
		}
		
		params = new RelativeLayout.LayoutParams(gridWidth, fivefoldSize);
		params.addRule( ALIGN_PARENT_BOTTOM );
		params.setMargins(leftMargin, 0, rightMargin, 0);
		mGridView.reSize(gridWidth, fivefoldSize);
		mLandLayout.addView(mGridView, params);
		
		CallaData.ImeDataInfo.grid_width = (short)gridWidth;
		CallaData.ImeDataInfo.grid_height = (short)fivefoldSize;
		
		params = new RelativeLayout.LayoutParams(CallaViewInfo.width, fivefoldSize);
		params.addRule( CENTER_HORIZONTAL, TRUE );					
		this.removeAllViews();
		this.addView(mLandLayout, params);	
				
	}
	
	/**
	 * This acts only in landscape and builds a new keyboard on each call. A minSize of 240 picks
	 * the qvga layout. Language ids 0 and 1 select the Chinese mode, 2 selects Japanese, and any
	 * other id selects Korean.
	 */
	public void updateButtons(){
		
		if(mOrientation == 1){
			boolean qvga = (CallaViewInfo.minSize == 240);
			
			switch(CallaData.ImeDataInfo.getRecoLanguageId()){
			case 0:
			case 1:
				if(qvga)
					mCurrentKeyboard = new CallaKeyboard(mContext, R.xml.kb_grip_land_qvga, R.id.mode_chinese);
				else
					mCurrentKeyboard = new CallaKeyboard(mContext, R.xml.kb_grip_land, R.id.mode_chinese);
				break;
			case 2:
				if(qvga)
					mCurrentKeyboard = new CallaKeyboard(mContext, R.xml.kb_grip_land_qvga, R.id.mode_japanese);
				else
					mCurrentKeyboard = new CallaKeyboard(mContext, R.xml.kb_grip_land, R.id.mode_japanese);
				break;
			default:
				if(qvga)
					mCurrentKeyboard = new CallaKeyboard(mContext, R.xml.kb_grip_land_qvga, R.id.mode_korean);
				else
					mCurrentKeyboard = new CallaKeyboard(mContext, R.xml.kb_grip_land, R.id.mode_korean);
				break;
			}
			mKeyboardView.setKeyboard(mCurrentKeyboard);
		}
	}
	
	public void updatePrediction(){
		
		if(mPredictionView.isShown())
			mPredictionView.invalidate();
	}
	
	public class MagicGridContainer extends RelativeLayout{

		public MagicGridContainer(Context context) {
			super(context);
		}
		
		/**
		 * Returning true takes every event away from the children, so onTouchEvent alone decides
		 * who receives it.
		 */
		public boolean onInterceptTouchEvent(MotionEvent evt){
			
			return true;
		}
		
		public boolean onTouchEvent(MotionEvent evt){
			
			// setLocation changes the event in place, so each dispatch below is computed from
			// these saved original coordinates.
			float x = evt.getX();
			float y = evt.getY();
			int action = evt.getAction();
			
			// While a stroke is in progress, every event goes to the grid, even when it lands
			// outside the grid's bounds.
			if(mGridView.isWriting()){		
				evt.setLocation(x - mGridView.getLeft(), y - mGridView.getTop());
				mGridView.dispatchTouchEvent(evt);

			} else {
				// A press whose x lies strictly inside the grid's horizontal span goes to the
				// grid, whatever its y. For example, with grid left 40 and width 400, x 30 gives
				// nx -10 and falls through to the other views.
				if(action == MotionEvent.ACTION_DOWN){
					float nx = x - mGridView.getLeft();
					if(nx > 0 && nx < mGridView.getWidth()){
						evt.setLocation(nx, y - mGridView.getTop());
						mGridView.dispatchTouchEvent(evt);

						return true;
					}
					
				}

				// The one event is handed in turn to the candidate view, the prediction view if
				// shown, and the keyboard, so each child must ignore points outside its own area.
				evt.setLocation(x - mCandView.getLeft(), y - mCandView.getTop());
				mCandView.dispatchTouchEvent(evt);

			    if(mPredictionView.isShown()){
			    	evt.setLocation(x - mPredictionView.getLeft(), y - mPredictionView.getTop());
			    	mPredictionView.dispatchTouchEvent(evt);
			    }
			    
				evt.setLocation(x - mKeyboardView.getLeft(), y - mKeyboardView.getTop());
				mKeyboardView.dispatchTouchEvent(evt);
			}

			// Returning true keeps the rest of the gesture coming to this container.
			return true;
		}
		
	}
	
}

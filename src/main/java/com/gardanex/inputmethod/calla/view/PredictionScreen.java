/*
 * A vertical ScrollView around a ContentView that draws every prediction (drawContent(-1)) and
 * scrolls back to the top each time it is shown. When the ScrollView claims a gesture as a drag,
 * the child is redrawn with its inherited mMouseDown flag cleared.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class PredictionScreen extends ScrollView{

	private ScreenView mChildView = null;
	
	private boolean mIsDragged = false;
	
	public PredictionScreen(Context context) {
		super(context);

		mChildView = new ScreenView(context);
		this.addView(mChildView);
	}
	
	public void showPrediction(){
		mChildView.drawContent(-1);
		this.scrollTo(0, 0);
	}
	
	public boolean onInterceptTouchEvent(MotionEvent evt){
		
		mIsDragged = super.onInterceptTouchEvent(evt);	
		if(mIsDragged)
			mChildView.invalidate();
		
		return mIsDragged;
	}
	
	public boolean onTouchEvent(MotionEvent evt){
		
		// The ScrollView still scrolls, but the touch is reported as not handled.
		super.onTouchEvent(evt);
		return false;
	}
	
    public class ScreenView extends ContentView{

		public ScreenView(Context context) {
			super(context);
		}
		
		/**
		 * During a drag, clearing mMouseDown before the parent draws means the press is drawn as
		 * released.
		 */
		protected void onDraw(Canvas canvas) {
			if(mIsDragged)
				mMouseDown = false;
			super.onDraw(canvas);
		}

    }
	
}

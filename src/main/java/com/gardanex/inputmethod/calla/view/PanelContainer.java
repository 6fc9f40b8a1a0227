/*
 * A RelativeLayout that intercepts every touch and passes the same event, shifted into each
 * child's coordinates, to all its children in index order.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class PanelContainer extends RelativeLayout{

	private int mChildrenNum = 0;
	
	public PanelContainer(Context context) {
		super(context);

	}

	public boolean onInterceptTouchEvent(MotionEvent evt){
		
		// The child count recorded here bounds the loop in onTouchEvent.
		mChildrenNum = this.getChildCount();
		return true;
	}
	
	
	public boolean onTouchEvent(MotionEvent evt){

		float x = evt.getX();
		float y = evt.getY();
		
		View child = null;
		for(int i=0; i<mChildrenNum; i++){
			child = getChildAt(i);
			evt.setLocation(x - child.getLeft(), y - child.getTop());
			child.dispatchTouchEvent(evt);
		}
		
		
		return true;
	}

}

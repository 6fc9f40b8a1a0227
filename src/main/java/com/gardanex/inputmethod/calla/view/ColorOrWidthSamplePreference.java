/*
 * A checkable preference row whose strokeImage shows a sample drawable from
 * CallaViewInfo.drawSample. The sample is chosen by the type given at construction and this
 * preference's order.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.gardanex.inputmethod.calla.R;

public class ColorOrWidthSamplePreference extends CheckablePreference {

	private Context mContext;

	private int mType;

	public ColorOrWidthSamplePreference(Context context, int layoutID, int type) {
		super(context, layoutID);
		mContext = context;
		mType = type;
	}

	@Override
	protected void onBindView(View view) {
		ImageView strokeImage = (ImageView) view.findViewById(R.id.strokeImage);

		if (strokeImage != null && mContext != null) {
			// The sample is fixed at half the width from CallaViewInfo.
			strokeImage.setMaxWidth(CallaViewInfo.width >> 1);
			strokeImage.setMinimumWidth(CallaViewInfo.width >> 1);

			strokeImage.setBackgroundDrawable(CallaViewInfo.drawSample(mContext,
					mType, getOrder()));
		}

		super.onBindView(view);
	}
}

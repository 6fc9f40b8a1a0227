/*
 * A preference row that shows a checked state by giving the image with id checkmark either an
 * empty state or state_checked. Its drawable then chooses the picture. setChecked rebinds the row
 * only when the value actually changes.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.gardanex.inputmethod.calla.R;

public class CheckablePreference extends Preference {

	private boolean mChecked = false;

	public CheckablePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CheckablePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckablePreference(Context context, int layoutID) {
		super(context);

		// A layout id of zero or less keeps the default preference layout.
		if (layoutID > 0) {
			setLayoutResource(layoutID);
		}
	}

	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			// Triggers a rebind so onBindView applies the new state.
			notifyChanged();
		}
	}

	@Override
	protected void onBindView(View view) {
		ImageView checkMark = (ImageView) view.findViewById(R.id.checkmark);
		if (checkMark != null) {

			if (mChecked == false) {
				// Passing true merges the given state with the view's own drawable state.
				checkMark.setImageState(new int[0], true);
			} else {
				checkMark.setImageState(new int[] { android.R.attr.state_checked }, true);
			}
		}

		super.onBindView(view);
	}
}

/*
 * Shows a single alert dialog from onCreate and finishes the activity both when its Cancel button
 * is pressed and when the dialog is cancelled, as by Back. Either way the activity never stays
 * open without its dialog.
 */
package com.gardanex.inputmethod.calla.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.gardanex.inputmethod.calla.R;

/**
 * Started by the input method when its resources could not be unpacked: shows the error and
 * finishes once the user answers it.
 */
public class AlertFatalError extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
			.setMessage(R.string.create_resource_failed)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.show();
	}
}

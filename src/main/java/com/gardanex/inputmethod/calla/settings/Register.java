/*
 * Shows the device identifiers and a code field, and registers the code the user enters through
 * CallaData.checkDeviceState. On each resume, setInterface reloads state from file, fills labels
 * from localized title values, and shows either the two device IDs or a missing-files message. A
 * button tap copies the user field and the code into CallaData, checks them, and shows the result
 * in a dialog. mHandler dismisses that dialog MESSAGE_DELAYED milliseconds later and closes the
 * activity after a success.
 */
package com.gardanex.inputmethod.calla.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardanex.inputmethod.calla.R;
import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.data.CallaLibrary;

public class Register
	extends Activity
{
	private static final String TAG = "com.gardanex.inputmethod.calla.settings.Register";

	/**
	 * Keys into registerTitleValues: the first five label the five TextViews in order, and the
	 * last labels the register button.
	 */
	private static final String[] mTitle = {
		"id1", "id2", "id3", "prompt", "web", "register"
	};

	/**
	 * Keys into messageTitleValues; wherever a key is absent, a built-in English string is shown
	 * instead.
	 */
	private static final String[] mMessages = {
		"messages", "wrong_lib", "lost_lib", "invalid_code", "valid_code",
		"valid_version", "file_error"
	};

	private static final int MESSAGE_ERROR = 1;
	private static final int MESSAGE_SUCCESS = 2;
	private static final int MESSAGE_DELAYED = 1200;
	private AlertDialog mAlertDialog = null;
	/**
	 * Created with the default constructor, so it handles messages on the thread that created the
	 * activity; every message dismisses the dialog, and only MESSAGE_SUCCESS also finishes the
	 * activity.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			if(null != mAlertDialog)
				try
				{
					mAlertDialog.dismiss();
				}
				catch(Exception e)
				{}
			switch(msg.what)
			{
				case MESSAGE_SUCCESS:
					finish();
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);

		final Button button = (Button)findViewById(R.id.RegisterButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View view)
			{
				String message = null;
				int msgState;
				// The button is disabled at once so the same code cannot be submitted twice while
				// the dialog is up; it is enabled again only after an error.
				button.setEnabled(false);

				final EditText userEdit = (EditText)findViewById(R.id.Id3Text);
				// checkDeviceState takes no arguments, so the entered values must be in CallaData
				// before it runs.
				CallaData.deviceId3 = userEdit.getText().toString();

				final EditText codeEdit = (EditText)findViewById(R.id.CodeEdit);
				CallaData.deviceId4 = codeEdit.getText().toString();
				int rst = CallaData.checkDeviceState();
				// Only -1 and -2 are treated as errors; any other result counts as success.
				if(rst == -1)
				{
					if((CallaData.messageTitleValues != null)
							&& CallaData.messageTitleValues
								.containsKey(mMessages[3]))
					{
						message = CallaData.messageTitleValues
							.getAsString(mMessages[3]);
					}
					else
					{
						message = "Invalid Code";
					}
					msgState = MESSAGE_ERROR;
				}
				else if(rst == -2)
				{
					if((CallaData.messageTitleValues != null)
							&& CallaData.messageTitleValues
								.containsKey(mMessages[6]))
					{
						message = CallaData.messageTitleValues
							.getAsString(mMessages[6]);
					}
					else
					{
						message = "Save code to file failed.";
					}
					msgState = MESSAGE_ERROR;
				}
				else
				{
					if((CallaData.messageTitleValues != null)
							&& CallaData.messageTitleValues
								.containsKey(mMessages[4]))
					{
						message = CallaData.messageTitleValues
							.getAsString(mMessages[4]);
					}
					else
					{
						message = "Successful.";
					}
					msgState = MESSAGE_SUCCESS;
				}

				// A single dialog is created on the first tap and reused, so later taps only
				// replace its message.
				if(mAlertDialog == null)
					mAlertDialog = new AlertDialog.Builder(Register.this)
						.create();
				mAlertDialog.setMessage(message);
				mAlertDialog.show();
				mHandler.sendEmptyMessageDelayed(msgState, MESSAGE_DELAYED);
				if(msgState == MESSAGE_ERROR)
				{
					button.setEnabled(true);
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		setInterface();
		super.onResume();
	}

	private void setInterface()
	{
		CallaData.checkStateFromFile();
		String title = CallaData.getApplicationTitle();
		if(title != null)
			setTitle(title);

		if(CallaData.getRegisterTitleValue() == null)
		{
			Log
				.e(
					TAG,
					"Not find any register title information.");
		}
		if(CallaData.getMessageTitleValue() == null)
		{
			Log
				.e(
					TAG,
					"Not find any message title information.");
		}

		TextView[] view = {
			(TextView)findViewById(R.id.Id1View),
			(TextView)findViewById(R.id.Id2View),
			(TextView)findViewById(R.id.Id3View),
			(TextView)findViewById(R.id.PromptView),
			(TextView)findViewById(R.id.WebView)
		};
		for(int i = 0; i < 5; i++)
		{
			if((CallaData.registerTitleValues != null)
				&& CallaData.registerTitleValues
						.containsKey(mTitle[i]))
			{
				view[i].setText(CallaData.registerTitleValues
					.getAsString(mTitle[i]));
			}
		}

		final EditText id1Edit = (EditText)findViewById(R.id.Id1Text);
		// An input type of 0 is InputType.TYPE_NULL, so these ID fields show text but take no
		// keyboard editing.
		id1Edit.setInputType(0);
		final EditText id2Edit = (EditText)findViewById(R.id.Id2Text);
		id2Edit.setInputType(0);

		String errMsg;

		EditText userEdit = (EditText)findViewById(R.id.Id3Text);
		userEdit.setText(CallaData.getDeviceId3());
		EditText codeEdit = (EditText)findViewById(R.id.CodeEdit);
		if(!codeEdit.hasFocus())
			codeEdit.requestFocus();
		Button regButton = (Button)findViewById(R.id.RegisterButton);
		if((CallaData.registerTitleValues != null)
				&& CallaData.registerTitleValues
					.containsKey(mTitle[5]))
		{
			regButton.setText(CallaData.registerTitleValues
				.getAsString(mTitle[5]));
		}
		// A stored code that checks out as 0 is shown in the field; the button is then disabled
		// and shows the localized status text, or is hidden when that text is missing.
		if(CallaData.deviceId4!=null&&CallaData.checkDeviceState()==0){
				codeEdit.setText(CallaData.deviceId4);
			if(CallaData.messageTitleValues != null
					&& CallaData.messageTitleValues
						.containsKey(mMessages[5])){
				regButton.setText(CallaData.messageTitleValues
					.getAsString(mMessages[5]));
				regButton.setEnabled(false);
			}else
				regButton.setVisibility(View.INVISIBLE);
		}

		// When CallaLibrary.isExtraMMLibraryOk is false, both ID fields show the missing-files
		// message instead of the device IDs.
		if(!CallaLibrary.isExtraMMLibraryOk)
		{
			// Show error message.
			if((CallaData.messageTitleValues != null)
					&& CallaData.messageTitleValues
						.containsKey(mMessages[2]))
			{
				errMsg = CallaData.messageTitleValues
					.getAsString(mMessages[2]);
			}
			else
			{
				errMsg = "Lost some files.";
			}
			id1Edit.setText(errMsg);
			id2Edit.setText(errMsg);
		}
		else
		{
			id1Edit.setText(CallaData.getDeviceId1());
			id2Edit.setText(CallaData.getDeviceId2());
		}
	}
}

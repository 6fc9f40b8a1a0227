/*
 * Shows the keyboard's about information on a read-only screen. Each time the activity resumes, it
 * copies text from CallaData's loaded tables into six labels. A label whose entry is missing from
 * the table keeps the text set in the layout.
 */
package com.gardanex.inputmethod.calla.settings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.gardanex.inputmethod.calla.R;
import com.gardanex.inputmethod.calla.data.CallaData;

/**
 * About is a view class, to show the basic information to users. Implement the
 * display of Calla's information such as the software's name.
 */
public class About
  extends Activity
{
  private static final String TAG = "com.gardanex.inputmethod.calla.settings.About";

  /**
   * These are keys into CallaData.aboutTitleValues, in the same order as the TextView array built
   * in setInterface, so entry i fills label i.
   */
  private static final String[] mTitle = { "name", "version", "copyright", "phone", "web", "license" };

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about);
  }

  @Override
  protected void onResume()
  {
    // This runs on every resume, not only on create, so the title and labels show CallaData's
    // current values each time the screen returns.
    setInterface();
    super.onResume();
  }

  // Set the view's interface.
  private void setInterface()
  {
    // The window title is replaced only when the settings titles are available and contain
    // tagArray[15]. Otherwise the activity keeps its default title.
    if ((CallaData.getSettingsTitleValue() != null) && 
      (CallaData.entryTitleValues.containsKey(CallaData.tagArray[15])))
      setTitle(CallaData.entryTitleValues.getAsString(CallaData.tagArray[15]));

    if (CallaData.getAboutTitleValue() == null) {
      Log.e(TAG, "Not find any about information.");
    }
    else {
      TextView[] view = { (TextView)findViewById(R.id.NameView), (TextView)findViewById(R.id.VersionView), (TextView)findViewById(R.id.CopyrightView), (TextView)findViewById(R.id.PhoneView), (TextView)findViewById(R.id.WebView), (TextView)findViewById(R.id.LicenseView) };

      for (int i = 0; i < mTitle.length; i++)
        if (CallaData.aboutTitleValues.containsKey(mTitle[i]))
          view[i].setText(CallaData.aboutTitleValues.getAsString(mTitle[i]));
    }
  }
}

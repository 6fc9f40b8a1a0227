/*
 * Shows the stroke settings list and, below it, a live sample of a pen stroke. onCreate loads the
 * preference layout and adds a centered square ExampleStrokeView as an unselectable list footer.
 * Each onResume then calls setInterface, which sets the screen title, relabels preferences from
 * CallaData's stroke title and summary tables, and redraws the sample from four saved values. The
 * view and its layout are static fields, so all instances share them and each onCreate replaces
 * them.
 */
package com.gardanex.inputmethod.calla.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.gardanex.inputmethod.calla.R;
import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.view.CallaViewInfo;
import com.gardanex.inputmethod.calla.view.ExampleStrokeView;

import java.util.Map;

/** The screen display for stroke setting.
  */
public class StrokeSetting extends PreferenceActivity
{
    private static final String TAG = "com.gardanex.inputmethod.calla.settings.StrokeSetting";
    
    private static ExampleStrokeView mStrokeView = null;
    private static RelativeLayout mLayout = null;
    /**
     * Side of the square sample, half of CallaViewInfo.width, fixed once when the class is loaded.
     */
    private static final int mStrokeSize = CallaViewInfo.width/2;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.stroke);
        mLayout = new RelativeLayout(this);
        
        /* Create the stroke demo. */
        mStrokeView = new ExampleStrokeView(this, mStrokeSize, mStrokeSize);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(mStrokeSize, mStrokeSize);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Centers the sample horizontally and leaves a 20 pixel gap above it.
        p.setMargins(0, 20, 0, 0);
        mLayout.addView(mStrokeView, p);
        // Passing false makes the footer unselectable, so taps on the sample are not handled as
        // list item clicks.
        this.getListView().addFooterView(mLayout, null, false);
    }
    
    @Override
    protected void onResume()
    {
        // Runs before super.onResume on every resume, not only on creation, so labels and the
        // sample follow CallaData's current values.
        setInterface();
        super.onResume();
    }
    
    private void setInterface()
    {
        /* Set the title of this activity. */
        String title = null;
        if ((title = CallaData.getApplicationTitle()) != null)
        {
            setTitle(title);
        }
        
        /* Set the stroke text information. */
        if (CallaData.getStrokeTitleValue() == null)
        {
            Log.e(TAG, "Not find any stroke title information.");
        }
        if (CallaData.getStrokeSummaryTitleValue() == null)
        {
            Log.e(TAG, "Not find any stroke summary information.");
        }
        if (CallaData.strokeTitleValues != null)
        {
            // Each key in the title table names a preference; a key with no matching preference
            // makes findPreference return null, setTitle then throws, and the catch skips just
            // that entry.
            for (Map.Entry<String, Object> entry : CallaData.strokeTitleValues.valueSet())
            {
                try
                {
                    String key = entry.getKey();
                    Preference p = findPreference(key);
                    p.setTitle((String)entry.getValue());
                    if (CallaData.strokeSummaryTitleValues != null)
                    {
                        // A summary is set only when the summary table has the same key; otherwise
                        // the existing summary is left as it is.
                        if (CallaData.strokeSummaryTitleValues.containsKey(key))
                        {
                            p.setSummary(CallaData.strokeSummaryTitleValues.getAsString(key));
                        }
                    }
                }
                catch (Exception e)
                {
                    continue;
                }
            }
        }
        
        /* Draw the stroke demo. */
        try
        {
            /* Use a try to catch the exception, (if there is not the proper list, maybe cause exceptions.). */
            int style = Integer.parseInt(CallaData.getSavedValue(CallaData.databaseContents[5]));
            int width = Integer.parseInt(CallaData.getSavedValue(CallaData.databaseContents[6]));
            int color = Integer.parseInt(CallaData.getSavedValue(CallaData.databaseContents[7]));
            int rate = Integer.parseInt(CallaData.getSavedValue(CallaData.databaseContents[8]));
            
            // Only reached when all four parses succeed; the pen is set before drawing so the
            // sample uses the saved style, width, color and rate.
            mStrokeView.initPen(style, width, color, rate);
            mStrokeView.drawStrokeSample();
            
            mStrokeView.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            // Any failure above, such as a null or non-numeric saved value, hides the sample with
            // GONE so it takes no space in the footer.
            mStrokeView.setVisibility(View.GONE);
        }
        return;
    }
}

/*
 * Shows buttons for nine command gestures and, when one is clicked, animates its prestored stroke
 * in a dialog. The click listener titles and shows the dialog, resets the path and index, loads
 * the stroke from StrokeData and posts the first drawing message. The handler then reads the
 * stroke one x,y pair per message, extends mPath and redraws GestureView until it reaches the end
 * marker. After that it schedules a message that clears the path and hides the dialog. The drawing
 * state lives in fields shared by the listener and the handler.
 */
package com.gardanex.inputmethod.calla.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.inputmethod.calla.R;
import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.data.StrokeData;

/**
 * GestureShower is a view class, to show users the gestures Calla supports. It will display the candidates are base
 * gestures or custom gestures. Users can just click the gesture name buttons in current Activity, so when meet some
 * forgotten gestures, they will see the gestures immediately.
 */
public class GestureShower extends Activity {
    private static final String TAG = "com.gardanex.inputmethod.calla.settings.GestureShower";

    private Path mPath = null;
    private Dialog mStrokeDialog = null;

    /**
     * The stroke is a flat array of x,y pairs. A pair whose x is -1 and whose y is not -1
     * separates sub-strokes, and the pair (-1, -1) ends the stroke.
     */
    private static short[] mStrokeData = null;
    /**
     * These are keys into gestureTitleValues. Entries 0 and 1 title the two section headers, and
     * entry i + 2 titles button i. The click listener reaches the same entries through
     * type.ordinal() + 2.
     */
    private static final String[] mTitles = {"base_gesture", "extend_gesture", "space", "tab", "backspace", "enter",
            "copy", "paste", "cut", "undo", "select_all"};

    /**
     * These offsets are added to every stored coordinate. They are computed from the stroke and
     * the viewer size when drawing starts at index 0.
     */
    private static int mStrokeDiffX = 0;
    private static int mStrokeDiffY = 0;
    private static int mViewerWidth = -1;
    private static int mViewerHeight = -1;
    /**
     * This is the next array position to read. It steps by 2, one x,y pair per drawing message.
     */
    private static int mIndex = 0;
    /**
     * This is the last point drawn, used as the control point of the next quadratic segment.
     */
    private static float mX = 0;
    private static float mY = 0;
    /**
     * mMsgDrawing draws one more pair. mMsgEnd clears the path and hides the dialog once the
     * stroke is done.
     */
    private static final int mMsgDrawing = 1;
    private static final int mMsgEnd = 2;

    private static final int mPenWidth = 5;
    private static final int mPenColor = Color.BLACK;
    private GestureView mViewer;

    /**
     * Maps the clicked button's id to a gesture type. Any id outside the nine buttons returns
     * before the dialog is shown.
     */
    private View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StrokeData.StrokeType type;

            switch (v.getId()) {
                case R.id.ButtonSpace:
                    type = StrokeData.StrokeType.SPACE;
                    break;

                case R.id.ButtonTab:
                    type = StrokeData.StrokeType.TAB;
                    break;

                case R.id.ButtonBackspace:
                    type = StrokeData.StrokeType.BACKSPACE;
                    break;

                case R.id.ButtonEnter:
                    type = StrokeData.StrokeType.ENTER;
                    break;

                case R.id.ButtonCopy:
                    type = StrokeData.StrokeType.COPY;
                    break;

                case R.id.ButtonPaste:
                    type = StrokeData.StrokeType.PASTE;
                    break;

                case R.id.ButtonCut:
                    type = StrokeData.StrokeType.CUT;
                    break;

                case R.id.ButtonSelectAll:
                    type = StrokeData.StrokeType.SELECTALL;
                    break;

                case R.id.ButtonUndo:
                    type = StrokeData.StrokeType.UNDO;
                    break;

                default:
                    return;
            }

            // Without gesture titles (setInterface logs that case) the dialog keeps its title.
            if (CallaData.gestureTitleValues != null)
                mStrokeDialog.setTitle(CallaData.gestureTitleValues.getAsString(mTitles[type.ordinal() + 2]));
            mStrokeDialog.show();

            // These are reset before posting because the handler treats index 0 as the start of a
            // stroke: it measures the viewer and issues moveTo rather than quadTo.
            mIndex = 0;
            if (mPath != null)
                mPath.reset();

            // If this is null, the handler only hides the dialog.
            mStrokeData = StrokeData.getPrestoredStroke(type);
            mHandler.sendMessage(mHandler.obtainMessage(mMsgDrawing));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesture_shower);

        // Created once per activity and reused; the handler hides it, and onDestroy dismisses it.
        mStrokeDialog = new Dialog(this);
        // The screen size, not the dialog's, drives the layout below. On a 480x800 portrait
        // screen, size is 480, so the dialog fills the width and is 500 tall. In landscape the
        // dialog is size wide and fills the height.
        Window win = mStrokeDialog.getWindow();
        Display dsp = win.getWindowManager().getDefaultDisplay();
        int width = dsp.getWidth();
        int height = dsp.getHeight();
        int size = Math.min(width, height);

        mViewer = new GestureView(this);

        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        layout.addView(mViewer, params);
        mStrokeDialog.setContentView(layout, params);

        // Adjust the dialog's size according to the screen's size.
        if (width < height)
            win.setLayout(LayoutParams.FILL_PARENT, size + 20);
        else
            win.setLayout(size, LayoutParams.FILL_PARENT);

        // Created here because onDraw draws mPath without a null check, so a path must exist
        // before any gesture is shown.
        mPath = new Path();
    }

    @Override
    protected void onDestroy() {
        // The dialog is created in onCreate for this activity, so it is dismissed here rather than
        // left open past the activity's end.
        mStrokeDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        setInterface();
        super.onResume();
    }

    // Set the view's interface.
    private void setInterface() {
        if ((CallaData.getSettingsTitleValue() != null)
                && (CallaData.entryTitleValues.containsKey(CallaData.tagArray[13])))
            setTitle(CallaData.entryTitleValues.getAsString(CallaData.tagArray[13]));

        if (CallaData.getGestureTitleValue() == null)
            Log.e(TAG, "Not find any gesture title information.");

        TextView baseTitle = (TextView)findViewById(R.id.BaseTitle);
        TextView extendTitle = (TextView)findViewById(R.id.ExtendTitle);

        if (CallaData.gestureTitleValues != null) {
            if (CallaData.gestureTitleValues.containsKey(mTitles[0]))
                baseTitle.setText(CallaData.gestureTitleValues.getAsString(mTitles[0]));

            if (CallaData.gestureTitleValues.containsKey(mTitles[1]))
                extendTitle.setText(CallaData.gestureTitleValues.getAsString(mTitles[1]));
        }

        Button[] button = {(Button)findViewById(R.id.ButtonSpace), (Button)findViewById(R.id.ButtonTab),
                (Button)findViewById(R.id.ButtonBackspace), (Button)findViewById(R.id.ButtonEnter),
                (Button)findViewById(R.id.ButtonCopy), (Button)findViewById(R.id.ButtonPaste),
                (Button)findViewById(R.id.ButtonCut), (Button)findViewById(R.id.ButtonUndo),
                (Button)findViewById(R.id.ButtonSelectAll)};
        // Buttons line up with mTitles at an offset of 2: button 0 (space) takes mTitles[2], and
        // button 8 (select all) takes mTitles[10]. The listener is attached whether or not a title
        // was found.
        for (int i = 0; i < (button.length); i++) {
            if ((CallaData.gestureTitleValues != null)
                    && CallaData.gestureTitleValues.containsKey(mTitles[i + 2]))
                button[i].setText(CallaData.gestureTitleValues.getAsString(mTitles[i + 2]));

            button[i].setOnClickListener(mButtonListener);
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case mMsgDrawing:
                    if (mStrokeData == null) {
                        mStrokeDialog.hide();
                        break;
                    }

                    if (mIndex == 0) {
                        // At the start of a stroke, this drops any drawing messages still queued
                        // from an earlier click, so two sequences cannot advance the same index.
                        this.removeMessages(mMsgDrawing);

                        // The viewer size is read at draw time, after the dialog has been shown.
                        // It is passed with the stroke to calculateStrokeDiff, whose two results
                        // shift every point.
                        mViewerWidth = mViewer.getWidth();
                        mViewerHeight = mViewer.getHeight();
                        int[] diff = CallaData.calculateStrokeDiff(mStrokeData, mViewerWidth, mViewerHeight);
                        mStrokeDiffX = diff[0];
                        mStrokeDiffY = diff[1];
                    }

                    if (mPath == null)
                        mPath = new Path();

                    // The (-1, -1) pair ends the stroke. The finished path stays on screen for 200
                    // ms before mMsgEnd clears it, and no further drawing message is posted. The
                    // array must end with this pair, or the reads go past its end.
                    if ((mStrokeData[mIndex] == -1) && (mStrokeData[mIndex + 1] == -1)) {
                        this.sendMessageDelayed(this.obtainMessage(mMsgEnd), 200);
                        break;
                    }

                    // The first point, and any point after a separator, starts a new sub-path with
                    // moveTo.
                    if ((mIndex == 0) || (mStrokeData[mIndex - 2] == -1)) {
                        mX = mStrokeData[mIndex] + mStrokeDiffX;
                        mY = mStrokeData[mIndex + 1] + mStrokeDiffY;
                        mPath.moveTo(mX, mY);
                    }
                    else if (mStrokeData[mIndex] != -1) {
                        float midX = (mX + mStrokeData[mIndex] + mStrokeDiffX) / 2;
                        float midY = (mY + mStrokeData[mIndex + 1] + mStrokeDiffY) / 2;

                        mPath.quadTo(mX, mY, midX, midY);

                        mX = mStrokeData[mIndex] + mStrokeDiffX;
                        mY = mStrokeData[mIndex + 1] + mStrokeDiffY;
                    }

                    mIndex += 2;
                    mViewer.invalidate();

                    // The next pair is drawn 5 ms later, so a stroke of n pairs takes at least
                    // about 5n ms to animate.
                    this.sendMessageDelayed(this.obtainMessage(mMsgDrawing), 5);
                    break;

                case mMsgEnd:
                    // Clears the path and index so the next click starts on an empty canvas.
                    mPath.reset();
                    mIndex = 0;
                    mStrokeDialog.hide();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * This is the dialog's full-size canvas. It draws the shared mPath over a paper background
     * with a round-capped black pen 5 px wide.
     */
    private class GestureView extends View {
        private Paint mPaint = null;

        public GestureView(Context context) {
            super(context);

            setBackgroundResource(R.drawable.paper);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(false);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);

            mPaint.setColor(mPenColor);
            mPaint.setStrokeWidth(mPenWidth);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (canvas != null)
                canvas.drawPath(mPath, mPaint);
        }
    }
}

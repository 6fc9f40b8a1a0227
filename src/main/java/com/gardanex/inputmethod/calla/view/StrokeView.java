/*
 * Captures handwriting by drawing pen strokes into a bitmap while feeding each point to
 * Recognition. Mode 0 is a framed pad with a cross grid and "abc"/"123" labels. Other modes use
 * the full screen size. Lifting or leaving the view schedules writingDone after mDelayTime, and a
 * new stroke cancels it, so recognition runs only once writing pauses. In non-zero modes the first
 * draw sets a Y limit below which a new touch is not taken as writing. In full-screen view mode, a
 * stroke Recognition does not accept is forwarded as a touch event instead.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.data.CallaMsgHandler;
import com.gardanex.inputmethod.calla.data.Recognition;

public class StrokeView extends BaseStrokeView {
    private static final String TAG = StrokeView.class.getName();

    private static final String[] GRID_TEXT = { "abc", "123" };
    /**
     * Derived from the button size; with buttonSize 80 the grid lines are 10 wide, the pad is 40
     * and the text size is 36.
     */
    private static final int mGridLineWidth = CallaViewInfo.buttonSize / 8;
    private static final int mGridPad = CallaViewInfo.buttonSize / 2;
    private static final int mTextSize = (CallaViewInfo.buttonSize * 9) / 20;

    private Paint mLinePaint = null;
    private Paint mTextPaint = null;
    private Paint mFramePaint = null;

    private static final float TOUCH_TOLERANCE = 3;
    /**
     * Margin added around each segment's bounding box when invalidating, so thick pen strokes are
     * fully repainted.
     */
    private static final int STROKE_GAP = 100;
	/**
	 * Distance from the view's visible bottom to CallaViewInfo.height, added to y when a touch is
	 * forwarded.
	 */
	private static int mTopDiff = 0;
    private static Rect mDirtyRect = new Rect();

    private float mX;
    private float mY;
    private boolean mGotMinY = false;
    /**
     * Stays at MAX_VALUE until the first draw, so before then every ACTION_DOWN passes the y
     * check.
     */
    public int mFullScreenMinY = Integer.MAX_VALUE;
    public int strokeBottomDiff;

    /**
     * Pause in milliseconds before recognition starts; settings give it in tenths of a second.
     */
    private int mDelayTime = 500;
    private int mStrokeMode = -1;
    private boolean mWriting = false;
    private boolean mPointInView = true;
    /**
     * Returned from onTouchEvent; false only when ACTION_DOWN is rejected, so Android sends no
     * further events of that gesture here.
     */
    private boolean mWillWriting = false;

    // writingDone: writing has paused long enough, start recognition
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CallaMsgHandler.writingDone:
                // Ending the writing session first makes the next ACTION_DOWN pass the acceptance
                // check only on its own merits.
                mWriting = false;
                clear();
                Recognition.recognition();
                break;
            }
        }
    };

    public StrokeView(Context context, int mode) {
        super(context);

        mStrokeMode = mode;
        if (mode == 0) {
            mLinePaint = new Paint();
            mLinePaint.setStrokeCap(Paint.Cap.ROUND);
            mLinePaint.setStrokeWidth(mGridLineWidth);
            mLinePaint.setColor(Color.LTGRAY);
            mLinePaint.setAntiAlias(true);

            mFramePaint = new Paint();
            mFramePaint.setStyle(Paint.Style.STROKE);
            mFramePaint.setStrokeWidth(1);
            mFramePaint.setColor(Color.DKGRAY);

            mTextPaint = new Paint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setColor(Color.WHITE);
        } else {
            mWidth = CallaViewInfo.width;
            mHeight = CallaViewInfo.height;
        }
        mGotMinY = false;
    }

    public void initPen() {
        // Resetting the flag makes the next draw recompute the full-screen limits.
        mGotMinY = false;

        int style = 0, width = 0, color = 0, rate = 0;
        // Each setting is read separately, so a missing or non-integer value leaves only that one
        // at 0.
        try {
            style = CallaData.settingsValues.getAsInteger(CallaData.databaseContents[5]);
        } catch (Exception e) { }

        try {
            width = CallaData.settingsValues.getAsInteger(CallaData.databaseContents[6]);
        } catch (Exception e) { }

        try {
            color = CallaData.settingsValues.getAsInteger(CallaData.databaseContents[7]);
        } catch (Exception e) { }

        try {
            rate = CallaData.settingsValues.getAsInteger(CallaData.databaseContents[8]);
        } catch (Exception e) { }

        mColorPaint.init(style, width, color, rate);

        try {
            // Example: a stored 5 gives 500 ms; any failed read also falls back to 500.
            mDelayTime = CallaData.settingsValues.getAsInteger(CallaData.databaseContents[11]) * 100;
        } catch (Exception e) {
            mDelayTime = 500;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null == canvas || null == mBitmap) {
            return;
        }

        if (mStrokeMode == 0) {
            // The cross runs through the centre, inset by mGridPad at each end.
            canvas.drawLine(mGridPad, mHeight >> 1, mWidth - mGridPad, mHeight >> 1, mLinePaint);
            canvas.drawLine(mWidth >> 1, mGridPad, mWidth >> 1, mHeight - mGridPad, mLinePaint);

            canvas.drawText(GRID_TEXT[0], mGridPad, mGridPad << 1, mTextPaint);
            canvas.drawText(GRID_TEXT[1], mWidth - mTextPaint.measureText(GRID_TEXT[1]) - mGridPad,
                    mGridPad << 1, mTextPaint);

            canvas.drawRect(0, 0, mWidth - 1, mHeight - 1, mFramePaint);
        }
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        // This runs once after the first draw in non-zero modes. The limit is the visible bottom
        // minus two buttons; example: bottom 1200 and buttonSize 80 gives 1040.
        if (mStrokeMode != 0 && !mGotMinY) {
            mGotMinY = true;

            Rect r = new Rect();
            getGlobalVisibleRect(r);
            mFullScreenMinY = r.bottom - (CallaViewInfo.buttonSize << 1);
            mTopDiff = CallaViewInfo.height - r.bottom;
        }
    }

    private void touch_start(float x, float y) {
        Recognition.addStroke(x, y);
        // Cancelling the pending writingDone joins consecutive strokes into one recognition.
        mHandler.removeMessages(CallaMsgHandler.writingDone);
        mColorPaint.prepare();
        mX = x;
        mY = y;
        mWriting = true;
    }

    private void touch_move(float x, float y) {
        if (mWriting) {
            mColorPaint.drawLine((int) mX, (int) mY, (int) x, (int) y, mCanvas);
            // Bounding box of the segment grown by STROKE_GAP and clamped to the view. Example: mX
            // 50 and x 60 give left max(0, -50) = 0 and right 160.
            mDirtyRect.left = (int) Math.max(0, Math.min(mX, x) - STROKE_GAP);
            mDirtyRect.right = (int) Math.min(mWidth, Math.max(mX, x) + STROKE_GAP);
            mDirtyRect.top = (int) Math.max(0, Math.min(mY, y) - STROKE_GAP);
            mDirtyRect.bottom = (int) Math.min(mHeight, Math.max(mY, y) + STROKE_GAP);
            invalidate(mDirtyRect);
            mX = x;
            mY = y;

            // If Recognition refuses the point, recognition starts at once instead of waiting for
            // the delay.
            if (!Recognition.addStroke(x, y)) {
                mHandler.sendMessage(mHandler.obtainMessage(CallaMsgHandler.writingDone));
            }
        }
    }

    private void touch_up() {
        // Send delay msg to decide decode begin or not.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(CallaMsgHandler.writingDone),
                mDelayTime);
        // The (-1, 0) point marks the end of the stroke for Recognition.
        Recognition.addStroke(-1, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mWillWriting = true;
            // Mode 0 always accepts; other modes accept while a session is running or when the
            // touch is at or above the limit.
            if (mStrokeMode == 0 || mWriting || y <= mFullScreenMinY) {
                touch_start(x, y);
                mPointInView = true;
            } else {
                mWillWriting = false;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Leaving the view closes the stroke as if lifted, and re-entering starts a new
            // stroke.
            if ((x > 0 && x < mWidth) && (y > 0 && y < mHeight)) { // Touch point in view
                if (mPointInView) {
                    touch_move(x, y);
                } else { // Re-entering the view after having left it
                    touch_start(x, y);
                    mPointInView = true;
                }
            } else if (mPointInView) {
                touch_up();
                mPointInView = false;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // A stroke that left the view was closed then.
            if (mWriting && mPointInView) {
                // In full-screen view mode, an unaccepted stroke is treated as a tap. The drawing
                // is cleared and the touch is forwarded with y shifted by mTopDiff. Then the
                // stroke and prediction buffer are reset, and no writingDone is scheduled.
                if (CallaData.ImeDataInfo.currentViewMode == CallaData.ImeDataInfo.ViewMode.FULL_SCREEN
                        && !Recognition.isStrokeSatisfied()) {
                    clear();
                    CallaMsgHandler.sendMsg(CallaMsgHandler.fakeTouchEvent, (int)x, (int)(mTopDiff + y),
                            null);
                    Recognition.resetStroke();
                    CallaMsgHandler.sendMsg(CallaMsgHandler.updateCandidate, null);
                    CallaMsgHandler.sendMsg(CallaMsgHandler.clearPredictionBuf);
                    mWriting = false;
                } else {
                    touch_up();
                }
            }
            break;
        }
        return mWillWriting;
    }

    /**
     * True from a stroke's start until writingDone runs or the stroke is forwarded as a tap.
     */
    public boolean isWriting() {
        return mWriting;
    }
}

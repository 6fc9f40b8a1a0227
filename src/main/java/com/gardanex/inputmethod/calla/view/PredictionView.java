/*
 * Shows the predicted words held in Recognition as rows of button-height cells, with a one-key
 * NEXT keyboard pinned to the bottom-right corner. The inner content view lays out the words again
 * on every draw. During that pass it hit-tests the last touch point against each cell and stores
 * the index under the finger. On finger up, that stored index picks the word sent through
 * CallaMsgHandler. Touch handling only records coordinates and invalidates, so selection always
 * reflects the most recent draw, which also sets the NEXT key's visibility from whether every
 * prediction fitted.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.gardanex.inputmethod.calla.R;
import com.gardanex.inputmethod.calla.data.CallaMsgHandler;
import com.gardanex.inputmethod.calla.data.Recognition;

public class PredictionView extends PanelContainer {

    /**
     * Static switch read on every draw; while false the panel draws only its bottom divider and
     * hides the NEXT key.
     */
    public static boolean mPrediction = false;
    private CallaKeyboardView mKeyboardNext;
    private ContentView mContentView = null;

    public PredictionView(Context context) {
        super(context);

        mContentView = new ContentView(context);
        mContentView.setId(666);
        addView(mContentView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // add view for 'NEXT' button
        mKeyboardNext = new CallaKeyboardView(context, null);
        mKeyboardNext.setPopupParent(this);
        mKeyboardNext.setKeyboard(new CallaKeyboard(context, R.xml.kb_next));
        mKeyboardNext.setBackgroundColor(Color.TRANSPARENT);
        mKeyboardNext.setPadding(0, 0, 0, 0);
        // The key is one button square, anchored bottom-right; the content layout keeps the
        // matching cell on the last word row free for it.
        RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(CallaViewInfo.buttonSize, CallaViewInfo.buttonSize);
        nextParams.setMargins(0, 0, 1, 1);
        nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(mKeyboardNext, nextParams);
    }

    /**
     * Only the NEXT key gets this popup parent; the content view's preview popup is unaffected.
     */
    public void setPopupParent(View view) {
        mKeyboardNext.setPopupParent(view);
    }

    /**
     * The size passed here is the area the content view wraps and truncates words within.
     */
    public void reSize(int width, int height) {
        mContentView.reSize(width, height);
    }

    private class ContentView extends View {
        private CallaPopup mPreviewPopup;
        /**
         * Text size is buttonSize minus this gap, and each multi-letter word gets this gap as
         * padding on both sides.
         */
        private final static int TEXT_GAP = 10;
        private int mWidth = -1, mHeight = -1;
        private Drawable mSelectionHighlight = null;
        private Paint mTextPaint = null;
        private Paint mLinePaint = null;
        /**
         * View-space touch point, -1 while no finger is down; the raw values are screen
         * coordinates used to place the preview.
         */
        private int mTouchX = -1, mTouchY = -1;
        /**
         * Index of the prediction under the finger as found by the last onDraw, -1 if none; read
         * on ACTION_UP.
         */
        private int mSelected = -1;
        private int mRawTouchX = 0, mRawTouchY = 0;
        private static final int MAX_CAND = 9;

        public ContentView(Context context) {
            super(context);

            mPreviewPopup = new CallaPopup(context);
            mWidth = CallaViewInfo.buttonSize;
            mHeight = CallaViewInfo.buttonSize;
            mSelectionHighlight = context.getResources().getDrawable(
                    android.R.drawable.list_selector_background);
            // Forcing the pressed state makes the highlight always draw as pressed.
            mSelectionHighlight.setState(new int[]{android.R.attr.state_enabled,
                    android.R.attr.state_focused, android.R.attr.state_window_focused,
                    android.R.attr.state_pressed});
            mTextPaint = new Paint();
            mTextPaint.setColor(Color.MAGENTA);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextSize(CallaViewInfo.buttonSize - TEXT_GAP);
            mTextPaint.setStrokeWidth(0);

            mLinePaint = new Paint();
            mLinePaint.setColor(Color.DKGRAY);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(1);
        }

        /**
         * The UNSPECIFIED specs do not matter, because onMeasure ignores them and reports the
         * stored size.
         */
        public void reSize(int width, int height) {
            mWidth = width;
            mHeight = height;
            measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (null == canvas) {
                return;
            }
            if (!mPrediction || null == Recognition.predictions || Recognition.predictions.length < 1) {
                canvas.drawLine(0, mHeight - 1, mWidth, mHeight - 1, mLinePaint);
                mKeyboardNext.setVisibility(View.INVISIBLE);
                return;
            }
            int i, width, x = 0, y = 0;
            float descent = mTextPaint.descent();
            // Reset on each draw so an index from an earlier layout cannot be committed when the
            // finger is over no word.
            mSelected = -1;
            for (i = 0; i < Recognition.predictionLength && i < MAX_CAND; i++) {
                // A single character gets exactly one button; longer words get text width plus two
                // gaps, at least one button. Example: buttonSize 60 and text 70 wide gives 70 + 20
                // = 90.
                width = (Recognition.predictions[i].length() == 1) ? CallaViewInfo.buttonSize
                        : ((int)mTextPaint.measureText(Recognition.predictions[i]) + TEXT_GAP * 2);
                if (width < CallaViewInfo.buttonSize) {
                    width = CallaViewInfo.buttonSize;
                }
                // Start a new row when the word overflows the width, or when it would reach the
                // NEXT cell on the last row, where y lies in (mHeight - 2b, mHeight - b]. The x >
                // 0 test never wraps a word that already starts a row. Example: mHeight 180 and b
                // 60 make y = 120 the last row.
                if (x > 0 && ((x + width > mWidth)
                        || (y > mHeight - CallaViewInfo.buttonSize * 2
                        && y <= mHeight - CallaViewInfo.buttonSize
                            && x + width > mWidth - CallaViewInfo.buttonSize))) {
                    x = 0;
                    y += CallaViewInfo.buttonSize;
                    // Breaking here leaves i below predictionLength, which later shows the NEXT
                    // key.
                    if (y > mHeight - CallaViewInfo.buttonSize) {
                        break; // No room for another row
                    }
                }

                String drawWord = Recognition.predictions[i];
                // A word too wide even at the start of a row keeps max(mWidth / buttonSize - 2, 3)
                // characters plus "...". Example: mWidth 300 and buttonSize 60 gives max(3, 3) = 3
                // characters.
                if (x + width > mWidth) {
                    int end = Math.max(mWidth / CallaViewInfo.buttonSize - 2, 3);
                    if (end > drawWord.length()) {
                        end = drawWord.length();
                    }
                    drawWord = drawWord.substring(0, end) + "...";
                    width = (int)mTextPaint.measureText(drawWord) + TEXT_GAP * 2;
                }
                int margin = (int)((width - mTextPaint.measureText(drawWord)) / 2);

                // The cell test is half-open, so a touch on a shared border belongs to the left or
                // upper cell.
                if (mTouchX > x && mTouchX <= (x + width) && mTouchY > y
                        && mTouchY <= y + CallaViewInfo.buttonSize) { // Touching the word

                    canvas.translate(x, y);
                    mSelectionHighlight.setBounds(0, 0, width, CallaViewInfo.buttonSize);
                    mSelectionHighlight.draw(canvas);
                    canvas.translate(-x, -y);

                    mSelected = i;

                    // mRawTouchX - mTouchX is the view's screen x; adding x + width / 2 centres
                    // the preview over the cell, and y puts it one button above the cell's top.
                    int previewX = mRawTouchX + x + width / 2 - mTouchX;
                    int previewY = mRawTouchY + y - mTouchY - CallaViewInfo.buttonSize;
                    mPreviewPopup.showPreview(null, Recognition.predictions[i],
                            previewX, previewY, false, false);
                }
                // The baseline sits one descent above the cell bottom so descenders stay inside
                // the cell.
                canvas.drawText(drawWord, x + margin, y + CallaViewInfo.buttonSize
                        - (int) descent, mTextPaint);
                x += width;
            }

            if (mSelected == -1) {
                mPreviewPopup.dismiss();
            }

            // i stops short of predictionLength when rows ran out or MAX_CAND was reached.
            if (i < Recognition.predictionLength) {
                if (mKeyboardNext.getVisibility() != View.VISIBLE) {
                    mKeyboardNext.setVisibility(View.VISIBLE);
                }
            } else {
                mKeyboardNext.setVisibility(View.INVISIBLE);
            }

            canvas.drawLine(0, mHeight - 1, mWidth, mHeight - 1, mLinePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent me) {
            // Coordinates are stored before the switch for every action, so the redraw it triggers
            // hit-tests the latest point.
            int x = (int) me.getX();
            int y = (int) me.getY();
            mRawTouchX = (int) me.getRawX();
            mRawTouchY = (int) me.getRawY();
            mTouchX = x;
            mTouchY = y;
            switch (me.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    invalidate();
                    break;
                // The touch point is cleared before invalidating so the redraw shows no highlight.
                // The commit uses the index from the last draw, checked against the current array
                // bounds.
                case MotionEvent.ACTION_UP:
                    mPreviewPopup.dismiss();
                    mTouchX = -1;
                    mTouchY = -1;
                    if (mSelected > -1 && null != Recognition.predictions
                            && mSelected < Recognition.predictions.length) {
                        CallaMsgHandler.sendMsg(CallaMsgHandler.playSound);
                        CallaMsgHandler.sendMsg(CallaMsgHandler.commitWord,
                                Recognition.predictions[mSelected]);
                        CallaMsgHandler.sendMsg(CallaMsgHandler.updateCandidate, null);
                        CallaMsgHandler.sendMsg(CallaMsgHandler.addPredictionBuf,
                                Recognition.predictions[mSelected]);
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Clearing only mTouchX is enough, because -1 never exceeds a cell's left
                    // edge; the redraw then finds no selection and dismisses the preview.
                    if (y < 0 || y > mHeight || x < 0 || x > mWidth) {
                        mTouchX = -1;
                    }
                    invalidate();
                    break;
            }
            return true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Until both sizes are set, no measured dimension is reported here.
            if (mWidth != -1 && mHeight != -1) {
                setMeasuredDimension(mWidth, mHeight);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // The preview popup lives in its own window, so it is dismissed when this window stops
            // being visible.
            if (visibility != View.VISIBLE) {
                mPreviewPopup.dismiss();
            }
        }

    }
}

/*
 * Lays out and paints the prediction words held in the static Recognition fields into an offscreen
 * bitmap, then shows that bitmap and handles taps on it. drawContent must run first: it computes
 * one Rect per shown word, sizes the bitmap and the view, and sets mPredictionNum, mOverflowIndex
 * and mIsScreenMode, which onDraw and onTouchEvent then read. A touch stores its coordinates and
 * invalidates the view. onDraw then finds the word under the finger, highlights it, opens the
 * preview popup and records its index in mSelected. On ACTION_UP the selected word is sent out
 * through CallaMsgHandler.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.gardanex.inputmethod.calla.data.CallaMsgHandler;
import com.gardanex.inputmethod.calla.data.Recognition;

import java.util.ArrayList;
import java.util.List;

/**
 * Candidate list View
 */
public class ContentView extends View {
	/**
	 * Offscreen picture of every laid-out word, built by drawContent and recycled and replaced on
	 * each call that finds words.
	 */
	private Bitmap mBitmap;
	private CallaPopup mPreviewPopup;

	private Paint mTextPaint;

	/**
	 * Subtracted from the button size to get the font size, and also used as padding: per
	 * character in row mode, per word side in full-screen mode.
	 */
	private final int TEXT_GAP = 10;
	private final int mBackgroundColor = 0xFF212421;
	private final int mTextColor = 0xFFFFFFFF;
	private final int mPredictColor = 0xFFFF00FF;

	/**
	 * Subtracted from the row bottom so the text baseline sits inside each button-high row.
	 */
	private float mTextDescent = 0;
	private Drawable mSelectionHighlight = null;
	/**
	 * Touch position relative to this view, compared against the word rectangles in onDraw.
	 */
	private int mTouchX, mTouchY;
	private int mWidth = 0;
	private int mHeight = 0;

	/**
	 * True after drawContent lays out in the multi-row full-screen form, where the root is drawn
	 * before each word and the popup shows root plus word.
	 */
	private boolean mIsScreenMode = false;
	/**
	 * Set only when drawContent placed at least one word; onDraw draws nothing while it is false.
	 */
	private boolean mHasCanvas = false;

	/**
	 * Number of characters kept when an overflowing word is cut and "..." is appended; drawContent
	 * recomputes it from the width of one Han character.
	 */
	private int mMaxWordsInOneRow = 10;
	private final static String POSTFIX_WORD = "...";

	public boolean mMouseDown = false;// 鼠标按键是否按下
	/**
	 * Index into Recognition.predictions of the word found under the finger by the last onDraw, or
	 * -1; onTouchEvent commits it on ACTION_UP.
	 */
	private int mSelected = -1;// 点击选中的词索引
	private final static int MAX_PREDICTION = 512;
	/**
	 * One hit rectangle per word index, created lazily in drawContent and reused by later calls.
	 */
	private Rect[] mRect = new Rect[MAX_PREDICTION];// 置顶词游标矩形大小

	/**
	 * Screen coordinates, used only to place the preview popup.
	 */
	private int mRawTouchX = 0, mRawTouchY = 0;

	private Rect mDirtyRect = new Rect();

	/**
	 * Indices of words too wide for a row, which are drawn cut to mMaxWordsInOneRow characters
	 * plus "...".
	 */
	private List<Integer> mOverflowIndex = new ArrayList<Integer>();

	/**
	 * Count of words placed by the last drawContent, which can be fewer than
	 * Recognition.predictionLength.
	 */
	public int mPredictionNum = 0;// 结果词数目

	public ContentView(Context context) {
		super(context);
		mPreviewPopup = new CallaPopup(context);// 彈出显示的置顶词
		mTextPaint = new Paint();
		mTextPaint.setColor(mTextColor);// 置顶词颜色
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStrokeWidth(0);
		CallaViewInfo.getWindowInfo(context);
		// With a buttonSize of 60 the text size is 50.
		mTextPaint.setTextSize(CallaViewInfo.buttonSize - TEXT_GAP);// 字体大小
		mTextDescent = mTextPaint.descent();
		mSelectionHighlight = context.getResources().getDrawable(
				android.R.drawable.list_selector_background);// 获取文字背景图片
		// The highlight is held in the pressed and focused state, so drawing it always shows the
		// selected look.
		mSelectionHighlight.setState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused, android.R.attr.state_window_focused,
				android.R.attr.state_pressed });
		mMouseDown = false;// 鼠标按下的初始化为false
	}

	/**
	 * 显示置顶词
	 * 
	 * @param state 大于0 最多显示的置顶词数目
	 *            其他值 全屏显示，-1时计入根词宽度
	 * @return -1-没有置顶词 其他值-置顶词的宽度
	 */
	public int drawContent(int state) {
		if (Recognition.predictionRoot == null) {// 没有识别结果，预测根词
			return -1;
		}

		int rootWidth = 0;
		// Only state -1 measures the root; any other non-positive state lays out with rootWidth 0.
		if (state == -1) {
			rootWidth = (int) mTextPaint.measureText(Recognition.predictionRoot);// 预测根词的宽度
		}
		int kbWidth = CallaViewInfo.width;
		int kbHeight = CallaViewInfo.buttonSize;
		int left = 0;// 控件长度

		mOverflowIndex.clear();

		if (state > 0) {
			mIsScreenMode = false;// 非全屏模式，最多显示state个置顶词
			int maxWidth = CallaViewInfo.width - CallaViewInfo.buttonSize;
			// Characters per row: with maxWidth 660 and a Han character 50 wide this gives 660/50
			// - 3 = 10.
			mMaxWordsInOneRow = maxWidth
					/ (int) mTextPaint.measureText("\u6c49") - 3;// 一行能显示的字数
			int predictLen;
			mPredictionNum = 0;
			for (predictLen = 0; predictLen < state
					&& predictLen < Recognition.predictionLength; predictLen++) {
				String ps = Recognition.predictions[predictLen];// 获取一个预测词
				int deta = (int) mTextPaint.measureText(ps);// 当前词宽
				// A word takes at least one button width plus TEXT_GAP per character; an 80 px
				// two-character word becomes 80 + 20 = 100.
				if (deta < CallaViewInfo.buttonSize) {
					deta = CallaViewInfo.buttonSize; // 如果词宽小于一个按键宽度
				}
				deta += Recognition.predictions[predictLen].length() * TEXT_GAP;// 每个字加上间距

				// The first word is never rejected here, so at least one word is placed whenever
				// state and predictionLength are both positive.
				if ((left + deta) > maxWidth && left != 0) {// 下一个置顶词已经超出显示窗口
					break;
				} else {
					if (mRect[predictLen] == null) {
						mRect[predictLen] = new Rect();
					}
					mRect[predictLen].left = left;
					left += deta;
					// A word wider than the row on its own gets a right edge of mMaxWordsInOneRow
					// + 2 Han characters, room for the cut text and the suffix.
					if (left > maxWidth) {// 当前词宽超出控件范围
						mOverflowIndex.add(predictLen);
						left = (int) mTextPaint.measureText("\u6c49")
								* (mMaxWordsInOneRow + 2);// 预测词显示在一行排不下
					}
					mRect[predictLen].right = left;
					mRect[predictLen].top = 0;// 运行到这一步说明增加了下一个置顶词也没有超出屏幕
					mRect[predictLen].bottom = CallaViewInfo.buttonSize;// 所以predictLen的值，也就是最终结果赋给mPredictionNum
				}
			}

			// After a break the loop counter equals the number of words placed.
			mPredictionNum = predictLen;
			// The bitmap width shrinks to the placed words instead of the whole window.
			kbWidth = left;
		} else {// 全屏
			mIsScreenMode = true;// 全屏时的排列模式
			// Full-screen mode wraps words into as many rows as needed across the full window
			// width.
			int maxWidth = kbWidth;
			mMaxWordsInOneRow = maxWidth
					/ (int) mTextPaint.measureText("\u6c49") - 3;// 一行能显示的字数
			kbHeight = CallaViewInfo.buttonSize;
			int predictLen;
			mPredictionNum = 0;
			for (predictLen = 0; predictLen < Recognition.predictionLength; predictLen++) {
				String ps = Recognition.predictions[predictLen];// 获取一个预测词
				int deta = rootWidth + (int) mTextPaint.measureText(ps);// 长度为根词+置顶词的宽度
				if (deta > maxWidth) {// 长度超过控件范围
					// Only the text decides the overflow, and only a word longer than the cut
					// length can be cut.
					if (ps.length() > mMaxWordsInOneRow) {
						mOverflowIndex.add(predictLen);
					}
					// The width is capped at one row even when the word is not marked for cutting.
					deta = maxWidth;
				}

				if (deta < CallaViewInfo.buttonSize) {// 长度小于一个标准按键的宽度则置为标准按键宽度
					deta = CallaViewInfo.buttonSize;
				}
				// A word already a full row wide gets no side gaps, so it still fits on one row.
				if (deta < maxWidth) {
					deta += TEXT_GAP * 2;// 置顶词长度小于最大宽度时加上间距
				}
				// Wrapping starts a new row one button lower; a word that begins a row never
				// wraps.
				if ((left + deta) > maxWidth && left != 0) {// 超出一行宽度则换行
					left = 0;
					kbHeight += CallaViewInfo.buttonSize;
				}
				if (mRect[predictLen] == null) {
					mRect[predictLen] = new Rect();// 将拿到的预测词，赋给一个矩形结构
				}
				mRect[predictLen].left = left;// 记录预测词矩形实际坐标
				left += deta;
				if (left > maxWidth) {
					left = maxWidth;
				}
				mRect[predictLen].right = left;
				mRect[predictLen].top = kbHeight - CallaViewInfo.buttonSize;// 标记起始位置
				mRect[predictLen].bottom = kbHeight;
			}
			mPredictionNum = predictLen;
			kbWidth = CallaViewInfo.width;
			// The bitmap is at least the window height less one button, plus half a button below:
			// height 400, button 60 and one row give 60, then 340, then 370.
			if (kbHeight < (CallaViewInfo.height - CallaViewInfo.buttonSize)) {
				kbHeight = CallaViewInfo.height - CallaViewInfo.buttonSize;
			}
			kbHeight += (CallaViewInfo.buttonSize >> 1);
		}
		// With no words onDraw is disabled through mHasCanvas and the caller gets -1.
		if (mPredictionNum < 1) {
			mHasCanvas = false;
			return -1;
		}
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mBitmap = Bitmap.createBitmap(kbWidth, kbHeight,
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(mBitmap);
		canvas.drawColor(mBackgroundColor);
		mWidth = kbWidth;
		mHeight = kbHeight;
		// Moves the view by the change in size and remeasures it, so onMeasure reports the new
		// mWidth and mHeight.
		offsetLeftAndRight(mWidth - getWidth());
		offsetTopAndBottom(mHeight - getHeight());
		measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(mHeight,
						MeasureSpec.UNSPECIFIED));
		mTextPaint.setColor(mTextColor);
		for (int i = 0; i < mPredictionNum
				&& i < Recognition.predictionLength; i++) {
			String word = Recognition.predictions[i];// 获取置顶词
			int margin = 0;
			// Cut words start TEXT_GAP from the left; others are centred, so a 60 px word in a 100
			// px rectangle gets a margin of 20.
			if (mOverflowIndex.contains(i)) {
				word = word.substring(0, mMaxWordsInOneRow) + POSTFIX_WORD;
				margin = TEXT_GAP;
			}
			else {
				margin = (int) ((mRect[i].width() - mTextPaint
						.measureText(word)) / 2);  // 文字横向开始位置
			}
			int y = mRect[i].top + CallaViewInfo.buttonSize
					- (int) mTextDescent;   		// 文字竖向开始位置
			if (mIsScreenMode) {
				// The root and word are centred as a pair: the root uses the text colour, the word
				// the prediction colour, and the paint colour is restored for the next word.
				margin -= (rootWidth / 2);
				canvas.drawText(Recognition.predictionRoot, mRect[i].left
						+ margin, y, mTextPaint);
				mTextPaint.setColor(mPredictColor);
				canvas.drawText(word, mRect[i].left + margin + rootWidth, y,
						mTextPaint);
				mTextPaint.setColor(mTextColor);
			} else {
				canvas.drawText(word, mRect[i].left + margin, y, mTextPaint);
			}
		}
		mHasCanvas = true;

		return kbWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas != null && mHasCanvas) {
			if (Recognition.predictionRoot == null) {// 识别结果为空直接返回
				return;
			}
			// The prebuilt bitmap is copied each frame, and the pressed word's highlight is drawn
			// on top of it.
			canvas.drawBitmap(mBitmap, 0, 0, null);// 先绘制一个做背景，再在canvas中绘制将要显示的图标
			// Reset on every draw, so the selection reflects only the current touch.
			mSelected = -1;// 选中的为初始值为-1
			if (mMouseDown && Recognition.predictionLength > 0) {
				int rootWidth = 0;
				if (mIsScreenMode) {
					// Measured again here because drawContent does not keep its rootWidth.
					rootWidth = (int) mTextPaint.measureText(Recognition.predictionRoot);
				}
				for (int i = 0; i < mPredictionNum
						&& i < Recognition.predictionLength; i++) {
					// Rectangles are in row order, so rows above the touch are skipped and the
					// scan stops at the first row below it.
					if (mTouchY > mRect[i].bottom) {// 鼠标按下点y值超出矩形
						continue;
					}
					if (mTouchY < mRect[i].top) {// 鼠标按下点y值低于矩形
						break;
					}
					String word = Recognition.predictions[i];// 获取置顶词
					if (mOverflowIndex.contains(i)) {
						word = word.substring(0, mMaxWordsInOneRow)
								+ POSTFIX_WORD;
					}
					if (mRect[i].contains(mTouchX, mTouchY)) {// 按下点包含在置顶词矩形
						mSelectionHighlight.setBounds(mRect[i].left,
								mRect[i].top, mRect[i].right,
								mRect[i].bottom);
						// The text is drawn again over the highlight so the word stays visible.
						mSelectionHighlight.draw(canvas);
						int margin = (int) ((mRect[i].width() - mTextPaint
								.measureText(word)) / 2);// 文字居中
						if (mIsScreenMode) {
							margin -= (rootWidth / 2);
						}
						int y = mRect[i].top + CallaViewInfo.buttonSize
								- (int) mTextDescent;
						if (mIsScreenMode) {
							canvas.drawText(Recognition.predictionRoot,
									mRect[i].left + margin, y, mTextPaint);
							mTextPaint.setColor(mPredictColor);
							canvas.drawText(word, mRect[i].left + margin
									+ rootWidth, y, mTextPaint);
							mTextPaint.setColor(mTextColor);
						} else {
							canvas.drawText(word, mRect[i].left + margin, y,
									mTextPaint);
						}
						mSelected = i;

						// Converts the rectangle to screen coordinates with the raw-minus-local
						// offset, one button above its top: raw x 300, local x 120 and centreX 150
						// give left 330.
						int left = mRawTouchX + mRect[i].centerX()
								- mTouchX;
						int top = mRawTouchY + mRect[i].top
								- mTouchY - CallaViewInfo.buttonSize;
						if (mIsScreenMode) {
							// When the popup would sit within 100 px of the screen top, it moves
							// to the window's horizontal centre at the window height.
							if (top < 100) {
								left = CallaViewInfo.width >> 1;
								top = CallaViewInfo.height;
							}
							mPreviewPopup.showPreview(null,
									Recognition.predictionRoot + word, left,
									top, false, false);
						} else {
							mPreviewPopup.showPreview(null, word, left, top,
									false, false);
						}

						break;
					}// if (mRect[i].contains(mTouchX, mTouchY))
				}// for (int i = 0; i < mPredictionNum; i++)
			}// if (mMouseDown)
			// No word under the finger, for example after sliding off every word, closes the
			// popup.
			if (mSelected == -1) {
				mPreviewPopup.dismiss();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mTouchX = (int) event.getX();
		mTouchY = (int) event.getY();
		mRawTouchX = (int) event.getRawX();
		mRawTouchY = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mMouseDown = true;
			break;
		case MotionEvent.ACTION_CANCEL:
			mPreviewPopup.dismiss();
			mMouseDown = false;
			break;
		case MotionEvent.ACTION_UP:
			mPreviewPopup.dismiss();
			mMouseDown = false;
			// mSelected comes from the last onDraw, so the committed word is the one under the
			// finger before the lift, checked against the current predictionLength.
			if (mSelected > -1 && mSelected < Recognition.predictionLength) {
				String word = Recognition.predictions[mSelected];// 获取选中的词
				CallaMsgHandler.sendMsg(CallaMsgHandler.playSound);
				CallaMsgHandler.sendMsg(CallaMsgHandler.commitWord, word); // 发送选中的候选词
				// After the sound and commit messages, full-screen mode hides the predictions,
				// while row mode refreshes the candidates and buffers the word.
				if (mIsScreenMode) {
					CallaMsgHandler.sendMsg(CallaMsgHandler.hidePrediction);
				} else {
					CallaMsgHandler.sendMsg(CallaMsgHandler.updateCandidate, null);
					CallaMsgHandler.sendMsg(CallaMsgHandler.addPredictionBuf, word);
				}
			}
			break;
		}
		if (mIsScreenMode) {
			mDirtyRect.left = 0;
			mDirtyRect.right = mWidth;
			// Only a band two buttons above and below the touch is redrawn: touch y 500 and button
			// 60 give 380 to 620, clipped to the view.
			mDirtyRect.top = Math.max(0, mTouchY - (CallaViewInfo.buttonSize << 1));
			mDirtyRect.bottom = Math.min(mHeight, mTouchY + (CallaViewInfo.buttonSize << 1));
			invalidate(mDirtyRect);
		} else {
			invalidate();
		}
		// Every event is consumed, so the view also receives the ACTION_UP that commits the word.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reports the size from the last drawContent and ignores the parent's constraints; it is 0
		// by 0 until then.
		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Hiding the window closes the popup and clears the pressed state, so no highlight is
		// drawn when the view returns.
		if (visibility != View.VISIBLE) {
			mPreviewPopup.dismiss();
			mMouseDown = false;
		}

	}
}

/*
 * A Paint that draws handwriting strokes whose colour and shape at each pixel come from a native
 * library, which CallaLibrary loads once per process; every public method returns at once if that
 * load failed. init checks and stores style, width, colour and gradient rate, passes them to
 * native initializePen, and picks the stroke width and cap. drawLine hands the segment to native
 * prepareLine and then either draws one plain line for style 0 with a single colour below 15, or
 * walks the segment pixel by pixel with Bresenham and asks getPoints for each pixel's colour and
 * shape. The mPoints buffer and mCanvas are reused across calls.
 */
package com.gardanex.inputmethod.calla;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.data.CallaLibrary;

/**
 * This class is used to draw colorful stroke. When user write characters, this
 * class will be used. Paint method can be set to draw lines in different way.
 */

public class HWColorPaint extends Paint {
    private RectF mDrawingRect = new RectF();
    private Path mStrokePath = null;
    private Canvas mCanvas = null;
    /**
     * Scratch buffer filled by getPoints: index 0 holds the colour, index 1 a shape kind or point
     * count, and later indices hold coordinates; style 3 reads up to index 29.
     */
    private int[] mPoints = new int[40];

    private int mStyle = 0;        //The method of paint.
    private int mWidth = 1;        //line width of system paint.
    private int mColorIndex = 1;   //The kind of color, such as blue.
    private int mChangeRate = 30;  //The rate of color gradient.

    /**
     * Static, so the library load is attempted in each constructor until it succeeds once.
     */
    private static boolean mIsLibraryLoaded = false;

    /**
     * Colours below 15 are single colours that drawLine and drawRectF draw with the plain system
     * pen in style 0; 100 to 112 form the multi-colour range.
     */
    private static final int SINGLE_COLOR_TOP = 15;
    private static final int MULTI_COLOR_BASE = 100;
    private static final int MULTI_COLOR_TOP = 113;

    public HWColorPaint() {
        if (mIsLibraryLoaded == false) {
            mIsLibraryLoaded = CallaLibrary.loadLibrary(CallaData
                    .getExtraNode("colorPen", CallaData.tagArray[2]));
        }

        mStrokePath = new Path();

        setAntiAlias(true);
        setStrokeJoin(Paint.Join.ROUND);
        setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     *
     * @param style
     *            The method of paint.
     * @param width
     *            The pixel's size of the line.
     * @param color
     *            The kind of color, such as blue.
     * @param changeRate
     *            The rate of color gradient.
     */
    public void init(int style, int width, int color, int changeRate) {
        if (mIsLibraryLoaded == false) {
            return;
        }

        if (style > -1 && style < 4)
            mStyle = style;

        if (width > -1 && width < 6) {
            // Width index 0 to 5 maps to odd widths 1 to 11; for example, 2 gives 5. Out-of-range
            // values keep the previous width.
            mWidth = (width << 1) + 1;
        }

        if (color > -1 && color < MULTI_COLOR_TOP) {
            // Inputs 15 to 99 are shifted by 85 into the multi-colour range and clamped to 112: 15
            // gives 100, 27 gives 112 and 40 gives 125, which is clamped to 112.
            if (color >= SINGLE_COLOR_TOP && color < MULTI_COLOR_BASE) {
                mColorIndex = color + 85;
                if (mColorIndex > MULTI_COLOR_TOP - 1)
                    mColorIndex = MULTI_COLOR_TOP - 1;
            } else {
                mColorIndex = color;
            }
        }

        if (changeRate > 9 && changeRate < 81)
            mChangeRate = changeRate;

        initializePen(mStyle, mColorIndex, mWidth, mChangeRate);

        // Stroke width defaults to mWidth + 2; style 0 overrides it with 2 * mWidth + 2, so width
        // index 2 gives mWidth 5 and a stroke of 12.
        setStrokeWidth(mWidth + 2);

        switch (mStyle) {
        case 0:
            setStrokeCap(Paint.Cap.ROUND);
            setStrokeWidth((mWidth << 1) + 2);
            break;
        case 1:
            setStrokeCap(Paint.Cap.ROUND);
            break;
        case 2:
            setStrokeCap(Paint.Cap.SQUARE);
            break;
        case 3:
            setStrokeCap(Paint.Cap.ROUND);
            break;
        }
    }

    public void setPaintStyle(int style) {
        if (mIsLibraryLoaded == false) {
            return;
        }

        // Unlike init, the setters store the raw value with no range check or colour remapping.
        mStyle = style;
        initializePen(mStyle, mColorIndex, mWidth, mChangeRate);
    }

    public void setPaintWidth(int width) {
        if (mIsLibraryLoaded == false) {
            return;
        }

        mWidth = width;
        initializePen(mStyle, mColorIndex, mWidth, mChangeRate);
    }

    public void setPaintColor(int color) {
        if (mIsLibraryLoaded == false) {
            return;
        }

        mColorIndex = color;
        initializePen(mStyle, mColorIndex, mWidth, mChangeRate);
    }

    public void setPaintChangeRate(int changeRate) {
        if (mIsLibraryLoaded == false) {
            return;
        }

        mChangeRate = changeRate;
        initializePen(mStyle, mColorIndex, mWidth, mChangeRate);
    }

    public void prepare() {
        if (mIsLibraryLoaded == false) {
            return;
        }
        preparePen();
    }

    public void drawLine(int x1, int y1, int x2, int y2, Canvas c) {
        if (mIsLibraryLoaded == false) {
            return;
        }

        // A zero-length segment draws nothing.
        if (c == null || (x1 == x2 && y1 == y2)) {
            return;
        }

        // prepareLine runs before any pixel is requested, and mCanvas is stored because drawPoint
        // draws on it.
        prepareLine(x1, y1, x2, y2);

        mCanvas = c;

        if (mStyle == 0 && mColorIndex < SINGLE_COLOR_TOP) {
            drawLineUseSystemPen(x1, y1, x2, y2);
        } else {
            drawLineByBresenham(x1, y1, x2, y2);
        }
    }

    public void drawRectF(RectF rect, Canvas canvas) {
        if (mIsLibraryLoaded == false) {
            return;
        }

        if (rect == null || canvas == null || rect.left >= rect.right || rect.top >= rect.bottom) {
            return;
        }

        setAntiAlias(true);
        preparePen();
        // A width of 1 lets the gradient branch fill the rectangle with one-pixel vertical lines,
        // each coloured by getPoints at that x and y 0, inset by two pixels on the left and one on
        // the other sides.
        setStrokeWidth(1.0f);

        if (mStyle == 0 && mColorIndex < SINGLE_COLOR_TOP) {
            setColor(getPenColor());
            canvas.drawRect(rect, this);
        } else {
            int l = (int) rect.left + 2;
            int r = (int) rect.right - 1;
            int t = (int) rect.top + 1;
            int b = (int) rect.bottom - 1;

            for (int i = l; i < r; ++i) {
                getPoints(i, 0, mPoints);
                setColor(mPoints[0]);

                canvas.drawLine(i, t, i, b, this);
            }
        }
    }

    private void drawLineUseSystemPen(int xStart, int yStart, int xEnd, int yEnd) {
        setColor(getPenColor());
        mCanvas.drawLine(xStart, yStart, xEnd, yEnd, this);
    }

    private void drawPoint(int x, int y) {
        getPoints(x, y, mPoints);
        setColor(mPoints[0]);

        // In styles 1 and 2, a kind of 2 draws an oval or a square from the box in indices 2 to 5.
        // In style 3, a count n from 1 to 14 draws a polyline: with n of 3 it joins the pairs at
        // indices 2/3, 4/5 and 6/7.
        switch (mStyle) {
        case 1: case 2:
            if (mPoints[1] != 2) {
                mCanvas.drawPoint(x, y, this);
            } else {
                mDrawingRect.left = mPoints[2];
                mDrawingRect.top = mPoints[3];
                mDrawingRect.right = mPoints[4];
                mDrawingRect.bottom = mPoints[5];
                if (mStyle == 1) {
                    mCanvas.drawOval(mDrawingRect, this);
                } else {
                    mCanvas.drawRect(mDrawingRect, this);
                }
            }
            break;
        case 3:
            if (mPoints[1] < 1 || mPoints[1] > 14) {
                mCanvas.drawPoint(x, y, this);
            } else {
                mStrokePath.reset();
                mStrokePath.moveTo(mPoints[2], mPoints[3]);

                for (int i = 4; i < ((mPoints[1] + 1) << 1); i += 2) {
                    mStrokePath.lineTo(mPoints[i], mPoints[i + 1]);
                }
                mCanvas.drawPath(mStrokePath, this);
            }
            break;
        default:
            mCanvas.drawPoint(x, y, this);
        }
    }

    private void drawLineByBresenham(int x1, int y1, int x2, int y2) {
        int dx = x2 >= x1 ? x2 - x1 : x1 - x2;
        int dy = y2 >= y1 ? y2 - y1 : y1 - y2;
        int x_inc = (x2 >= x1 ? 1 : -1);   // increment of x
        int y_inc = (y2 >= y1 ? 1 : -1);   // increment of y
        int cumulative = 0;
        boolean isInterchange = false;

        // Swapping makes dx the longer axis so exactly one pixel is drawn per step along it;
        // isInterchange records which coordinate that step moves.
        if (dy > dx) { // y is the driver
            int temp = dx;
            dx = dy;
            dy = temp;

            isInterchange = true;
        }

        // Tracing (0,0) to (4,2): dx is 4 and dy is 2, the error starts at 0, and the points drawn
        // are (0,0), (1,1), (2,1), (3,2) and (4,2), which is dx + 1 pixels including both ends.
        cumulative = (dy << 1) - dx;  // error correction

        for (int i = 0; i <= dx; ++i) {
            drawPoint(x1, y1);

            if (cumulative >= 0) {
                if (isInterchange) {
                    x1 += x_inc;
                } else {
                    y1 += y_inc;
                }
                cumulative -= (dx << 1);
            }

            if (isInterchange) {
                y1 += y_inc;
            } else {
                x1 += x_inc;
            }
            cumulative += (dy << 1);
        }
    }

    /**
     * Native pen methods; drawLine and drawRectF depend on initializePen having run through init
     * or a setter.
     */
    public native void initializePen(int style, int color,
            int width, int changeRate);

    private native void prepareLine(int x1, int y1, int x2, int y2);

    private native void preparePen();

    private native void getPoints(int x, int y, int[] pointsArray);

    private native int getPenColor();
}

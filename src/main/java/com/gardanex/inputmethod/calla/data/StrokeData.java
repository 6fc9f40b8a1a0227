/*
 * Builds point arrays for the stored strokes. getPrestoredStroke looks up the corner lists by the
 * type's ordinal, fills in points between the corners and packs everything into one short array
 * with end markers. STROKES must therefore keep one entry per StrokeType, in the enum's order.
 */
package com.gardanex.inputmethod.calla.data;

/**
 * Prestored strokes: the gestures that the settings play, and the sample of the stroke demo.
 * A gesture is one straight stroke whose direction tells which gesture it is.
 */
public class StrokeData {

	/**
	 * GestureShower reads its titles by ordinal, so the order of the gestures must stay.
	 */
	public enum StrokeType { SPACE, TAB, BACKSPACE, ENTER, COPY, PASTE, CUT, UNDO, SELECTALL, DRATON }

	// Distance in pixels between two stored points of a stroke.
	private static final int STEP = 5;

	/**
	 * Strokes as lists of corner points, x,y pairs. UNDO has no gesture, so it has no stroke.
	 */
	private static final int[][][] STROKES = {
		{ { 20, 120, 220, 120 } },				// SPACE: to the right
		{ { 120, 220, 120, 20 } },				// TAB: up
		{ { 220, 120, 20, 120 } },				// BACKSPACE: to the left
		{ { 120, 20, 120, 220 } },				// ENTER: down
		{ { 40, 200, 200, 40 } },				// COPY: up to the right
		{ { 40, 40, 200, 200 } },				// PASTE: down to the right
		{ { 200, 40, 40, 200 } },				// CUT: down to the left
		null,									// UNDO
		{ { 200, 200, 40, 40 } },				// SELECTALL: up to the left
		{ { 55, 5, 65, 15 }, { 35, 30, 70, 30, 70, 115, 60, 105 },
			{ 15, 60, 45, 60, 10, 100 }, { 100, 40, 80, 60 }, { 75, 55, 115, 110 } }	// DRATON
	};

	/**
	 * Points are x,y pairs; (-1,0) ends a stroke and (-1,-1) ends the data. Returns null for a
	 * type without strokes.
	 */
	public static short[] getPrestoredStroke(StrokeType type) {
		// Indexed by ordinal, so a StrokeType added without a matching STROKES entry throws
		// ArrayIndexOutOfBoundsException.
		final int[][] strokes = STROKES[type.ordinal()];
		if (strokes == null)
			return null;

		short[] data = new short[4096];
		int n = 0;
		for (int[] corners : strokes) {
			data[n++] = (short) corners[0];
			data[n++] = (short) corners[1];
			for (int i = 2; i < corners.length; i += 2) {
				// Points every STEP pixels along the longer axis of each segment.
				final int x0 = corners[i - 2], y0 = corners[i - 1];
				final int dx = corners[i] - x0, dy = corners[i + 1] - y0;
				// Example: SPACE runs from (20,120) to (220,120), so dx is 200 and steps is 40,
				// giving 40 points 5 pixels apart after the start point; a segment shorter than
				// STEP still gets one point, its end.
				final int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / STEP);
				for (int s = 1; s <= steps; s++) {
					// Multiplying before dividing keeps the last point of each segment exactly on
					// its corner.
					data[n++] = (short) (x0 + dx * s / steps);
					data[n++] = (short) (y0 + dy * s / steps);
				}
			}
			data[n++] = -1;
			data[n++] = 0;
		}
		data[n++] = -1;
		data[n++] = -1;

		// Trimmed to the used length, so callers can rely on result.length.
		short[] result = new short[n];
		System.arraycopy(data, 0, result, 0, n);
		return result;
	}
}

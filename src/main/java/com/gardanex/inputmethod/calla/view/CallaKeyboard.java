/*
 * Extends the framework Keyboard to size its rows from CallaViewInfo.buttonSize and to keep a
 * three-state shift that the framework's boolean cannot hold. CallaKeyboardView reads and advances
 * the state. setShiftState keeps the framework flag in step, so the keyboard counts as shifted for
 * both SHIFT_ON and SHIFT_LOCKED.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

/**
 * A keyboard whose rows fit the panels: every row is one button high, and a key is one button
 * wide unless its layout gives a width. The shift key cycles through the ShiftState values.
 */
public class CallaKeyboard extends Keyboard {

	public enum ShiftState { SHIFT_OFF, SHIFT_ON, SHIFT_LOCKED }

	/**
	 * Starts off; only setShiftState changes it.
	 */
	private ShiftState mShiftState = ShiftState.SHIFT_OFF;

	public CallaKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}

	/**
	 * Only rows without a keyboardMode and rows whose keyboardMode is modeId are loaded.
	 */
	public CallaKeyboard(Context context, int xmlLayoutResId, int modeId) {
		super(context, xmlLayoutResId, modeId);
	}

	@Override
	protected Row createRowFromXml(Resources res, XmlResourceParser parser) {
		Row row = super.createRowFromXml(res, parser);
		// Set after the superclass has parsed the row, overriding whatever defaults the row's
		// layout gave.
		row.defaultHeight = CallaViewInfo.buttonSize;
		row.defaultWidth = CallaViewInfo.buttonSize;
		return row;
	}

	public ShiftState getShiftState() {
		return mShiftState;
	}

	public void setShiftState(ShiftState state) {
		mShiftState = state;
		setShifted(state != ShiftState.SHIFT_OFF);
	}
}

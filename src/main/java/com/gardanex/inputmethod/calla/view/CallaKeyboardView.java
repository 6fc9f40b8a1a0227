/*
 * Turns key events of the framework keyboard view into messages on CallaMsgHandler. onKey maps the
 * program's button codes to messages, cycles the shift state on the shift key and commits any
 * other code as a character. onPress and onRelease show and hide a key preview. The framework's
 * own preview is turned off in the constructor, so only the CallaPopup preview appears. The
 * keyboard set on the view must be a CallaKeyboard for the shift key to work.
 */
package com.gardanex.inputmethod.calla.view;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.gardanex.inputmethod.calla.data.ButtonCode;
import com.gardanex.inputmethod.calla.data.CallaMsgHandler;

/**
 * Keyboard view that is its own key listener: the keys of the input view's buttons become the
 * messages that CallaIME handles, character keys commit their text, and the shift key cycles the
 * keyboard's shift state. A pressed key shows its preview in a CallaPopup.
 */
public class CallaKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener {

	private CallaPopup mPreviewPopup;
	/**
	 * Reused buffer for getLocationOnScreen, so a press allocates no array.
	 */
	private int[] mLocation = new int[2];

	public CallaKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPreviewPopup = new CallaPopup(context);
		setPreviewEnabled(false);
		setOnKeyboardActionListener(this);
	}

	public void onPress(int primaryCode) {
		Keyboard.Key key = findKey(primaryCode);
		if (key == null) {
			return;
		}
		// The preview is centred over the key, in screen coordinates.
		getLocationOnScreen(mLocation);
		// Example: a key at x 40 that is 30 pixels wide, in a view at screen x 0 with no padding,
		// gives a preview x of 55, the key's middle; y is the key's top edge. The last argument is
		// true when the key has a popup keyboard layout.
		mPreviewPopup.showPreview(key.iconPreview, (key.label == null) ? null : key.label.toString(),
				mLocation[0] + getPaddingLeft() + key.x + (key.width >> 1),
				mLocation[1] + getPaddingTop() + key.y, true, key.popupResId != 0);
	}

	public void onRelease(int primaryCode) {
		mPreviewPopup.dismiss();
	}

	public void onKey(int primaryCode, int[] keyCodes) {
		switch (primaryCode) {
		case ButtonCode.codeEnter:
		case ButtonCode.codeBackspace:
		case ButtonCode.codeTab:
		case ButtonCode.codeSpace:
		case ButtonCode.codeDelete:
			CallaMsgHandler.sendMsg(CallaMsgHandler.fakeKeyEvent, primaryCode);
			break;
		case ButtonCode.codeABC:
			CallaMsgHandler.sendMsg(CallaMsgHandler.switchToAbcKb);
			break;
		case ButtonCode.code123:
			CallaMsgHandler.sendMsg(CallaMsgHandler.switchTo123Kb);
			break;
		case ButtonCode.codeExt:
			CallaMsgHandler.sendMsg(CallaMsgHandler.switchToExtKb);
			break;
		case ButtonCode.codeWriting:
			CallaMsgHandler.sendMsg(CallaMsgHandler.switchToHandWriting);
			break;
		case ButtonCode.codeSetting:
			CallaMsgHandler.sendMsg(CallaMsgHandler.willSetting);
			break;
		case ButtonCode.codePunctuation:
			CallaMsgHandler.sendMsg(CallaMsgHandler.showPunctuation);
			break;
		case ButtonCode.codeNext:
			CallaMsgHandler.sendMsg(CallaMsgHandler.prepareScreenPredict);
			break;
		case Keyboard.KEYCODE_SHIFT:
			CallaKeyboard keyboard = (CallaKeyboard) getKeyboard();
			CallaKeyboard.ShiftState[] states = CallaKeyboard.ShiftState.values();
			// Cycles OFF, ON, LOCKED and back to OFF by ordinal, so reordering ShiftState changes
			// the cycle; the cast throws for a plain Keyboard.
			keyboard.setShiftState(states[(keyboard.getShiftState().ordinal() + 1) % states.length]);
			// Redraws every key so that the keys' look follows the new state.
			invalidateAllKeys();
			break;
		default:
			// Any other code is taken as a character; the cast keeps only its low 16 bits.
			commitCharacter((char) primaryCode);
			break;
		}
	}

	public void onText(CharSequence text) {
		CallaMsgHandler.sendMsg(CallaMsgHandler.commitWord, text.toString());
	}

	public void swipeLeft() {
	}

	public void swipeRight() {
	}

	public void swipeDown() {
	}

	public void swipeUp() {
	}

	/**
	 * While shifted, a letter is committed in upper case; a single shift then falls back to off,
	 * and caps lock stays.
	 */
	private void commitCharacter(char c) {
		Keyboard kb = getKeyboard();
		if (kb instanceof CallaKeyboard) {
			CallaKeyboard keyboard = (CallaKeyboard) kb;
			if (keyboard.getShiftState() != CallaKeyboard.ShiftState.SHIFT_OFF) {
				c = Character.toUpperCase(c);
			}
			if (keyboard.getShiftState() == CallaKeyboard.ShiftState.SHIFT_ON) {
				keyboard.setShiftState(CallaKeyboard.ShiftState.SHIFT_OFF);
				invalidateAllKeys();
			}
		}
		CallaMsgHandler.sendMsg(CallaMsgHandler.commitWord, String.valueOf(c));
	}

	private Keyboard.Key findKey(int code) {
		Keyboard kb = getKeyboard();
		if (kb != null) {
			for (Keyboard.Key key : kb.getKeys()) {
				// Matches on the first code only. The first key with that code wins, and null
				// comes back when no keyboard is set or no key matches.
				if (key.codes[0] == code) {
					return key;
				}
			}
		}
		return null;
	}
}

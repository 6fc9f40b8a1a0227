/*
 * Defines integer codes for the keyboard's special buttons, such as enter, backspace, space, tab,
 * delete and the layout switches; all are fixed values with no behaviour.
 */
package com.gardanex.inputmethod.calla.data;

public class ButtonCode {
	/**
	 * Every code lies between 0x0FF0000 and 0x0FFFFFF and no two are equal, so a new code must
	 * avoid these values to be told apart.
	 */
	public static final int codeEnter = 0x0FF0042;
	public static final int codeBackspace = 0x0FF0043;
	public static final int codeMenu = 0x0FFFF07;	
	public static final int code123 = 0x0FFFF00;
	public static final int codeABC = 0x0FFFF01;
	public static final int codeExt = 0x0FFFF02;
	public static final int codeNext = 0x0FFFF04;
	public static final int codeCalla = 0x0FFFF06;
	public static final int codeTab = 0x0FF003D;
	public static final int codeSpace = 0x0FF003E;
	public static final int codeSetting = 0x0FFFFFF;
	public static final int codePunctuation = 0x0FFFFFE;	
	public static final int codeWriting = 0x0FFFF05;	
	public static final int codeKeyPad = 0x0FFFFFA;
	public static final int codeDelete = 0x0FFFF10;
}

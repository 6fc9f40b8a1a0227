package com.gardanex.inputmethod.calla.data;

import android.util.Log;

/**
 * Native entry points of the engine libraries. A native method can only be called after the
 * library that holds it has been loaded through loadLibrary.
 */
public class CallaLibrary {
	private final static String TAG = CallaLibrary.class.getName();
	/**
	 * Callers set these from loadLibrary results, and Recognition checks them before calling the
	 * natives.
	 */
	public static boolean isRecognitionLibraryOk = false;
	public static boolean isConvertionLibraryOk = false;
	public static boolean isExtraMMLibraryOk = false;

	/*
	 * return whether the library was loaded successfully
	 * */
	public static boolean loadLibrary(String library) {
		// A null path returns false without loading anything. System.load needs an absolute file
		// path. Link and security errors are logged and return false.
		boolean r = true;
		if (library == null) {
			r = false;
		} else {
			boolean failed = false;
			try {
				System.load(library);
			} catch (UnsatisfiedLinkError e) {
				failed = true;
				Log.e(TAG, "LoadLibrary failed:" + e.getMessage());
			} catch (SecurityException e) {
				failed = true;
				Log.e(TAG, "LoadLibrary failed:" + e.getMessage());
			} catch (Exception e) {
			}
			//and free memory immediately
			System.gc();
			
			if (failed) {
				r = false;
			}
		}

		return r;
	}

	/**
	 * Initializes the recognition engine with the stroke input mode, the
	 * recognition range, the language parameter and an optional coordinate
	 * frame (null when not writing in a grid)
	 */
	public native static boolean initSCRange(short strokeInputMode,
			short recoRange, long languageParam, short[] frame);

	/**
	 * Recognizes the given strokes
	 * 
	 * @param mtrx[] --
	 *            Input parameter, stroke points; a stroke ends with (-1,0),
	 *            the whole input ends with (-1,-1)
	 * @param received_wrds[] --
	 *            Output parameter, recognition candidates (UTF-16)
	 * @return the number of candidates; 1 denotes a gesture or special
	 *         character
	 */
	public native static int recognizeSC(short[] mtrx, byte[] received_wrds);

	/**
	 * Predicts words following the given word
	 * 
	 * @param word_in --
	 *            Input parameter, the word (UTF-16)
	 * @param prdct_out --
	 *            Output parameter, predicted words (UTF-16), separated by
	 *            \n
	 * @return number of words predicted
	 */
	public native static int predictionSC(byte[] word_in, byte[] prdct_out);

	/**
	 * Obtains the encrypted device ID
	 * 
	 * @param original_data[] --
	 *            Input parameter, original ID
	 * @param encrypted_data[] --
	 *            Output parameter, encrypted ID result
	 * @return Returns true for success, false for failure
	 */
	public native static boolean getDeviceID(byte[] original_data,
			byte[] encrypted_data);

	/**
	 * Verifies an encrypted ID against the user name, the user key and the
	 * ID entered by the user
	 * 
	 * @return Returns true if the ID is valid
	 */
	public native static boolean checkID(byte[] encrypted_data,
			byte[] username, byte[] userkey, byte[] writtenID);

	/**
	 * Converts the text in input with the given conversion code into output
	 */
	public native static boolean autoConvert(byte[] input, byte[] output, long code);
	
}

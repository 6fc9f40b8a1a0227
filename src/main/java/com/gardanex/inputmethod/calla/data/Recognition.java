/*
 * Collects pen points into a static stroke buffer, passes it to the native recognizer and
 * broadcasts the outcome through CallaMsgHandler as key events, menu actions or a candidate
 * string. It also keeps a short buffer of recent text and asks the native predictor for words that
 * can follow it. outputConvert optionally converts text through a second native library.
 * loadRecoLibrary must succeed first: it sets the library flag checked by recognition and creates
 * the prediction buffer, without which mHandler ignores its messages. setHandler registers
 * mHandler so that the prediction-buffer messages reach it, and all state here is static and
 * shared.
 */
package com.gardanex.inputmethod.calla.data;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

public class Recognition {
	/**
	 * Every string passed to or from the native calls uses this charset; Java's "utf-16" encoder
	 * writes a two-byte byte-order mark first, so encoded data is two bytes longer than the text.
	 */
	private static final String ENCODING = "utf-16";

	/**
	 * mResult holds ten candidates at 2 bytes each plus 2 more bytes: 10 * 2 + 2 = 22.
	 */
	private static final int HWRE_CANDNUM = 10;

	/**
	 * Offsets always stay even, and addStroke stops at offset 4086: the last point reaches 4088
	 * and at most four terminator shorts bring it to 4092, within the 4096 slots.
	 */
	private final static int STROKE_SIZE = 4096;
	
	/**
	 * Sum of |dx|+|dy| between successive non-negative points, accumulated only until it reaches
	 * 20, which is enough for the 15 threshold in isStrokeSatisfied.
	 */
	private static float mStrokeLen;
	/**
	 * Suffix of the prediction buffer that produced the current predictions; null when there are
	 * none.
	 */
	public static String predictionRoot = null;
	public static int predictionLength = 0;
	public static String[] predictions = null;//predicted words
	/**
	 * Recent input text used as prediction context; it is null until loadRecoLibrary runs.
	 */
	private static StringBuilder mPredictionCandidate = null;
	/**
	 * Output buffer for predictionSC, 2048 bytes, reused for every call.
	 */
	private static byte[] mPredictionData = new byte[1024*2];

	private static short[] mStroke = new short[STROKE_SIZE];
	// Receives recognized candidate words
	private static byte[] mResult = new byte[HWRE_CANDNUM * 2 + 2];
	/**
	 * Number of shorts written to mStroke, two per point plus any terminators.
	 */
	private static int mOffset = 0;
	
	/**
	 * Parsed as hex from saved settings; any value above zero turns conversion on.
	 */
	private static short mConvertCode = 0x00;
	
	/**
	 * Language the engine was last warmed up for; starting at -1 makes the first load run
	 * activeLibraryTest unless the id is itself -1.
	 */
	private static int mRecoLanguageId = -1; // 0,1,2,3
	
	private static float[] mLastXY = new float[2];
	
	/**
	 * The array and mLastXY are not cleared; offset 0 is enough, because the next point at offset
	 * 0 is not measured against mLastXY.
	 */
	public static void resetStroke() {
		mOffset = 0;
		mStrokeLen = 0;
	}

	public static int getStrokeLength(){
		return mOffset;
	}
	
	/**
	 * Example: points (0,0), (10,0) and (10,8) give 10+8=18, which is above 15, so the input is
	 * satisfied if the buffer did not overflow.
	 */
	public static boolean isStrokeSatisfied(){
		return (mOffset<=STROKE_SIZE-10) && (mStrokeLen > 15)?true:false;
	}
	
	/**
	 * Returns false once the buffer is full; on the point that fills it, the terminators are
	 * appended so the buffer can still be recognized.
	 */
	public static boolean addStroke(float x, float y) {
		boolean r = false;
		// Offset 0 means the first point of a new input, so the prediction bar is hidden as
		// writing starts.
		if(mOffset == 0 ) { // started writing
			CallaMsgHandler.sendMsg(CallaMsgHandler.hidePrediction);
		}
		// Past the threshold nothing is written and false is returned; the terminators were
		// already added by the call that crossed it.
		if (mStroke == null || mOffset > STROKE_SIZE - 10) {//阈值为了在崩溃前完成识别、、、
			return r;
		}
		
		r = true;
		// Negative separator points add no length, and accumulation stops at 20 to skip further
		// work.
		if(mStrokeLen<20 && x>=0 && y>=0){
			if(mOffset>0){
				final float dx = Math.abs(mLastXY[0]-x);
				final float dy = Math.abs(mLastXY[1]-y);
				mStrokeLen += dx + dy;
			}
			mLastXY[0] = x;
			mLastXY[1] = y;
		}
		mStroke[mOffset++] = (short) Math.round(x);
		mStroke[mOffset++] = (short) Math.round(y);
		if (mOffset > STROKE_SIZE - 10) {
			// A real point that fills the buffer gets the stroke end (-1,0) and the input end
			// (-1,-1); if the filling point was itself a separator with x of -1, only (-1,-1) is
			// added.
			if (x != -1) {
				mStroke[mOffset++] = -1;
				mStroke[mOffset++] = (short) 0;
				mStroke[mOffset++] = -1;
				mStroke[mOffset++] = -1;
			} else {
				mStroke[mOffset++] = -1;
				mStroke[mOffset++] = -1;
			}
			r = false;
		}
		return r;
	}

	/**
	 * Loads the recognition library; on success it loads the conversion library when a code is
	 * set, chooses the stroke mode and frame, initializes the range, creates the prediction buffer
	 * and warms up on a language change.
	 */
	public static void loadRecoLibrary() {
		CallaLibrary.isRecognitionLibraryOk = CallaLibrary
				.loadLibrary(CallaData
						.getExtraNode(CallaData
								.getSavedValue(CallaData.databaseContents[3]),
								CallaData.tagArray[2]));
		if (CallaLibrary.isRecognitionLibraryOk) {
			try {
				// Hex parsing, so a saved value of "1A" gives 26; a missing or non-hex value gives
				// 0 and leaves conversion off.
				mConvertCode = (short) Integer.parseInt(CallaData
						.getSavedValue(CallaData
								.getSavedValue(CallaData.databaseContents[3])
								+ "_convert"), 16);
			} catch (Exception e) {
				mConvertCode = 0;
			}
			if(mConvertCode > 0){
				CallaLibrary.isConvertionLibraryOk = CallaLibrary
						.loadLibrary(CallaData
								.getExtraNode(CallaData.tagArray[18],
										CallaData.tagArray[2]));
			}
			
			short[] frame = null; // for screen mode
			short strokeInputMode = 1;
			// A grid with positive size uses mode 5 and a frame from the origin, e.g. 320 by 240
			// gives {0,0,320,240}; otherwise mode 1 with a null frame is used.
			if (CallaData.ImeDataInfo.isMagicGridMode()) {
				if (CallaData.ImeDataInfo.grid_width > 0
						&& CallaData.ImeDataInfo.grid_height > 0) {
					strokeInputMode = 5;
					frame = new short[4];
					frame[1] = 0;
					frame[0] = 0;// 坐标系的起始点
					frame[2] = CallaData.ImeDataInfo.grid_width;// 坐标系的长度
					frame[3] = CallaData.ImeDataInfo.grid_height;// 坐标系的宽度
				}
			}
			
			int recoId = CallaData.ImeDataInfo.getRecoLanguageId();
			try {
				// Ids 0, 1 and 2 each read their own pair of hex settings, and any other id uses
				// the last pair; a parse failure skips initSCRange for this load.
				switch(recoId){
				case 0:
					CallaLibrary.initSCRange(strokeInputMode,
							Short.parseShort(CallaData
									.getSavedValue(CallaData.databaseContents[13]), 16),
							Long.parseLong(CallaData
									.getSavedValue(CallaData.databaseContents[14]), 16), frame);
					break;
				case 1:
					CallaLibrary.initSCRange(strokeInputMode,
							Short.parseShort(CallaData
									.getSavedValue(CallaData.databaseContents[16]), 16),
							Long.parseLong(CallaData
									.getSavedValue(CallaData.databaseContents[17]), 16), frame);
					break;
				case 2:
					CallaLibrary.initSCRange(strokeInputMode,
							Short.parseShort(CallaData
									.getSavedValue(CallaData.databaseContents[19]), 16),
							Long.parseLong(CallaData
									.getSavedValue(CallaData.databaseContents[20]), 16), frame);
					break;
				default:
					CallaLibrary.initSCRange(strokeInputMode,
							Short.parseShort(CallaData
									.getSavedValue(CallaData.databaseContents[22]), 16),
							Long.parseLong(CallaData
									.getSavedValue(CallaData.databaseContents[23]), 16), frame);
					break;
				}
			} catch (Exception e) {
			}
			
			// Created only once, so the prediction context survives reloads.
			if(mPredictionCandidate == null){
				mPredictionCandidate = new StringBuilder();
			}
			
			if(recoId != mRecoLanguageId){
				mRecoLanguageId = recoId;
				activeLibraryTest();
			}
		}
	}
	
	/**
	 * Re-reads the code on each call so a changed setting applies without a reload, and loads the
	 * conversion library on demand. The input is returned unchanged when conversion is off, the
	 * library is missing, autoConvert returns false or encoding fails.
	 */
	public static String outputConvert(String original){
		try {
			mConvertCode = (short) Integer.parseInt(CallaData
					.getSavedValue(CallaData
							.getSavedValue(CallaData.databaseContents[3])
							+ "_convert"), 16);
		} catch (Exception e) {
			mConvertCode = 0;
		}
		if(mConvertCode > 0 && !CallaLibrary.isConvertionLibraryOk){
			final String libPath = CallaData
					.getExtraNode(CallaData.tagArray[18],
							CallaData.tagArray[2]);
			CallaLibrary.isConvertionLibraryOk = CallaLibrary
					.loadLibrary(libPath);
		}
		
		String r = original;
		if(CallaLibrary.isConvertionLibraryOk
			 && mConvertCode != 0
			){
			try {
				final byte[] original_data = original.getBytes(ENCODING);
				// The output has the same byte length as the encoded input, byte-order mark
				// included, so the converted text cannot be longer than that.
				byte[] out_data = new byte[original_data.length];
				final boolean okConv = CallaLibrary.autoConvert(original_data, out_data, mConvertCode);
				if(okConv){
					r = new String(out_data, ENCODING);
				}
			} catch (Exception e) {
			}
		}
		return r;
	}
	
	public static void recognition() {
		// Fewer than four shorts (under two points), or no library, discards the input without
		// recognizing it.
		if(mOffset<4||!CallaLibrary.isRecognitionLibraryOk){
			resetStroke();
			return;
		}
		int num = 0;
		// Appends the input end; when the buffer overflowed earlier, addStroke has already
		// terminated it and writes nothing.
		addStroke(-1, -1);
		try {
			num = CallaLibrary.recognizeSC(mStroke, mResult);
		}catch(Exception e){
			return;
		}
		// Reset before results are sent, so points that arrive next start a new input.
		resetStroke();

		if (num < 1)
			return;
		
		// A single result is a gesture read from byte 2 of mResult. Codes 8, 9, 13 and 32 become
		// key events with a sound, and 27 to 30 become menu actions. Any other code leaves
		// candidates and predictions untouched.
		if (num == 1) {// 错误、标点、特殊字符(删除、空格、TAB、enter等)
			int code;
			boolean willFakeKeyEvent;
			switch(mResult[2]){
			case 8:
				code = KeyEvent.KEYCODE_DEL;
				willFakeKeyEvent = true;
				break;
			case 9:
				code = KeyEvent.KEYCODE_TAB;
				willFakeKeyEvent = true;
				break;
			case 13:
				code = KeyEvent.KEYCODE_ENTER;
				willFakeKeyEvent = true;
				break;
			case 27:
				code = android.R.id.copy;//复制
				willFakeKeyEvent = false;
				break;
			case 28:
				code = android.R.id.paste;//粘贴
				willFakeKeyEvent = false;
				break;
			case 29:
				code = android.R.id.cut;//剪贴
				willFakeKeyEvent = false;
				break;
			case 30:
				code = android.R.id.selectAll;//全选 
				willFakeKeyEvent = false;
				break;
			case 32:
				code = KeyEvent.KEYCODE_SPACE;
				willFakeKeyEvent = true;
				break;
			default:
				return;
			}
			if(willFakeKeyEvent){
				CallaMsgHandler.sendMsg(CallaMsgHandler.playSound);
				CallaMsgHandler.sendMsg(CallaMsgHandler.fakeKeyEvent, code);
			}else{
				CallaMsgHandler.sendMsg(CallaMsgHandler.fakeMenuEvent, code);
			}
			// After a gesture, the candidate list is cleared with null and the prediction context
			// is emptied.
			CallaMsgHandler.sendMsg(CallaMsgHandler.updateCandidate, null);
			CallaMsgHandler.sendMsg(CallaMsgHandler.clearPredictionBuf);
		}else{
			String cands;
			try {
				// The whole 22-byte buffer is decoded; trim drops leading and trailing characters
				// up to U+0020, which includes unused zero chars.
				cands = new String(mResult, ENCODING);
				cands = cands.trim();
			} catch (Exception e) {
				return;
			}
			CallaMsgHandler.sendMsg(CallaMsgHandler.updateCandidate, cands);
		}
	}
	
	/**
	 * Clears the public prediction fields, then tries suffixes of the buffer from longest to
	 * shortest. For "ABCD" it tries "ABCD", "BCD", "CD", then "D", and the first suffix with any
	 * predictions becomes predictionRoot.
	 */
	public static void doPrediction(){
		predictionLength = 0;
		predictionRoot = null;
		predictions = null;
		if(mPredictionCandidate != null){
			final int len = mPredictionCandidate.length();
			int i = 0;
			for(; i < len; i++){
				final String tmp = mPredictionCandidate.substring(i);
				try {
					final byte[] tmpData = tmp.getBytes(ENCODING);
					predictionLength = CallaLibrary.predictionSC(tmpData, mPredictionData);
				} catch (Exception e) {
					predictionLength = 0;
					CallaMsgHandler.sendMsg(CallaMsgHandler.hidePrediction);
					return;
				}
				if(predictionLength > 0){
					predictionRoot = tmp;
					break;
				}
			}
			// Also true for an empty buffer, where the loop never runs.
			if(i == len){
				CallaMsgHandler.sendMsg(CallaMsgHandler.hidePrediction);
				return;
			}
			
			if(predictionLength > 0){
				String allPredictionContent = null;
				try {
					allPredictionContent = new String(mPredictionData, ENCODING);
				} catch (Exception e) {
					predictionLength = 0;
					CallaMsgHandler.sendMsg(CallaMsgHandler.hidePrediction);
					return;
				}
			
				if(allPredictionContent != null){
					// Predicted words come back separated by newlines, so splitting gives one
					// array entry per word.
					predictions = allPredictionContent.split("\n");
				}
			}
			if(predictionLength > 0){
				CallaMsgHandler.sendMsg(CallaMsgHandler.updatePrediction);
			}else 
				CallaMsgHandler.sendMsg(CallaMsgHandler.hidePrediction);
		}else{
			// predictionLength was just reset to 0, so this branch always hides predictions.
			if(predictionLength <= 0)
				CallaMsgHandler.sendMsg(CallaMsgHandler.hidePrediction);
		}
	}
	
	/**
	 * Runs one recognition of a fixed short stroke, ending in (-1,0) and (-1,-1), when the
	 * language changes; the result is discarded but overwrites mResult.
	 */
	private static void activeLibraryTest(){
		//do a recognition to activate the library
		if (CallaLibrary.isRecognitionLibraryOk) {
			short[] strs = new short[12];
			strs[0] = 1;
			strs[1] = 100; // 第一笔起始点为（100，50）
			strs[2] = 50;
			strs[3] = 100;
			strs[4] = 100;
			strs[5] = 100;
			strs[6] = 150;
			strs[7] = 100; 
			strs[8] = -1;
			strs[9] = 0;
			strs[10] = -1;
			strs[11] = -1;
			try {
				CallaLibrary.recognizeSC(strs, mResult);
			} catch (Exception e) {
			}
		}
	}
	
	
	/**
	 * Created when the class loads, so it runs on the looper of the thread that first loads
	 * Recognition.
	 */
	private final static Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			// Every message is ignored until loadRecoLibrary has created the buffer.
			if(mPredictionCandidate == null )return;
			final int len = mPredictionCandidate.length();
			switch(msg.what){
				case CallaMsgHandler.addPredictionBuf:{
					int lastLength = len;
					if(lastLength > 0){
						// If the last character encodes to a single byte in the default charset,
						// the old context is dropped before the new text is added.
						if(mPredictionCandidate.substring(lastLength-1, lastLength).getBytes().length == 1){
							mPredictionCandidate.delete(0, len);
							lastLength = 0;
						}
					}
					mPredictionCandidate.append((String)msg.obj);				
					// Keeps the last three earlier characters plus the new text: "ABCDE" plus "F"
					// becomes "ABCDEF", then deleting two characters leaves "CDEF".
					if(lastLength >= 4){
						mPredictionCandidate.delete(0, lastLength-3);
					}
					doPrediction();
				}break;
				case CallaMsgHandler.updatePredictionBuf:{
					if(len > 0){				
						// Replaces only the last character, e.g. when a different candidate is
						// chosen; an empty buffer just takes the text.
						mPredictionCandidate.replace(len-1, len, (String)msg.obj);
					}
					else {
						mPredictionCandidate.append((String)msg.obj);
					}
					doPrediction();
				}break;
				case CallaMsgHandler.clearPredictionBuf:{
					if(len > 0){
						mPredictionCandidate.delete(0, len);
					}
					Recognition.predictionLength = 0;
					CallaMsgHandler.sendMsg(CallaMsgHandler.hidePrediction);
				}break;
			}
		}
	};
	
	/**
	 * Registration skips duplicates, so calling this again leaves mHandler in the list once.
	 */
	public static void setHandler(){
		CallaMsgHandler.addMessageHandler(mHandler);
	}
	
}

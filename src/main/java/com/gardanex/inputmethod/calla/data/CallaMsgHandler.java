/*
 * Broadcasts message codes to Android Handlers kept in one static list shared by the whole
 * process. Components register with addMessageHandler, and every sendMsg or sendMsgDelay variant
 * then posts a separate Message to each registered handler, which dispatches on the what code.
 * removeMsg cancels pending messages of one code on all handlers, and clearHandler empties the
 * list. Nothing is delivered until at least one handler has been registered.
 */
package com.gardanex.inputmethod.calla.data;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class CallaMsgHandler extends Handler {
	/**
	 * Message what codes; each value is distinct, since every registered handler gets every
	 * broadcast and picks its work by this code alone.
	 */
	public static final int fakeTouchEvent = 0x190;
	public static final int fakePopupTouch = 0x19A;	
	public static final int fakeKeyEvent = 0x0B;
	public static final int writingDone = 0x01;
	public static final int fakeMenuEvent = 0x0C;
	public static final int longPress = 0x0A;
	public static final int updateCandidate = 20;
	public static final int updatePrediction = 30;
	public static final int updateFullScreenPredict = 32;
	public static final int prepareScreenPredict = 31;
	public static final int playSound = 22;
	public static final int commitWord = 21;
	public static final int addPredictionBuf = 35;
	public static final int updatePredictionBuf = 36;
	public static final int clearPredictionBuf = 37;
	public static final int hidePrediction = 33;
	public static final int hideWindow = 38;
	public static final int showPunctuation = 34;
	public static final int switchToGooglePinyin = 0x06F;
	public static final int switchToExtKb = 0x066;
	public static final int switchInputView = 0x078;
	
	public static final int switchToHandWriting = 0x06E;
	public static final int switchToAbcKb = 0x064;
	public static final int switchTo123Kb = 0x065;
	
	public static final int willSetting = 0x028;
	
	public static final int fatalErrorOccured = 0x022B;
	/**
	 * Created lazily by the first addMessageHandler call; while it is null or empty, every send
	 * and remove call does nothing.
	 */
	private static List<Handler> mHandlerList = null;
	
	public synchronized static void addMessageHandler(Handler msgHandler){
		if(mHandlerList == null){
			mHandlerList = new ArrayList<Handler>();
		}
		
		// A handler already in the list by equals is not added again, so it does not receive each
		// broadcast twice.
		for(Handler h:mHandlerList){
			if(h.equals(msgHandler)){
				return;
			}
		}
		
		mHandlerList.add(msgHandler);
	}
	
	/**
	 * Drops queued and still-delayed messages with this code from every handler, which is how a
	 * sendMsgDelay can be cancelled before it fires.
	 */
	public static void removeMsg(int msgWhat){
		if(mHandlerList != null && mHandlerList.size() != 0){
			for(Handler h:mHandlerList){
				h.removeMessages(msgWhat);
			}
		}
	}
	
	/**
	 * Empties the list but keeps it non-null, so later registrations reuse it and sends made
	 * before them are dropped.
	 */
	public static void clearHandler(){
		if(mHandlerList != null && mHandlerList.size() != 0){
			mHandlerList.clear();
		}		
	}
	
	public static void sendMsg(int msgWhat){
		if(mHandlerList != null && mHandlerList.size() != 0){
			for(Handler h:mHandlerList){
				h.sendEmptyMessage(msgWhat);
			}
		}
	}
	
	/**
	 * arg2 is always -1 in this variant, so receivers should read only arg1.
	 */
	public static void sendMsg(int msgWhat, int arg1) {
		if(mHandlerList != null && mHandlerList.size() != 0){
			for(Handler h:mHandlerList){
				// Each handler obtains its own Message, because one Message object can be queued
				// only once and its target is the handler that obtained it.
				h.sendMessage(h.obtainMessage(msgWhat, arg1, -1));
			}
		}
	}
	
	public static void sendMsg(int msgWhat, Object obj) {
		if(mHandlerList != null && mHandlerList.size() != 0){
			for(Handler h:mHandlerList){
				h.sendMessage(h.obtainMessage(msgWhat, obj));
			}
		}
	}
	
	public static void sendMsg(int msgWhat, int arg1, int arg2, Object obj) {
		if(mHandlerList != null && mHandlerList.size() != 0){
			for(Handler h:mHandlerList){
				h.sendMessage(h.obtainMessage(msgWhat, arg1, arg2, obj));
			}
		}
	}
	
	/**
	 * Each handler gets its own delayed message, so each delay is counted from this call
	 * separately for every handler.
	 */
	public static void sendMsgDelay(int msgWhat, int delayMillis) {
		if(mHandlerList != null && mHandlerList.size() != 0){
			for(Handler h:mHandlerList){
				h.sendMessageDelayed(h.obtainMessage(msgWhat), delayMillis);
			}
		}
	}
	
	public static void sendMsgDelay(int msgWhat, Object obj, int delayMillis) {
		if(mHandlerList != null && mHandlerList.size() != 0){
			for(Handler h:mHandlerList){
				h.sendMessageDelayed(h.obtainMessage(msgWhat, obj),
						delayMillis);
			}
		}
	}

	public static void sendMsgDelay(int msgWhat, int arg1, int arg2, Object obj, int delayMillis) {
		if(mHandlerList != null && mHandlerList.size() != 0){
			for(Handler h:mHandlerList){
				h.sendMessageDelayed(h.obtainMessage(msgWhat, arg1, arg2, obj),
						delayMillis);
			}
		}
	}
	
}

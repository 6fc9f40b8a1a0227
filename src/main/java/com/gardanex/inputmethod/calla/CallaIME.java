/*
 * An Android input method that switches between two handwriting panels (a magic grid and a
 * full-screen panel) and three key-based keyboards (Latin, number and extended), and shows
 * predictions either as a popup line or as a whole prediction screen. Work arrives as messages to
 * mHandler, which commits text or keys, changes the view mode or opens and closes predictions. The
 * shared field CallaData.ImeDataInfo.currentViewMode decides which view updateImeView installs and
 * which view hideWindow closes. A view change is posted as a switchInputView message, delayed by
 * HIDE_SHOW_GAP when the window was hidden first. Resources load in onCreate or onStartInput, and
 * most callbacks return early while loading has failed.
 */
package com.gardanex.inputmethod.calla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.inputmethod.calla.data.ButtonCode;
import com.gardanex.inputmethod.calla.data.CallaData;
import com.gardanex.inputmethod.calla.data.CallaMsgHandler;
import com.gardanex.inputmethod.calla.data.Recognition;
import com.gardanex.inputmethod.calla.settings.AlertFatalError;
import com.gardanex.inputmethod.calla.view.CallaKeyboard;
import com.gardanex.inputmethod.calla.view.CallaKeyboardView;
import com.gardanex.inputmethod.calla.view.CallaViewInfo;
import com.gardanex.inputmethod.calla.view.FullScreenPanel;
import com.gardanex.inputmethod.calla.view.MagicGridPanel;
import com.gardanex.inputmethod.calla.view.PredictionPopup;
import com.gardanex.inputmethod.calla.view.PredictionScreen;
import com.gardanex.inputmethod.calla.view.PredictionView;

public class CallaIME extends InputMethodService {

    private static final String TAG =
        "com.gardanex.inputmethod.calla.ImeService";

    /**
     * True only while the prediction screen is the input view; showPredictionScreen sets it, and
     * hidePredictionScreen clears it and reinstalls the view of the current mode.
     */
    private boolean mIsScreenPrediction = false;
    /**
     * Candidates view returned by onCreateCandidatesView; prepareScreenPredict shrinks it to a
     * height of 1.
     */
    private EmptyView mEmptyView = null;
    private MagicGridPanel mMagicGridPanel = null;
    private FullScreenPanel mFullScreenPanel = null;
    private CallaKeyboardView mSoftKeyboard = null;
    private PredictionPopup mPredictPopup = null;
    private PredictionScreen mPredictScreen = null;
    /**
     * Read by onEvaluateFullscreenMode; updateImeView sets it true for the magic grid and the
     * keyboards and false for the full-screen panel, and showPredictionScreen sets it false.
     */
    private boolean mNeedExtractText = false;
    /**
     * Pixels taken off the content top inset while the line prediction popup shows; reset to 0 on
     * hide, start and finish of input.
     */
    private int mContentTopGap = 0;
    /**
     * Shift state applied to the Latin keyboard: locked for cap-characters fields, otherwise off,
     * and copied from the live keyboard in updateImeView while it is off.
     */
    private CallaKeyboard.ShiftState mShiftState
            = CallaKeyboard.ShiftState.SHIFT_OFF;
    /**
     * Picks the keyboard XML and the punctuation set: 0, 1 and 2 each have a case, and any other
     * value, including the initial -1, takes the default branch.
     */
    private int mRecoLanguageId = -1;
    /**
     * Read from the settings entry databaseContents[10] on each onStartInput; it falls back to
     * false if the read throws.
     */
    private boolean mNeedPrediction = false;
    /**
     * Read from databaseContents[9] the same way; playSound does nothing while it is false.
     */
    private boolean mNeedPlaySound = false;
    private SoundPool mSoundPool;
    /**
     * Ensures onCreate posts the fatal-error message at most once per service instance.
     */
    private boolean mNeedShowFatalMsg = true;
    /**
     * Hides the input window whenever the screen turns on or off; registerForBroadcasts registers
     * it in onCreate.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)
                    || action.equals(Intent.ACTION_SCREEN_ON)) {
                hideWindow();
            }
        }
    };
    /**
     * Delay in milliseconds between hiding the window and installing the next view or prediction
     * screen.
     */
    private static final int HIDE_SHOW_GAP = 200;
    /**
     * Set when a switch hid the window first; updateImeView then delays the switch by
     * HIDE_SHOW_GAP, and switchInputViewTo shows the window again and clears the flag.
     */
    private boolean requestShown = false;
    /**
     * Counts onStartInput calls since the last onStartInputView reset it to 0;
     * onEvaluateInputViewShown reads it after a rotation.
     */
    private int turnTimes;
    private int mOldOrientation;
    /**
     * Toggled after each popup line is shown, so successive calls to setCandidatesViewShown
     * alternate between true and false.
     */
    private boolean mIsCandShow = true;
    boolean isPunctShowing = false; // IF punct is showing

    /**
     * A Handler built with no arguments uses the looper of the thread that creates the service, so
     * every message below runs on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Fetched for each message but used only by commitWord; it is null when no editor is
            // bound, and the text is then dropped.
            InputConnection ic = getCurrentInputConnection();
            switch (msg.what) {
            case CallaMsgHandler.fakeKeyEvent:
                commitKey(msg.arg1);
                break;
            case CallaMsgHandler.fakeMenuEvent:
                commitMenuAction(msg.arg1);
                break;
            case CallaMsgHandler.commitWord:
                synchronized (this) {
                    String text = (String) msg.obj;
                    // A null or empty word is ignored; this break leaves the switch from inside
                    // the synchronized block.
                    if (text == null || text.length() == 0)
                        break;
                    if (ic != null)
                        ic.commitText(
                                Recognition.outputConvert(text), 1);
                }
                break;
            case CallaMsgHandler.playSound:
                playSound();
                break;
            case CallaMsgHandler.updatePrediction:
                // In magic-grid mode with CallaViewInfo.orientation 0, and in any other mode, the
                // popup line is shown; in magic-grid mode with any other orientation, the grid
                // panel updates its own prediction instead.
                if (CallaData.ImeDataInfo.currentViewMode
                        == CallaData.ImeDataInfo.ViewMode.MAGIC_GRID) {
                    if (CallaViewInfo.orientation == 0) {
                        showPredictionLine(false);
                    } else {
                        if (mMagicGridPanel != null) {
                            mMagicGridPanel.updatePrediction();
                            PredictionView.mPrediction = mNeedPrediction;
                        }
                    }
                } else {
                    showPredictionLine(false);
                }
                break;
            case CallaMsgHandler.prepareScreenPredict:
                if (mNeedPrediction || isPunctShowing) {
                    prepareScreenPredict();
                    // The prediction screen is installed HIDE_SHOW_GAP (200 ms) after the window
                    // is hidden, through updateFullScreenPredict.
                    sendEmptyMessageDelayed(CallaMsgHandler.updateFullScreenPredict, HIDE_SHOW_GAP);
                }
                break;
            case CallaMsgHandler.updateFullScreenPredict:
                showPredictionScreen();
                break;
            case CallaMsgHandler.hidePrediction:
                // Clears the punctuation flag so the next prepareScreenPredict only opens the
                // screen when prediction is enabled.
                isPunctShowing = false;
                hidePredictionScreen();
                if (CallaData.ImeDataInfo.currentViewMode
                        == CallaData.ImeDataInfo.ViewMode.MAGIC_GRID) {
                    if (CallaViewInfo.orientation == 0)
                        break;
                    if (mMagicGridPanel != null) {
                        mMagicGridPanel.updatePrediction();
                    }
                }
                break;
            case CallaMsgHandler.showPunctuation:
                showPunctuation();
                break;
            // requestHideSelf asks the framework to hide the IME, and hideWindow then runs this
            // class's closing steps.
            case CallaMsgHandler.hideWindow:
                requestHideSelf(0);
                hideWindow();
                break;
            case CallaMsgHandler.willSetting:
                hideWindow();
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context
                // rather than an activity.
                Intent intent = new Intent();
                intent.setClass(CallaIME.this, CallaSetting.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case CallaMsgHandler.switchToAbcKb:
                // Leaving a handwriting panel hides the window and sets requestShown, so the
                // keyboard appears HIDE_SHOW_GAP later; switching from another keyboard happens at
                // once.
                if (CallaData.ImeDataInfo.currentViewMode == 
                    CallaData.ImeDataInfo.ViewMode.MAGIC_GRID
                    || CallaData.ImeDataInfo.currentViewMode
                    == CallaData.ImeDataInfo.ViewMode.FULL_SCREEN) {
                    hideWindow();
                    requestShown = true;
                }
                if (CallaData.ImeDataInfo.currentViewMode
                        != CallaData.ImeDataInfo.ViewMode.LATIN_KB) {
                    CallaData.ImeDataInfo.currentViewMode
                        = CallaData.ImeDataInfo.ViewMode.LATIN_KB;
                }
                updateImeView();
                break;
            case CallaMsgHandler.switchTo123Kb:
                // Same hide-then-show rule as switchToAbcKb; the mode is then always set to the
                // number keyboard.
                if (CallaData.ImeDataInfo.currentViewMode 
                    == CallaData.ImeDataInfo.ViewMode.MAGIC_GRID
                    || CallaData.ImeDataInfo.currentViewMode
                    == CallaData.ImeDataInfo.ViewMode.FULL_SCREEN) {
                    hideWindow();
                    requestShown = true;
                }
                CallaData.ImeDataInfo.currentViewMode
                        = CallaData.ImeDataInfo.ViewMode.NUMBER_KB;
                updateImeView();
                break;
            case CallaMsgHandler.switchToExtKb:
                // No hide here, so the extended keyboard is posted with no delay unless
                // requestShown is already set.
                CallaData.ImeDataInfo.currentViewMode
                        = CallaData.ImeDataInfo.ViewMode.EXT_KB;
                updateImeView();
                break;
            case CallaMsgHandler.switchToHandWriting:
                // Always hides and requests a show, then picks the handwriting mode from the
                // settings through isMagicGridMode.
                hideWindow();
                requestShown = true;
                if (CallaData.ImeDataInfo.isMagicGridMode()) {
                    CallaData.ImeDataInfo.currentViewMode
                        = CallaData.ImeDataInfo.ViewMode.MAGIC_GRID;
                } else {
                    CallaData.ImeDataInfo.currentViewMode
                        = CallaData.ImeDataInfo.ViewMode.FULL_SCREEN;
                }
                updateImeView();
                break;
            case CallaMsgHandler.switchInputView:
                // Posted by updateImeView; obj carries the view to install.
                switchInputViewTo((View) msg.obj);
                break;
            case CallaMsgHandler.fatalErrorOccured:
                hideWindow();
                Intent intent1 = new Intent();
                intent1.setClass(CallaIME.this, AlertFatalError.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
                Log.e("", "start alert");
                break;
            }
        }
    };

    /**
     * Listens only for screen-on and screen-off; onDestroy unregisters the receiver when
     * mSoundPool exists.
     */
    private void registerForBroadcasts() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // loadResourcesOk is static, so resources load once for the process; on failure,
        // fatalErrorOccured is posted once and every later field stays null.
        if (!CallaData.loadResourcesOk) {
            CallaData.loadResourcesOk
                = CallaData.createResources(this);
            if (!CallaData.loadResourcesOk) {
                if (mNeedShowFatalMsg) {
                    mNeedShowFatalMsg = false;
                    mHandler.sendEmptyMessage(CallaMsgHandler.fatalErrorOccured);
                }
                return;
            }
        }
        // Registers this instance's mHandler with CallaMsgHandler after clearHandler, so messages
        // sent through CallaMsgHandler reach the handler below.
        CallaMsgHandler.clearHandler();
        CallaMsgHandler.addMessageHandler(mHandler);
        Recognition.setHandler();

        mEmptyView = new EmptyView(CallaIME.this);
        mSoftKeyboard = new CallaKeyboardView(CallaIME.this, null);
        mIsScreenPrediction = false;
        if (mSoundPool == null) {
            // At most 4 simultaneous streams on the music stream; a source quality of 0 is the
            // usual default.
            mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        }
        if (mSoundId == -1) {
            mSoundId = mSoundPool.load(this, R.raw.beep, 1);
        }
        registerForBroadcasts();
        // Records the starting orientation so onEvaluateInputViewShown can detect a rotation.
        Configuration config = getResources().getConfiguration();
        mOldOrientation = config.orientation;
        turnTimes = 0;
    }

    @Override
    public void onDestroy() {
        // Both were made by a successful onCreate.
        if (mSoundPool != null) {
            mSoundPool.release();
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onInitializeInterface() {
        hidePredictionScreen();
        CallaViewInfo.getWindowInfo(this);
        if (CallaData.ImeDataInfo.currentViewMode ==
            CallaData.ImeDataInfo.ViewMode.MAGIC_GRID) {
            if (mMagicGridPanel == null) {
                mMagicGridPanel = new MagicGridPanel(this);
            }
            mMagicGridPanel.requestGrid();
        } else if (CallaData.ImeDataInfo.currentViewMode
                            == CallaData.ImeDataInfo.ViewMode.FULL_SCREEN) {
            if (mFullScreenPanel == null) {
                mFullScreenPanel = new FullScreenPanel(this);
            }
            mFullScreenPanel.requestPanel();
        }
    }

    @Override
    public View onCreateCandidatesView() {
        if (!CallaData.loadResourcesOk) {
            return null;
        }
        // A view can have only one parent, so the old parent is emptied before the framework
        // attaches mEmptyView again.
        removeParent(mEmptyView);
        return mEmptyView;
    }

    @Override
    public View onCreateInputView() {
        if (!CallaData.loadResourcesOk) {
            return null;
        }
        try {
            // A failure to load the settings returns null, so the framework gets no input view for
            // this call.
            CallaData.loadSettings(this);
        } catch (Exception e) {
            return null;
        }
        // The panel chosen by the settings decides both the returned view and currentViewMode.
        if (CallaData.ImeDataInfo.isMagicGridMode()) {
            if (mMagicGridPanel == null) {
                mMagicGridPanel = new MagicGridPanel(this);
            }
            mMagicGridPanel.requestGrid();
            initInputView(mMagicGridPanel);
            CallaData.ImeDataInfo.currentViewMode
                = CallaData.ImeDataInfo.ViewMode.MAGIC_GRID;

            return mMagicGridPanel;
        } else {
            if (mFullScreenPanel == null) {
                mFullScreenPanel = new FullScreenPanel(this);
            }
            mFullScreenPanel.requestPanel();
            initInputView(mFullScreenPanel);
            CallaData.ImeDataInfo.currentViewMode
                = CallaData.ImeDataInfo.ViewMode.FULL_SCREEN;

            return mFullScreenPanel;
        }
    }

    @Override
    public boolean onEvaluateInputViewShown() {
        Configuration config = getResources().getConfiguration();
        if (mOldOrientation != config.orientation) {
            mOldOrientation = config.orientation;
            if (1 == turnTimes && (CallaData.ImeDataInfo.currentViewMode
               == CallaData.ImeDataInfo.ViewMode.FULL_SCREEN
               || CallaData.ImeDataInfo.currentViewMode
               == CallaData.ImeDataInfo.ViewMode.MAGIC_GRID)) {
                return false;
            }
        }
        return config.keyboard == Configuration.KEYBOARD_NOKEYS
                    || config.hardKeyboardHidden
                    == Configuration.HARDKEYBOARDHIDDEN_YES;
    }

    private void initInputView(View view) {
        // Detaches the view so a later setInputView can attach it.
        removeParent(view);
        // updateCandidate is sent after the view is detached.
        CallaMsgHandler.sendMsg(CallaMsgHandler.updateCandidate, null);
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        // Fields whose class is TYPE_NULL skip super entirely; other fields also reset turnTimes.
        if (CallaData.loadResourcesOk 
            && (info.inputType & InputType.TYPE_MASK_CLASS)
            != InputType.TYPE_NULL) {
            turnTimes = 0;
            super.onStartInputView(info, restarting);
        }
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        if (!CallaData.loadResourcesOk) {
            CallaData.loadResourcesOk
                = CallaData.createResources(this);
            if (!CallaData.loadResourcesOk) {
                return;
            }
        }

        int inputClass = attribute.inputType
                & InputType.TYPE_MASK_CLASS;
        if (inputClass == InputType.TYPE_NULL) {
            hideWindow();
            return;
        }
        // Paired with the reset in onStartInputView; a value of 1 means one input start since the
        // view last started.
        ++turnTimes;
        mContentTopGap = 0;

        setCandidatesViewShown(false); // no candidates view show
        try {
            CallaData.loadSettings(this);
        } catch (Exception e) {
            return;
        }
        // Read before updateImeView so the keyboard resources match the recognition language.
        mRecoLanguageId = CallaData.ImeDataInfo.getRecoLanguageId();
        try {
            mNeedPrediction = CallaData.settingsValues.getAsBoolean(
                                    CallaData.databaseContents[10]);
        } catch (Exception e) {
            mNeedPrediction = false;
        }
        try {
            mNeedPlaySound = CallaData.settingsValues.getAsBoolean(
                                    CallaData.databaseContents[9]);
        } catch (Exception e) {
            mNeedPlaySound = false;
        }
        // Default mode, overridden below when the field type calls for a keyboard.
        if (CallaData.ImeDataInfo.isMagicGridMode()) {
            CallaData.ImeDataInfo.currentViewMode
                = CallaData.ImeDataInfo.ViewMode.MAGIC_GRID;
        } else {
            CallaData.ImeDataInfo.currentViewMode
                = CallaData.ImeDataInfo.ViewMode.FULL_SCREEN;
        }
        boolean isChange = false;
        // XOR clears the text class bit, so textFlags equals one listed flag only when the class is
        // text and no other bit is set. Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD is
        // 0x01 | 0x80 = 0x81, and 0x81 ^ 0x01 = 0x80, which matches. Adding any extra flag, such
        // as multi-line, breaks the match, and a number class gives 0x02 ^ 0x01 = 0x03, which
        // matches nothing.
        int textFlags = attribute.inputType ^ InputType.TYPE_CLASS_TEXT;
        if ((textFlags == (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS))
                || (textFlags == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                || (textFlags == InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || (textFlags == InputType.TYPE_TEXT_VARIATION_URI)
                || (textFlags == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            // latin keyboard
            CallaData.ImeDataInfo.currentViewMode
                    = CallaData.ImeDataInfo.ViewMode.LATIN_KB;
            isChange = true;
            // Example: 0x01 | 0x1000 for cap characters gives textFlags 0x1000, which locks shift;
            // the other four matches set shift off.
            if (textFlags == InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) {
                mShiftState = CallaKeyboard.ShiftState.SHIFT_LOCKED;
            } else {
                mShiftState = CallaKeyboard.ShiftState.SHIFT_OFF;
            }
        }
        // A plain text field with none of the listed variations keeps the handwriting mode set
        // above.
        if ((inputClass == InputType.TYPE_CLASS_NUMBER)
                || (inputClass == InputType.TYPE_CLASS_DATETIME)
                || (inputClass == InputType.TYPE_CLASS_PHONE)) {
            // number keyboard
            CallaData.ImeDataInfo.currentViewMode
                    = CallaData.ImeDataInfo.ViewMode.NUMBER_KB;
            isChange = true;
        }
        // Rebuilds the view only when the type forced a keyboard or the window is not showing, and
        // also loads the recognition library and closes any prediction.
        if (isChange || !isInputViewShown()) {
            updateImeView();
            Recognition.loadRecoLibrary();
            hidePredictionScreen();
        }
    }

    @Override
    public void showWindow(boolean showInput) {
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        // Without editor info, or for an inputType of 0, the request is ignored.
        if (editorInfo != null
            && editorInfo.inputType != InputType.TYPE_NULL) {
            super.showWindow(showInput);
        }
    }

    @Override
    public void hideWindow() {
        // Closes any prediction, then the panel or keyboard of the current mode, before
        // clearPredictionBuf and the framework hide.
        if ((mPredictPopup != null && mPredictPopup.isPopupShowing())
             || mIsScreenPrediction) {
            hidePredictionScreen();
        }
        if (CallaData.ImeDataInfo.currentViewMode ==
            CallaData.ImeDataInfo.ViewMode.MAGIC_GRID) {
            if (mMagicGridPanel != null) {
                mMagicGridPanel.closing();
            }
        } else if (CallaData.ImeDataInfo.currentViewMode
                        == CallaData.ImeDataInfo.ViewMode.FULL_SCREEN) {
            if (mFullScreenPanel != null) {
                mFullScreenPanel.closing();
            }
        } else {
            if (mSoftKeyboard != null) {
                mSoftKeyboard.closing();
            }
        }
        mContentTopGap = 0;

        CallaMsgHandler.sendMsg(CallaMsgHandler.clearPredictionBuf);
        super.hideWindow();
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // Full-screen extract mode only when the current view wants extracted text and
        // CallaViewInfo.orientation is not 0.
        if (mNeedExtractText && CallaViewInfo.orientation != 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        if ((mPredictPopup != null && mPredictPopup.isPopupShowing())
            || mIsScreenPrediction) {
            hidePredictionScreen();
        }
        mContentTopGap = 0;
    }

    @Override
    public void onComputeInsets(InputMethodService.Insets outInsets) {
        // The gap becomes buttonSize + 5 only when it was 0 and the popup shows; any other call
        // resets it to 0. Example: buttonSize 60 gives a gap of 65.
        if (mContentTopGap == 0 && mPredictPopup != null
            && mPredictPopup.isPopupShowing()) {
            mContentTopGap = CallaViewInfo.buttonSize + 5;
        } else {
            mContentTopGap = 0;
        }
        if (CallaData.ImeDataInfo.currentViewMode ==
            CallaData.ImeDataInfo.ViewMode.FULL_SCREEN
            && isInputViewShown()) {
            Rect r;
            if (mFullScreenPanel == null) {
                super.onComputeInsets(outInsets);
            } else {
                r = new Rect();
                mFullScreenPanel.getGlobalVisibleRect(r);

                // Example: panel bottom 800, buttonSize 60 and gap 0 give 800 - 120 - 0 = 680 for
                // both the content and the visible top.
                outInsets.contentTopInsets = r.bottom
                    - (CallaViewInfo.buttonSize << 1)
                    - mContentTopGap;
                outInsets.visibleTopInsets
                        = outInsets.contentTopInsets;
                outInsets.touchableInsets
                        = Insets.TOUCHABLE_INSETS_VISIBLE;
            }
            return;
        }
        // Other modes keep the framework insets and raise the content top by the gap.
        super.onComputeInsets(outInsets);
        outInsets.contentTopInsets -= mContentTopGap;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isInputViewShown() && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mPredictPopup != null
                    && mPredictPopup.isPopupShowing() || mIsScreenPrediction) {
                hidePredictionScreen();
            } else {
                requestHideSelf(0);
                hideWindow();
            }
            return true;
        }
        return false;
    }

    /**
     * Removes all children of the parent, not only this view.
     */
    private void removeParent(View view) {
        if (view != null) {
            ViewGroup parent = (ViewGroup) (view.getParent());
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    /**
     * Delete, tab, space and enter get their own handling. Any other value is masked to its low 16
     * bits and sent as a down and up key event; for example, 0x00010043 becomes key code 0x43.
     */
    private void commitKey(int key) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            switch (key) {
            case ButtonCode.codeDelete:
                // Deletes one character after the cursor; backspace is the default case.
                ic.deleteSurroundingText(0, 1);
                break;
            case ButtonCode.codeTab:
                // sendKeyChar goes through the framework's character path instead of a raw key
                // event.
                super.sendKeyChar('\t');
                break;
            case ButtonCode.codeSpace:
                super.sendKeyChar(' ');
                break;
            case ButtonCode.codeEnter:
                super.sendKeyChar('\n');
                break;
            default:
                int c = key & 0x0000ffff;
                ic.sendKeyEvent(
                    new KeyEvent(KeyEvent.ACTION_DOWN, c));
                ic.sendKeyEvent(
                    new KeyEvent(KeyEvent.ACTION_UP, c));
                break;
            }
        }
    }

    /**
     * Passes the action id straight to the editor's context-menu handling; nothing happens without
     * a connection.
     */
    private void commitMenuAction(int action) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.performContextMenuAction(action);
        }
    }

    private void switchInputViewTo(View view) {
        // A null view is ignored. When requestShown is set, the window is shown once and the flag
        // is cleared; fullscreen mode is checked again when the orientation is not 0.
        if (view != null) {
            removeParent(view);
            setInputView(view);
            if (requestShown) {
                showWindow(true);
                requestShown = false;
            }
            if (CallaViewInfo.orientation != 0) {
                updateFullscreenMode();
            }
        }
    }

    private void updateImeView() {
        // Closes any popup line, then builds or reuses the view for the current mode and posts it
        // as switchInputView, delayed by HIDE_SHOW_GAP only when requestShown is set.
        if (mPredictPopup != null) {
            mPredictPopup.closePopup();
        }
        if (CallaData.ImeDataInfo.currentViewMode ==
            CallaData.ImeDataInfo.ViewMode.MAGIC_GRID) {
            if (mMagicGridPanel == null) {
                mMagicGridPanel = new MagicGridPanel(this);
            }
            mMagicGridPanel.requestGrid();
            initInputView(mMagicGridPanel);
            mNeedExtractText = true;
            mHandler.sendMessageDelayed(
                    mHandler
                    .obtainMessage(CallaMsgHandler.switchInputView,
                                   mMagicGridPanel),
                    requestShown ? HIDE_SHOW_GAP : 0);
        } else if (CallaData.ImeDataInfo.currentViewMode ==
                    CallaData.ImeDataInfo.ViewMode.FULL_SCREEN) {
            if (mFullScreenPanel == null) {
                mFullScreenPanel = new FullScreenPanel(this);
            }
            mFullScreenPanel.requestPanel();
            initInputView(mFullScreenPanel);
            mNeedExtractText = false;
            mHandler.sendMessageDelayed(
                    mHandler
                    .obtainMessage(CallaMsgHandler.switchInputView,
                                   mFullScreenPanel),
                    requestShown ? HIDE_SHOW_GAP : 0);
        } else {
            if (mSoftKeyboard == null) {
                mSoftKeyboard = new CallaKeyboardView(CallaIME.this, null);
            } else {
                // Keeps the shift state of the keyboard in use when the local state is off, the
                // keyboard is a CallaKeyboard, and its shift key index is above 0.
                Keyboard kb = mSoftKeyboard.getKeyboard();
                if ((mShiftState == CallaKeyboard.ShiftState.SHIFT_OFF)
                     && kb != null && kb.getShiftKeyIndex() > 0
                     && (kb instanceof CallaKeyboard)) {
                    mShiftState
                        = ((CallaKeyboard) kb).getShiftState();
                }
            }
            // Stays -1 for any mode other than Latin, number or extended, and then no view is
            // posted.
            int resId = -1;
            if (CallaData.ImeDataInfo.currentViewMode
                    == CallaData.ImeDataInfo.ViewMode.LATIN_KB) {
                switch (mRecoLanguageId) {
                case 0:
                    resId = R.xml.chs_main_abc;
                    break;
                case 1:
                    resId = R.xml.cht_main_abc;
                    break;
                case 2:
                    resId = R.xml.jpn_main_abc;
                    break;
                default:
                    resId = R.xml.kor_main_abc;
                    break;
                }
            } else if (CallaData.ImeDataInfo.currentViewMode
                       == CallaData.ImeDataInfo.ViewMode.NUMBER_KB) {
                switch (mRecoLanguageId) {
                case 0:
                    resId = R.xml.chs_main_123;
                    break;
                case 1:
                    resId = R.xml.cht_main_123;
                    break;
                case 2:
                    resId = R.xml.jpn_main_123;
                    break;
                default:
                    resId = R.xml.kor_main_123;
                    break;
                }
            } else if (CallaData.ImeDataInfo.currentViewMode
                    == CallaData.ImeDataInfo.ViewMode.EXT_KB) {
                switch (mRecoLanguageId) {
                case 0:
                    resId = R.xml.chs_main_ext;
                    break;
                case 1:
                    resId = R.xml.cht_main_ext;
                    break;
                case 2:
                    resId = R.xml.jpn_main_ext;
                    break;
                default:
                    resId = R.xml.kor_main_ext;
                    break;
                }
            }
            if (resId != -1) {
                // Each call builds a fresh keyboard from XML and makes the keyboard view the popup
                // anchor.
                CallaKeyboard keyboard = new CallaKeyboard(this, resId);
                mSoftKeyboard.setKeyboard(keyboard);
                CallaData.ImeDataInfo.popupAnchor
                        = mSoftKeyboard;
                if (CallaData.ImeDataInfo.currentViewMode
                        == CallaData.ImeDataInfo.ViewMode.LATIN_KB) {
                    // Shift applies only to the Latin layout; any state other than off also marks
                    // the view as shifted.
                    keyboard.setShiftState(mShiftState);
                    if (mShiftState != CallaKeyboard.ShiftState.SHIFT_OFF) {
                        mSoftKeyboard.setShifted(true);
                    }
                }
                mNeedExtractText = true;
                mHandler
                    .sendMessageDelayed(
                        mHandler
                        .obtainMessage(
                            CallaMsgHandler.switchInputView,
                            mSoftKeyboard),
                    requestShown ? HIDE_SHOW_GAP : 0);
            }
        }
    }

    private void prepareScreenPredict() {
        // Closes the popup and hides the window through super, skipping this class's closing
        // steps. It creates the screen once and shrinks the candidates view to a height of 1. The
        // screen is detached so showPredictionScreen can install it.
        if (mPredictPopup != null) {
            mPredictPopup.closePopup();
        }
        super.hideWindow();
        if (mPredictScreen == null) {
            mPredictScreen = new PredictionScreen(CallaIME.this);
        }
        mEmptyView.setHeight(1);
        mPredictScreen.showPrediction();
        ViewGroup parent = (ViewGroup) mPredictScreen.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
    }

    private void showPredictionScreen() {
        // Relies on prepareScreenPredict having created mPredictScreen; super.showWindow bypasses
        // the editor check in showWindow.
        setInputView(mPredictScreen);
        super.showWindow(true);
        CallaData.ImeDataInfo.popupAnchor
                = mPredictScreen;
        mIsScreenPrediction = true;
        mNeedExtractText = false;
        if (CallaViewInfo.orientation != 0) {
            updateFullscreenMode();
        }
    }

    private void showPredictionLine(boolean isPunctuation) {
        // Records whether punctuation is showing. It returns without showing anything outside the
        // two handwriting modes, or when prediction is off and the line is not punctuation.
        isPunctShowing = isPunctuation;
        if (mNeedPrediction || isPunctuation) {
            if (CallaData.ImeDataInfo.currentViewMode 
                == CallaData.ImeDataInfo.ViewMode.MAGIC_GRID) {
                mMagicGridPanel.setPopupAnchor();
            } else if (CallaData.ImeDataInfo.currentViewMode
                    == CallaData.ImeDataInfo.ViewMode.FULL_SCREEN) {
                mFullScreenPanel.setPopupAnchor();
            } else {
                return;
            }
            // The popup is created on first use and then reused.
            if (mPredictPopup == null) {
                mPredictPopup = new PredictionPopup(this);
            }
            mPredictPopup.showLinePrediction();
            setCandidatesViewShown(mIsCandShow);
            mIsCandShow = !mIsCandShow;
        }
    }

    private void hidePredictionScreen() {
        // The popup is always closed. Only an active prediction screen is replaced by the view of
        // the current mode, and the candidates view is hidden when the extract view shows.
        if (mPredictPopup != null) {
            mPredictPopup.closePopup();
        }
        if (mIsScreenPrediction) {
            mIsScreenPrediction = false;
            updateImeView();
            if (isExtractViewShown()) {
                setCandidatesViewShown(false); // no candidates view show
            }
        }
    }

    private void showPunctuation() {
        // Each set is newline-joined and split into Recognition.predictions. Example: the default
        // set splits into 6 entries, so predictionLength is 6; languages 0 and 1 share one set.
        String puncs = "";
        switch (mRecoLanguageId) {
        case 0:
        case 1:
            puncs = "\u2014\n" +
                "\uff01\n" +
                "\uff1f\n" +
                "\u3001\n" +
                "\uff0c\n" +
                "\u3002";
            break;
        case 2:
            puncs = "\u30fc\n" +
                "\uff5e\n" +
                "\uff01\n" +
                "\uff1f\n" +
                "\u3001\n" +
                "\u3002";
            break;
        default:
            puncs = "\u201c\n\u201d\n" +
                "!\n" +
                "?\n" +
                ",\n" +
                ".";
            break;
        }
        // An empty root means the line holds the punctuation list alone, with no typed prefix.
        Recognition.predictionRoot = "";
        Recognition.predictions
                = puncs.split("\n");
        Recognition.predictionLength
                = Recognition.predictions.length;
        showPredictionLine(true);
    }

    private boolean isImeSelf() {
        // True when the focused editor belongs to this IME's own package; any exception, such as
        // missing editor info, leaves it false.
        boolean isSame = false;
        try {
            isSame = getPackageName().equals(
                         getCurrentInputEditorInfo().packageName);
        } catch (Exception e) {
        }
        return isSame;
    }

    /**
     * Stays -1 until onCreate loads the beep, so the load runs at most once per instance.
     */
    private int mSoundId = -1;
    private void playSound() {
        // Plays the standard keypress effect at volume 0.1, but only when sound is enabled and the
        // ringer is in normal mode.
        if (mNeedPlaySound) {
            AudioManager audioManager
                = (AudioManager) getSystemService(AUDIO_SERVICE);
            boolean isNormalMode = (AudioManager.RINGER_MODE_NORMAL
                    == audioManager.getRingerMode());
            if (isNormalMode) {
                audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.1f);
            }
        }
    }

    /**
     * A candidates view that draws nothing and reports a fixed size of CallaViewInfo.width by
     * mHeight.
     */
    private class EmptyView extends TextView {

        private int mHeight = 1;

        public EmptyView(Context context) {
            super(context);
            setWillNotDraw(true);
        }

        public void setHeight(int height) {
            // Stores the height and measures again at once; onMeasure ignores the specs passed to
            // it.
            mHeight = height;
            measure(
                MeasureSpec.makeMeasureSpec(CallaViewInfo.width,
                                            MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(mHeight,
                                            MeasureSpec.UNSPECIFIED));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec,
                                int heightMeasureSpec) {
            setMeasuredDimension(CallaViewInfo.width, mHeight);
        }
    }
}

/*
 * Builds and drives the interaction screen of a room remote, whose taps, shakes, text messages and
 * pictures each become an `InteractionOperation` or a picture upload for the bound room. `init`
 * inflates the main layout, and `showPage` makes it visible, registers for room-state changes and
 * applies the blessing switch. `onPause`, `onDetach` and `release` undo that registration and stop
 * this page's operations. Most actions first pass through `ensureBound`, and every result comes
 * back through the shared `operationCallback`. The callback re-enables sending, saves or restores
 * blessing text and, on a bind-code error, clears the binding and re-shows the page. The bottom
 * panel (templates, emoji, more) is inflated lazily and pulls the main layout upward while open.
 */
package com.cynonex.duochang.phone.Stb.Interaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam.InteractionType;
import com.cynonex.Common.record.BlessingHistory;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.stat.StatEvent;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.PathUtils;
import com.cynonex.Common.utils.ShakeDetector;
import com.cynonex.Common.utils.UserSession;
import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.Interaction.InteractionEvents.AsyncTaskHolder;
import com.cynonex.duochang.phone.Stb.Interaction.InteractionEvents.TextTemplateAdapter;
import com.cynonex.duochang.phone.module.remote.RemoteControlPage;
import com.cynonex.duochang.phone.utils.EmojiSpanManager;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.RoomBindUtil;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.view.EmojiView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Acts as the single click listener for every button it wires up, so `onClick` tells callers apart
 * by identity comparison against the stored view fields.
 */
public class InteractionView implements View.OnClickListener {
    private LinearLayout rootView = null;
    private LinearLayout mainLayout;
    private ViewFlipper bottomPanelFlipper;
    private Button pausePlayButton;
    private Button oriAccButton;
    private Button cutSongButton;
    private Button reSongButton;
    private Button muteButton;
    private Button micVolumeDownButton;
    private Button micVolumeUpButton;
    private Button musicVolumeDownButton;
    private Button musicVolumeUpButton;
    private ViewFlipper cheerViewFlipper;
    private Button cheerButton;
    private Button cheerLocalNetworkButton;
    private Button booingButton;
    private Button booingLocalNetworkButton;
    private Button drumButton;
    private Button cabasaButton;
    private Button textTemplateButton;
    private Button moreButton;
    private LinearLayout blessingLayout;
    private EditText messageEditText;
    private ListView textTemplateList;
    private View emojiButton;
    private EmojiView emojiView;
    private View takePicView;
    private View picView;
    private View diceView;
    private ShakeDetector shakeDetector;
    private Button sendButton = null;

    /**
     * Remembers whether the template or the more button opened the bottom panel, so a second tap
     * on the same button closes the panel instead of switching pages.
     */
    private Button lastSelectedButton;
    /**
     * Set in `beforeTextChanged` and read in `afterTextChanged`, so it only carries a decision
     * from one callback to the next within the same edit.
     */
    private boolean needSpan = false;

    private static final boolean ALLOW_SEND_TEXT = true;

    private static final boolean DEFAULT_EMOJI_VISIBLE = true;

    /**
     * Cleared when a shake starts an operation and set again by `operationCallback` for any
     * result, so at most one shake operation is in flight at a time. `onPause` and
     * `refreshBlessingState` also clear it.
     */
    private boolean isReadyToSend = true;
    /**
     * Counts taps since the last shake prompt and is compared against the matching threshold
     * field. It is reset to zero after each prompt, or when `startOperation` finds no bound room.
     */
    private int drumClickCount;
    private int cabasaClickCount;
    /**
     * Starts at `INITIAL_SHAKE_THRESHOLD` and grows by one after each prompt until it reaches
     * `MAX_SHAKE_THRESHOLD`, so the prompt appears less often over time.
     */
    private int drumShakeThreshold = INITIAL_SHAKE_THRESHOLD;
    private int cabasaShakeThreshold = INITIAL_SHAKE_THRESHOLD;
    private static final int MAX_SHAKE_THRESHOLD = 10;
    private static final int INITIAL_SHAKE_THRESHOLD = 5;

    // pages of the bottom panel flipper
    private static final int PANEL_TEMPLATE = 0;
    private static final int PANEL_EMOJI = 1;
    private static final int PANEL_MORE = 2;

    private static final String TAG = InteractionView.class.getSimpleName();

    /**
     * Holds the last text handed to a Blessings operation, so the callback can write it to history
     * on success or put it back into the edit box on failure.
     */
    private String pendingBlessingText;

    /**
     * All three references are weak, so each use goes through `get()`. After the page or context
     * is collected, `get()` yields null.
     */
    private WeakReference<Context> contextRef = null;
    private WeakReference<BasePage> viewRef = null;
    private WeakReference<ActivityResultHelper> activityRef = null;

    /**
     * True between `showPage` and `onPause`, so the page-end statistic is only logged for a page
     * whose start was logged.
     */
    private boolean isShown = false;
    /**
     * Starts as true, so the first `refreshBlessingState` with blessings allowed takes the
     * unchanged path and leaves the layout's initial visibility as inflated.
     */
    private boolean lastFeatureState = true;

    /**
     * Keeps the running upload reachable after `uploadPicture` returns.
     */
    private AsyncTaskHolder picUploader;

    /**
     * Starts as true so the constructor's `init` call builds the page. `release` sets it back,
     * which lets a later `init` rebuild it.
     */
    private boolean isReleased = true;

    /**
     * Shared completion listener set on every observer this class creates, whether from a button,
     * a shake or a blessing.
     */
    private EvSDKRequest.OperationListener operationCallback = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            // Re-enables shake sending for success and failure alike, so a failed operation does
            // not leave shaking blocked.
            isReadyToSend = true;
            InteractionOperationParam param = (InteractionOperationParam) event.param;
            // Only Blessings results touch the message box; control operations just fall through
            // to the generic error handling below.
            if (param.type == InteractionType.Blessings) {
                if (event.result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                    EvToast.show(contextRef.get(), R.string.send_blessing_success);
                    BlessingHistory.save(pendingBlessingText);
                    RoomBindUtil.reportEvent(StatEvent.Type.InteractionSendText);
                } else {
                    // restore the unsent message
                    messageEditText.setText(pendingBlessingText);
                    messageEditText.setSelection(pendingBlessingText.length());
                }
            }

            // For any non-success result of any type, this casts to `InteractionOperationResult`
            // to read the error message and code.
            EvSDKRequest.OperationResult resultBase = event.result;
            if (resultBase.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                InteractionOperation.InteractionOperationResult result = (InteractionOperation.InteractionOperationResult) resultBase;
                EvToast.show(contextRef.get(), result.errorMsg);

                // A bind-code error means the stored room binding is no longer usable. The binding
                // is cleared, and `returnToInteraction` notifies the owner and re-shows the page,
                // which also re-runs `refreshBlessingState`.
                if (result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
                    EvToast.show(contextRef.get(), contextRef.get().getResources().getText(R.string.em_error_bindcode), 0);
                    EvAppState.getInstance().getSession().clearRoomBinding();
                    returnToInteraction();
                }
            }
        }
    };

    /**
     * Reacts only when the room is both offline and unbound. A String extra is shown as the reason
     * before returning to the interaction page.
     */
    private UserSession.RoomStateListener stateCallback = new UserSession.RoomStateListener() {
        @Override
        public void onRoomStateChanged(boolean toOnline, boolean toBound, Object extra) {
            if (!toOnline && !toBound) {
                if (extra != null && extra instanceof String) {
                    String errMsg = (String) extra;
                    EvToast.show(contextRef.get(), errMsg, 0);
                }
                returnToInteraction();
            }
        }
    };

    private ListCallbacks.PaddingProvider paddingProvider = null;

    private IOnEventListener eventListener = null;

    /**
     * `DEFAULT_EMOJI_VISIBLE` is a constant true, so in practice this reduces to whether the
     * session is logged in.
     */
    private boolean isEmojiAllowed() {
        return DEFAULT_EMOJI_VISIBLE && EvAppState.getInstance().getSession().isLoggedIn();
    }

    /**
     * Pictures are allowed only in the `IM_INTERNAL` network mode. In any other mode the user gets
     * a toast and the caller aborts.
     */
    private boolean canSendPicture() {
        NetState.NetworkMode networkMode = NetState.getInstance().getNetworkMode();
        if (networkMode == NetState.NetworkMode.IM_INTERNAL) {
            return true;
        } else {
            EvToast.show(contextRef.get(), contextRef.get().getResources().getString(R.string.em_better_sendpic_with_wifi_in_ktv));
        }
        return false;
    }

    private boolean isMoreEnabled() {
        return true;
    }

    private boolean isLocalSingAllowed() {
        return EvAppState.getInstance().getSession().isLocalMode();
    }

    /**
     * Tells the owner through `eventListener` with a null argument, then re-shows this page and
     * re-registers the room-state listener.
     */
    private void returnToInteraction() {
        notifyEventListener();
        showPage(true);
    }

    /**
     * With a null page the constructor logs and returns before `init`, leaving `rootView` and
     * every view field null. Any later call that touches them would then fail.
     */
    public InteractionView(BasePage page) {
        if (page == null) {
            Logger.e(TAG, "param error!!!");
            return;
        }

        // The context and the activity-result helper both come from the page here, so later
        // dialogs, toasts and picker launches run against the page's own activity.
        this.viewRef = new WeakReference<BasePage>(page);
        this.contextRef = new WeakReference<Context>(page.getContext());
        this.activityRef = new WeakReference<ActivityResultHelper>(page.getActivity());
        init();
    }

    /**
     * Common path for control operations: check the binding, start the operation, then report a
     * room-control statistic.
     */
    private void startOperation(InteractionOperationParam.InteractionType type, EvSDKRequest.OperationObserver observer) {
        // Showing the bind dialog counts as handling the tap. When drum or cabasa was just
        // selected by this tap, its selection and counter are undone so the instrument does not
        // stay armed without a room.
        if (!ensureBound(true)) {
            if (type == InteractionType.Drum) {
                drumButton.setSelected(false);
                drumClickCount = 0;
            } else if (type == InteractionType.Cabasa) {
                cabasaButton.setSelected(false);
                cabasaClickCount = 0;
            }
            return;
        }
        final InteractionOperation operation = InteractionOperation.getInstance();
        InteractionOperationParam param = new InteractionOperation.InteractionOperationParam(type);
        operation.start(param, observer);

        // Blessings report their own success statistic from `operationCallback`, so only
        // non-blessing types are reported here.
        if (type != InteractionType.Blessings) {
            RoomBindUtil.reportEvent(StatEvent.Type.RoomPlayCtrl);
        }
    }

    /**
     * Safe to call before the panel has ever been inflated. It restores the main layout's padding
     * to zero, returns the emoji view to its first page and notifies `panelListener`.
     */
    private void hideBottomPanel() {
        if (bottomPanelFlipper == null) {
            return;
        }
        bottomPanelFlipper.setVisibility(View.GONE);
        mainLayout.setPadding(0, 0, 0, 0);
        emojiView.setCurrentPage(0);
        if (panelListener != null) {
            panelListener.onPanelVisibilityChanged(false);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) contextRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }

    /**
     * Inflates the bottom panel on first need and wires its children. The null check matters
     * because a `ViewStub` can only be inflated once.
     */
    private void initBottomPanel() {
        if (bottomPanelFlipper != null) {
            // already inited
            return;
        }

        // After inflation the stub is replaced by the `ViewFlipper`, so later calls rely on the
        // stored `bottomPanelFlipper` and do not look the stub up again.
        ViewStub bottomPanelStub = (ViewStub) rootView.findViewById(R.id.bottom_panel_stub);
        bottomPanelFlipper = (ViewFlipper) bottomPanelStub.inflate();

        emojiButton = rootView.findViewById(R.id.emoji_btn);
        if (isEmojiAllowed()) {
            emojiButton.setOnClickListener(InteractionView.this);
            emojiButton.setVisibility(View.VISIBLE);
        } else {
            emojiButton.setVisibility(View.GONE);
        }

        textTemplateList = (ListView) bottomPanelFlipper.findViewById(R.id.text_template_list);
        textTemplateList.setAdapter(new TextTemplateAdapter(contextRef.get(), R.array.blessing_text_template));
        // Choosing a template copies its text into the edit box with the cursor at the end, closes
        // the panel and brings up the keyboard for editing.
        textTemplateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view;
                CharSequence text = textView.getText();
                messageEditText.setText(textView.getText());
                messageEditText.setSelection(text.length());
                hideBottomPanel();
                showKeyboard();
                textTemplateButton.setBackgroundResource(R.drawable.btn_text_template);
                // Positions are logged one-based; for example, the first template row (position 0)
                // is recorded with suffix 1.
                recordTemplateEvent("祝福语模板" + (position + 1));
            }
        });

        emojiView = (EmojiView) bottomPanelFlipper.findViewById(R.id.emoji_view);
        // Emoji are inserted as their text codes at the cursor, and `EmojiSpanManager` later turns
        // codes into spans via the text watcher.
        emojiView.setOnItemClickListener(new EmojiView.EmojiItemListener() {

            @Override
            public void onEmojiSelected(EmojiSpanManager.EmojiItem item) {
                // With no selection or focus, `getSelectionStart` can be -1, which
                // `StringBuilder.insert` rejects with an exception.
                int start = messageEditText.getSelectionStart();
                StringBuilder builder = new StringBuilder(messageEditText.getText());
                builder.insert(start, item.getCode());
                // Message length is capped at 36 characters including emoji codes. For example, 34
                // characters plus a 3-character code give 37, and the emoji is dropped with no
                // visible feedback.
                if (builder.length() > 36) {
                    return;
                }
                messageEditText.setText(builder.toString());
                messageEditText.setSelection(start + item.getCode().length());
                recordEmojiEvent(item.getName());
            }

            @Override
            public void onDelete() {
                // Deletion is delegated to the `EditText` as a DEL key event, so it behaves like
                // the backspace key at the current cursor.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_DEL);
                messageEditText.dispatchKeyEvent(keyEvent);
            }

        });

        takePicView = bottomPanelFlipper.findViewById(R.id.take_pic);
        takePicView.setOnClickListener(this);

        picView = bottomPanelFlipper.findViewById(R.id.pic);
        picView.setOnClickListener(this);

        diceView = bottomPanelFlipper.findViewById(R.id.touzi);
        diceView.setOnClickListener(this);
    }

    @SuppressLint("NewApi")
    private void initMainPage() {
        // Inflated without a parent, so the caller must attach the view returned by `getView`
        // itself.
        rootView = (LinearLayout) View.inflate(contextRef.get(), R.layout.interaction_page, null);
        mainLayout = (LinearLayout) rootView.findViewById(R.id.main_layout);
        mainLayout.setOnClickListener(this);

        cutSongButton = (Button) rootView.findViewById(R.id.cut_song);
        cutSongButton.setOnClickListener(this);
        reSongButton = (Button) rootView.findViewById(R.id.resong);
        reSongButton.setOnClickListener(this);

        muteButton = (Button) rootView.findViewById(R.id.mute);
        muteButton.setOnClickListener(this);
        pausePlayButton = (Button) rootView.findViewById(R.id.pause_play);
        pausePlayButton.setOnClickListener(this);
        oriAccButton = (Button) rootView.findViewById(R.id.ori_acc);
        oriAccButton.setOnClickListener(this);
        micVolumeDownButton = (Button) rootView.findViewById(R.id.mic_volume_decrease);
        micVolumeDownButton.setOnClickListener(this);
        micVolumeUpButton = (Button) rootView.findViewById(R.id.mic_volume_increase);
        micVolumeUpButton.setOnClickListener(this);
        musicVolumeDownButton = (Button) rootView.findViewById(R.id.music_volume_decrease);
        musicVolumeDownButton.setOnClickListener(this);
        musicVolumeUpButton = (Button) rootView.findViewById(R.id.music_volume_increase);
        musicVolumeUpButton.setOnClickListener(this);

        cheerViewFlipper = (ViewFlipper) rootView.findViewById(R.id.cheer_view_flipper);
        cheerButton = (Button) rootView.findViewById(R.id.cheer);
        cheerButton.setOnClickListener(this);
        cheerLocalNetworkButton = (Button) rootView.findViewById(R.id.cheer_local_network);
        cheerLocalNetworkButton.setOnClickListener(this);
        booingButton = (Button) rootView.findViewById(R.id.booing);
        booingButton.setOnClickListener(this);
        booingLocalNetworkButton = (Button) rootView.findViewById(R.id.booing_local_network);
        booingLocalNetworkButton.setOnClickListener(this);
        drumButton = (Button) rootView.findViewById(R.id.drum);
        drumButton.setOnClickListener(this);
        cabasaButton = (Button) rootView.findViewById(R.id.cabasa);
        cabasaButton.setOnClickListener(this);

        textTemplateButton = (Button) rootView.findViewById(R.id.text_template_btn);
        textTemplateButton.setOnClickListener(this);

        moreButton = (Button) rootView.findViewById(R.id.more_btn);
        if (isMoreEnabled()) {
            moreButton.setOnClickListener(this);
            moreButton.setVisibility(View.VISIBLE);
        } else {
            moreButton.setVisibility(View.GONE);
        }

        blessingLayout = (LinearLayout) rootView.findViewById(R.id.blessing_layout);
        messageEditText = (EditText) rootView.findViewById(R.id.msg_edit_text);
        messageEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Handles both the IME send action and `IME_NULL`, the action reported for an Enter key
        // press from a key event.
        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL) {
                    // A null event means the IME action itself (no key event), which is sent
                    // immediately. A hardware Enter produces DOWN and UP, and filtering to UP
                    // sends once. The listener returns true in every case, so no default editor
                    // handling runs.
                    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                        // 此处只处理up事件
                        sendBlessing();
                    }
                }
                return true;
            }
        });
        messageEditText.setOnClickListener(this);

        // Emoji spans are applied only on edits flagged by `beforeTextChanged`, which keeps
        // ordinary typing from rescanning the text.
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (needSpan) {
                    EmojiSpanManager.getInstance().applyEmojiSpans(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // `count` is the number of characters being replaced. Typing at the end of "hello"
                // gives start 5 and count 0, so spans are skipped. A `setText` over the same text
                // gives start 0 and count 5, so spans are applied, which covers emoji and template
                // insertion.
                if (start > count) {
                    needSpan = false;
                } else {
                    needSpan = true;
                }
                Logger.d(TAG, "isNeedSpan = " + needSpan);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        sendButton = (Button) rootView.findViewById(R.id.send_btn);
        // 设置按钮文字颜色
        sendButton.setTextColor(ThemeUtils.createColorStateList(Color.rgb(68, 68, 68), Color.rgb(255, 85, 0), Color.rgb(255, 85, 0),
                Color.rgb(255, 85, 0)));
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendBlessing();
            }
        });

        // The shake detector is created here but only started by `refreshBlessingState` when
        // blessings are allowed, and `onPause` stops it.
        shakeDetector = new ShakeDetector(contextRef.get());
        shakeDetector.setShakeListener(new ShakeDetector.ShakeListener() {

            @Override
            public void onShake() {
                // Drops shakes while an earlier operation is still waiting for `operationCallback`
                // to reset the flag.
                if (!isReadyToSend) {
                    return;
                }
                recordEvent(InteractionEvents.SHAKE_START);
                isReadyToSend = false;
                EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
                observer.setOwner(viewRef.get());
                observer.onFinishListener = operationCallback;
                // The instrument is chosen by the button's selected state, set in `onClick`. These
                // operations are started directly, without `ensureBound` or the `RoomPlayCtrl`
                // statistic that `startOperation` adds.
                if (drumButton.isSelected()) {
                    InteractionOperation instance = InteractionOperation.getInstance();
                    InteractionOperationParam param = new InteractionOperation.InteractionOperationParam(InteractionType.Drum);
                    instance.start(param, observer);
                } else if (cabasaButton.isSelected()) {
                    InteractionOperation instance = InteractionOperation.getInstance();
                    InteractionOperationParam param = new InteractionOperation.InteractionOperationParam(InteractionType.Cabasa);
                    instance.start(param, observer);
                }
            }
        });
    }

    /**
     * Lets the owner react when the bottom panel opens or closes, since opening it shifts the main
     * layout.
     */
    public static interface PanelVisibilityListener {
        void onPanelVisibilityChanged(boolean visible);
    }

    private PanelVisibilityListener panelListener;

    private void recordEvent(String eventId) {
        ClickEventLogger.logEvent(contextRef.get(), eventId);
    }

    private void recordEmojiEvent(String name) {
        ClickEventLogger.logClick(contextRef.get(), name);
    }

    private void recordClickEvent(String name) {
        ClickEventLogger.logClick(contextRef.get(), name);
    }

    private void recordTemplateEvent(String name) {
        ClickEventLogger.logClick(contextRef.get(), name);
    }

    /**
     * The listener receives null, so the call itself is the whole signal.
     */
    private void notifyEventListener() {
        if (eventListener != null) {
            eventListener.onEvent(null);
        }
    }

    /**
     * Writes the bitmap as a full-quality JPEG named "STB_" plus the current milliseconds into the
     * photo directory, then recycles the bitmap. If no directory is available, nothing is written
     * and the bitmap is not recycled.
     */
    private void saveBitmapToFile(Bitmap bitmap) {
        String path = PathUtils.getPhotoDir();
        if (path == null || path.length() == 0) {
            return;
        }
        // The name is built from `currentTimeMillis`, so two saves in the same millisecond would
        // use the same file.
        String fileName = "STB_" + System.currentTimeMillis();
        String fullPath = path + String.valueOf(fileName) + ".jpg";
        File file = new File(fullPath);
        try {
            // 创建文件
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        FileOutputStream stream;
        try {
            stream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // Compression must finish before `recycle`, because a recycled bitmap can no longer be
        // drawn or compressed.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        bitmap.recycle();
        try {
            stream.flush();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Logger.i(TAG, "save file success:" + fullPath);
    }

    /**
     * Moves the disk write off the calling thread. The bitmap is recycled on that background
     * thread, so it must not be used after this call.
     */
    private void saveBitmapAsync(final Bitmap bitmap) {
        AsyncTaskCompat<Object, Object, Object> task = new AsyncTaskCompat<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                saveBitmapToFile(bitmap);
                return null;
            }
        };

        task.executeParallely();
    }

    public View getView() {
        return rootView;
    }

    /**
     * Reads the message, empties the box at once, and then either refuses empty text or starts a
     * Blessings operation.
     */
    private void sendBlessing() {
        String blessingString = messageEditText.getText().toString();
        // The box is emptied before the checks, so a refused send because of a missing room leaves
        // it empty. Only a failed result from the operation puts the text back.
        TextKeyListener.clear(messageEditText.getText());
        if (blessingString == null || blessingString.length() == 0) {
            EvToast.show(contextRef.get(), "不能没有内容噢");
            return;
        }

        // Panel and keyboard are closed and the template icon is reset even when the send is then
        // stopped by the binding check.
        hideBottomPanel();
        hideKeyboard();
        textTemplateButton.setBackgroundResource(R.drawable.btn_text_template);
        // Showing the bind dialog counts as handling the send. The typed text is already cleared
        // at this point.
        if (!ensureBound(true)) {
            return;
        }

        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(viewRef.get());
        observer.onFinishListener = operationCallback;
        InteractionOperation instance = InteractionOperation.getInstance();
        InteractionOperationParam param = new InteractionOperation.InteractionOperationParam(InteractionType.Blessings);
        param.blessingString = blessingString;
        instance.start(param, observer);

        // Read later by `operationCallback` to save the text to history or restore it into the
        // box.
        pendingBlessingText = blessingString;
    }

    /**
     * Opening the panel shifts the main layout upward with a negative top padding, so the input
     * row stays above the panel.
     */
    private void showBottomPanel() {
        initBottomPanel();
        bottomPanelFlipper.setVisibility(View.VISIBLE);
        int offset = 0;
        if (paddingProvider != null) {
            offset = (Integer) paddingProvider.getPadding();
        }
        int panelHeight = contextRef.get().getResources().getDimensionPixelOffset(R.dimen.interaction_page_bottom_panel_height);
        // The provider's padding offsets the panel height. For example, a 300px panel and a 60px
        // offset give a top padding of -240px. A missing provider means the full height is used.
        int padding = -(panelHeight - offset);
        mainLayout.setPadding(0, padding, 0, 0);
        if (panelListener != null) {
            panelListener.onPanelVisibilityChanged(true);
        }
    }

    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) contextRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(messageEditText, 0);
    }

    /**
     * 上传照片
     */
    private void uploadPicture(final Bitmap bitmap, boolean needClip) {
        // The upload type is passed as "1" and clipping follows `needClip`. The holder also
        // receives the context and bitmap and runs the upload with the listener below.
        final String type = "1";
        picUploader = new AsyncTaskHolder(contextRef.get(), bitmap, needClip, type);
        picUploader.start(new AsyncTaskHolder.PictureSendListener() {

            @Override
            public void onStart() {
                Logger.d(TAG, "upload pic start");
            }

            @Override
            public void onProgress(long progress, long max) {
                Log.v(TAG, "upload pic " + progress + "/" + max);
            }

            @Override
            public void onCanceled() {
                Log.v(TAG, "upload pic canceled");
            }

            @Override
            public void onFinish(boolean isSuccess, String errMsg) {
                Logger.d(TAG, "upload pic isSuccess = " + isSuccess + ", errMsg = " + errMsg);
                if (isSuccess) {
                    EvToast.show(contextRef.get(), R.string.upload_pic_success_hint);
                    RoomBindUtil.reportEvent(StatEvent.Type.InteractionSendImage);
                } else {
                    EvToast.show(contextRef.get(), errMsg);
                }
                // The picture is kept locally whether or not the upload succeeded, and that save
                // recycles the bitmap.
                saveBitmapAsync(bitmap);
            }
        });
    }

    /**
     * Returns whether a room is bound. When one isn't and `showDialog` is true, it shows a prompt
     * whose second button starts QR scanning for result with request code 511. The return value is
     * false either way, so callers just stop.
     */
    private boolean ensureBound(boolean showDialog) {
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            if (!showDialog) {
                return false;
            }
            CommonDialog dialog = new CommonDialog(contextRef.get());
            dialog.setTitle("提示");
            dialog.setMessageText("请先绑定包厢");
            dialog.addButton("取消", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // do nothing
                }
            });

            dialog.addButton("扫描二维码", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Casts the helper from `activityRef` to `Activity`, so the page's activity
                    // must be both.
                    ThemeUtils.startScanForResult((Activity) activityRef.get(), 511, null);
                }
            });
            dialog.setOnCancelListener(null);
            dialog.setOnDismissListener(null);
            dialog.show();

            return false;
        }
        return true;
    }

    /**
     * Syncs shake sending and the blessing UI with the session's blessing permission, and is
     * called on every `showPage`.
     */
    public void refreshBlessingState() {
        boolean isAllowed = EvAppState.getInstance().getSession().isBlessingAllowed();
        // With no change since the last call, only the shake detector and send flag are
        // re-applied, because `onPause` stopped them and they need restarting on each show.
        if (lastFeatureState == isAllowed) {
            if (!lastFeatureState) {
                isReadyToSend = false;
                shakeDetector.stop();
            } else {
                isReadyToSend = true;
                shakeDetector.start();
            }
            return;
        }
        // On a real change, the blessing input row is shown or hidden, and the cheer flipper shows
        // child 0 when allowed and child 1 otherwise.
        lastFeatureState = isAllowed;
        if (!lastFeatureState) {
            isReadyToSend = false;
            shakeDetector.stop();
            blessingLayout.setVisibility(View.GONE);
            cheerViewFlipper.setDisplayedChild(1);
        } else {
            blessingLayout.setVisibility(View.VISIBLE);
            cheerViewFlipper.setDisplayedChild(0);
            isReadyToSend = true;
            shakeDetector.start();
        }
    }

    /**
     * Builds the main page only when released, so repeated calls without `release` keep the
     * existing views.
     */
    public void init() {
        if (!isReleased) {
            return;
        }
        isReleased = false;
        initMainPage();
    }

    /**
     * Unregisters the room listener, blocks shake sends, stops the detector and stops operations
     * owned by this object. The page-end statistic is logged only if `showPage` logged a start.
     */
    public void onPause() {
        EvAppState.getInstance().getSession().removeRoomStateListener(stateCallback);

        this.isReadyToSend = false;
        shakeDetector.stop();

        InteractionOperation instance = InteractionOperation.getInstance();
        // The stop call receives this instance, while observers are owned by the `BasePage`. The
        // shown code does not match the two.
        instance.stop(this);

        if (isShown) {
            ClickEventLogger.onPageEnd("点歌->遥控");
        }

        hideKeyboard();
        isShown = false;
    }

    public void onResume() {
    }

    /**
     * Keeps the room listener and operations from outliving the view; `release` calls it before
     * clearing the views.
     */
    public void onDetach() {
        EvAppState.getInstance().getSession().removeRoomStateListener(stateCallback);

        InteractionOperation instance = InteractionOperation.getInstance();
        instance.stop(this);
    }

    /**
     * A null bitmap, for example from a failed decode, just closes the panel without uploading.
     */
    public void onPictureSelected(Bitmap bitmap) {
        hideBottomPanel();
        if (bitmap != null) {
            uploadPicture(bitmap, false);
        }
    }

    /**
     * Each call re-registers `stateCallback`, which `onPause` removes, and requests focus for the
     * message box.
     */
    public void showPage(boolean isLoad) {
        rootView.setVisibility(View.VISIBLE);
        isShown = true;
        ClickEventLogger.onPageStart("点歌->遥控");

        hideBottomPanel();

        EvAppState.getInstance().getSession().addRoomStateListener(stateCallback);

        messageEditText.requestFocus();
        refreshBlessingState();
    }

    public void setEventListener(IOnEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setPanelListener(PanelVisibilityListener panelListener) {
        this.panelListener = panelListener;
    }

    public void setPaddingProvider(ListCallbacks.PaddingProvider paddingProvider) {
        this.paddingProvider = paddingProvider;
    }

    /**
     * Returns at once when already released, so the detach and view removal run once per `init`.
     */
    public void release() {
        if (isReleased) {
            return;
        }
        isReleased = true;
        onDetach(); // remove callbacks
        rootView.removeAllViews();
    }

    /**
     * Works in three stages: panel and navigation handling, then drum/cabasa selection for every
     * click, then dispatch of control operations. Early returns in the first stage skip the later
     * ones.
     */
    @Override
    public void onClick(View view) {
        // A tap on the empty main area closes the panel if it is open, otherwise the keyboard.
        if (view == mainLayout) {
            if (bottomPanelFlipper != null && bottomPanelFlipper.getVisibility() == View.VISIBLE) {
                hideBottomPanel();
            } else {
                hideKeyboard();
            }
            textTemplateButton.setBackgroundResource(R.drawable.btn_text_template);
        } else if (view == textTemplateButton) {
            // Repeated taps toggle between the template panel and the keyboard. The button's icon
            // switches to a keyboard icon while the panel is open.
            if (!ensureBound(true)) {
                return;
            }
            initBottomPanel();
            // A closed panel is opened on the template page. An open panel opened by this same
            // button is closed and the keyboard returns. An open panel opened by the more button
            // only switches pages.
            if (bottomPanelFlipper.getVisibility() == View.GONE) {
                ((Button) view).setBackgroundResource(R.drawable.btn_keyboard);

                if (view == textTemplateButton) {
                    recordEvent(InteractionEvents.TEXT_PANEL);
                }

                hideKeyboard();

                int displayed = PANEL_TEMPLATE;

                bottomPanelFlipper.setDisplayedChild(displayed);
                showBottomPanel();
            } else if (lastSelectedButton == view) {
                // selected button has already been clicked
                if (view == textTemplateButton) {
                    textTemplateButton.setBackgroundResource(R.drawable.btn_text_template);
                }
                hideBottomPanel();
                showKeyboard();
            } else {
                if (view == textTemplateButton) {
                    recordEvent(InteractionEvents.TEXT_PANEL);
                    textTemplateButton.setBackgroundResource(R.drawable.btn_keyboard);
                }
                bottomPanelFlipper.setDisplayedChild(PANEL_TEMPLATE);
            }
            // Recorded in every branch, so the next tap can tell whether the panel was opened by
            // this button.
            lastSelectedButton = (Button) view;
        } else if (view == moreButton) {
            if (!ensureBound(true)) {
                return;
            }
            initBottomPanel();
            if (bottomPanelFlipper.getVisibility() == View.GONE) {
                hideKeyboard();

                recordEvent(InteractionEvents.MORE_PANEL);
                bottomPanelFlipper.setDisplayedChild(PANEL_MORE);
                showBottomPanel();
            } else if (lastSelectedButton == view) {
                // selected button has already been clicked
                hideBottomPanel();
            } else {
                textTemplateButton.setBackgroundResource(R.drawable.btn_text_template);

                bottomPanelFlipper.setDisplayedChild(PANEL_MORE);
            }
            lastSelectedButton = (Button) view;
        } else if (view == emojiButton) {
            // `emojiButton` is assigned only in `initBottomPanel`, so the flipper exists by the
            // time this branch runs.
            recordClickEvent(InteractionEvents.EMOJI_PANEL);
            if (!isEmojiAllowed()) {
                return;
            }
            // Switches the panel page without opening it, so this only has a visible effect while
            // the panel is shown.
            bottomPanelFlipper.setDisplayedChild(PANEL_EMOJI);
        } else if (view == takePicView) {
            recordClickEvent(InteractionEvents.TAKE_PIC);
            if (!canSendPicture()) {
                return;
            }

            // Launches the picker without clipping and with filtering. The picture comes back as
            // JPEG-style bytes under "resultOrNull" and is decoded into a bitmap for upload.
            Intent intent = new Intent(viewRef.get().getActivity(), ImagePickerActivity.class);
            intent.putExtra("needClip", false);
            intent.putExtra("needFilter", true);
            intent.putExtra("typeSelection", 1);
            viewRef.get().startActivityForResult(intent, 1000, new ActivityResultHelper.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    // `resultCode` is not checked. Any result with data and a non-null byte array
                    // is treated as a chosen picture.
                    if (requestCode == 1000 && data != null) {
                        byte[] resultOrNull = data.getByteArrayExtra("resultOrNull");
                        if (resultOrNull != null) {
                            onPictureSelected(BitmapFactory.decodeByteArray(resultOrNull, 0, resultOrNull.length));
                        }
                    }
                }
            });
        } else if (view == picView) {
            recordClickEvent(InteractionEvents.PICK_PIC);
            if (!canSendPicture()) {
                return;
            }

            Intent intent = new Intent(viewRef.get().getActivity(), ImagePickerActivity.class);
            intent.putExtra("needClip", false);
            intent.putExtra("needFilter", true);
            intent.putExtra("typeSelection", 2);
            viewRef.get().startActivityForResult(intent, 1000, new ActivityResultHelper.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode == 1000 && data != null) {
                        byte[] resultOrNull = data.getByteArrayExtra("resultOrNull");
                        if (resultOrNull != null) {
                            onPictureSelected(BitmapFactory.decodeByteArray(resultOrNull, 0, resultOrNull.length));
                        }
                    }
                }
            });
        } else if (view == diceView) {
            recordClickEvent(InteractionEvents.DICE);
            // Opens the remote-control page on the same tab index as the current page, then closes
            // the panel.
            viewRef.get().getActivity().startPage(RemoteControlPage.class, new PageItem.ItemParams(viewRef.get().getTabIndex()));
            hideBottomPanel();
        } else if (view == messageEditText) {
            textTemplateButton.setBackgroundResource(R.drawable.btn_text_template);
            hideBottomPanel();
        }

        // Selection is exclusive: tapping one instrument deselects the other, and any other click
        // deselects both, which also disables shake sending.
        if (view == drumButton || view == cabasaButton) {
            if (view == drumButton) {
                drumButton.setSelected(true);
                cabasaButton.setSelected(false);
                drumClickCount++;
                // The tap that reaches the threshold resets the count and shows a shake hint. With
                // the threshold starting at 5, hints come on taps 5, 11, 18 and so on, and then
                // every 10 taps once the limit is reached.
                if (drumClickCount >= drumShakeThreshold) {
                    drumClickCount = 0;
                    EvToast.show(contextRef.get(), R.string.drum_shake_prompt, 0);
                    if (drumShakeThreshold < MAX_SHAKE_THRESHOLD) {
                        drumShakeThreshold++;
                    }
                }
            } else if (view == cabasaButton) {
                cabasaButton.setSelected(true);
                drumButton.setSelected(false);
                cabasaClickCount++;
                if (cabasaClickCount >= cabasaShakeThreshold) {
                    cabasaClickCount = 0;
                    EvToast.show(contextRef.get(), R.string.cabasa_shake_prompt, 0);
                    if (cabasaShakeThreshold < MAX_SHAKE_THRESHOLD) {
                        cabasaShakeThreshold++;
                    }
                }
            }
        } else {
            drumButton.setSelected(false);
            cabasaButton.setSelected(false);
        }
        // A fresh observer is made for every click, even clicks that start no operation. It is
        // final so the cut-song dialog's confirm handler can use it later.
        final EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(viewRef.get());
        observer.onFinishListener = operationCallback;

        if (view == pausePlayButton) {
            recordEvent(InteractionEvents.PAUSE_PLAY);
            startOperation(InteractionType.PausePlaySwitch, observer);
        } else if (view == oriAccButton) {
            recordEvent(InteractionEvents.ORI_ACC);
            startOperation(InteractionType.OriAccSwitch, observer);
        } else if (view == cutSongButton) {
            // Skipping a song needs a confirmation dialog. The operation starts only when the user
            // confirms, and `startOperation` checks the binding again then.
            if (!ensureBound(true)) {
                return;
            }
            recordEvent(InteractionEvents.CUT_SONG);
            CommonDialog dialog = new CommonDialog(contextRef.get());
            dialog.setTitle("提示");

            dialog.setMessageText("是否切换到下一首歌曲？");

            dialog.addButton("取消", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            // The binding is checked again at confirm time inside `startOperation`, in case it
            // changed while the dialog was open.
            dialog.addButton("切歌", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startOperation(InteractionType.SkipSong, observer);
                }
            });

            dialog.show();
        } else if (view == reSongButton) {
            recordEvent(InteractionEvents.RESONG);
            startOperation(InteractionType.ReSong, observer);
        } else if (view == muteButton) {
            recordEvent(InteractionEvents.MUTE);
            startOperation(InteractionType.MuteSwitch, observer);
        } else if (view == micVolumeUpButton) {
            recordEvent(InteractionEvents.MIC_VOLUME_INC);
            startOperation(InteractionType.MicVolumeInc, observer);
        } else if (view == micVolumeDownButton) {
            recordEvent(InteractionEvents.MIC_VOLUME_DEC);
            startOperation(InteractionType.MicVolumeDec, observer);
        } else if (view == musicVolumeUpButton) {
            recordEvent(InteractionEvents.MUSIC_VOLUME_INC);
            startOperation(InteractionType.MusicVolumeInc, observer);
        } else if (view == musicVolumeDownButton) {
            recordEvent(InteractionEvents.MUSIC_VOLUME_DEC);
            startOperation(InteractionType.MusicVolumeDec, observer);
        } else if (view == cheerButton || view == cheerLocalNetworkButton) {
            recordEvent(InteractionEvents.CHEER);
            startOperation(InteractionType.Cheer, observer);
        } else if (view == booingButton || view == booingLocalNetworkButton) {
            recordEvent(InteractionEvents.BOOING);
            startOperation(InteractionType.Booing, observer);
        } else if (view == drumButton) {
            recordEvent(InteractionEvents.DRUM);
            startOperation(InteractionType.Drum, observer);
        } else if (view == cabasaButton) {
            recordEvent(InteractionEvents.CABASA);
            startOperation(InteractionType.Cabasa, observer);
        }
    }
}

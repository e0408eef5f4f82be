/*
 * Runs the phone's remote-control screen for a room's set-top box. Each button becomes a parameter
 * object handed to a singleton operation (interaction, light, microphone sound, service call or MV
 * effect). The reply comes back to one of the OperationListener fields, which toasts or logs the
 * outcome and, on the bind-code error, clears the room binding. onClick requires a bound room and
 * a logged-in session before it dispatches anything. onResume enables controls from session flags,
 * asks the box for its light protocol through a raw EvNetPacket, shows the cached next song and
 * subscribes to StbSyncUtil; onPause unsubscribes, stops polling and cancels the status request
 * and its pending retry.
 */
package com.cynonex.duochang.phone.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam.InteractionType;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationResult;
import com.cynonex.Common.Operation.LightCtrlOperation.LightCtrlOperation;
import com.cynonex.Common.Operation.LightCtrlOperation.LightCtrlOperation.LightCtrlOperationParam;
import com.cynonex.Common.Operation.LightCtrlOperation.LightCtrlOperation.LightCtrlOperationResult;
import com.cynonex.Common.Operation.MVEffectOperation;
import com.cynonex.Common.Operation.MicroPhoneSoundOperation.MicroPhoneSoundOperation;
import com.cynonex.Common.Operation.MicroPhoneSoundOperation.MicroPhoneSoundOperation.MicroPhoneSoundOperationParam;
import com.cynonex.Common.Operation.MicroPhoneSoundOperation.MicroPhoneSoundOperation.MicroPhoneSoundOperationResult;
import com.cynonex.Common.Operation.ServiceOperation.ServiceOperation;
import com.cynonex.Common.Operation.ServiceOperation.ServiceOperation.ServiceOperationParam;
import com.cynonex.Common.Operation.ServiceOperation.ServiceOperation.ServiceOperationResult;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.PageStatistics;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.Interaction.InteractionEvents;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.Stb.StbSyncUtil.StbData;
import com.cynonex.duochang.phone.utils.ThemeUtils;

/**
 * Every control button's click arrives in onClick because initViews registers this activity as its
 * listener; dialog buttons use their own anonymous listeners instead.
 */
public class RemoteControlActivity extends Activity implements OnClickListener {

    private static final String TAG = RemoteControlActivity.class.getSimpleName();
    private static final boolean ENABLED = true;
    /**
     * Length of the slide-in and slide-out animations. The close path finishes the activity only
     * when the slide-out ends, so this is also the delay before the screen closes.
     */
    private static final int ANIM_DURATION_MS = 300;
    /**
     * Delay before the light status request is sent again after a reply with a nonzero error code
     * other than the bind-code error; the re-send repeats for as long as such replies keep coming.
     */
    private static final long STATUS_RETRY_MS = 2000;
    /**
     * Starting cycle length for both light indexes: with 5, an index runs 0, 1, 2, 3, 4 and wraps
     * back to 0. A successful status reply raises the new-light count to 6.
     */
    private static final int OLD_LIGHT_COUNT = 5;
    /**
     * Value of statusId that selects sending only a SceneMode command. LIGHT_TYPE_OLD selects only
     * a LightStyle command, and any other value, including the initial -1, sends one command
     * carrying both.
     */
    private static final int LIGHT_TYPE_NEW = 1;
    private static final int LIGHT_TYPE_OLD = 2;

    // 视图
    private View contentView;
    /**
     * onClick compares these button fields by identity to pick the command, so each must hold the
     * same view that setOnClickListener(this) was called on.
     */
    private Button pausePlayButton;
    private Button oriAccButton;
    private Button cutSongButton;
    private Button resongButton;
    private Button micVolumeIncreaseButton;
    private Button micVolumeDecreaseButton;
    private Button musicVolumeIncreaseButton;
    private Button musicVolumeDecreaseButton;
    private LinearLayout lightLayout;
    private LinearLayout microLayout;
    private Button controlLightButton;
    private Button controlMicroButton;
    private Button controlServiceButton;
    private View nextSongLabelLayout;
    private TextView nextSongLabel;
    private LinearLayout gradeModeLayout;
    private LinearLayout mvCtrlLayout;
    /**
     * These start as null and are assigned in initViews; setControlsEnabled and refreshControls
     * dereference them, so neither may run before initViews.
     */
    private Button switchGradeModeButton = null;
    private Button mvCtrlButton = null;
    private TextView switchGradeModeText = null;
    private TextView mvCtrlText = null;

    // 动画
    private int pivotX;
    private int pivotY;

    // 数据同步接口
    protected IOnEventListener stbListener = new IOnEventListener() {
        @Override
        public void onEvent(Object obj) {
            // The instanceof test already rejects null, and any other payload type is ignored.
            // Events arrive only while the listener is registered, between onResume and onPause.
            if (obj != null && obj instanceof StbData) {
                StbData stbData = (StbData) obj;
                Logger.log(TAG, stbData.nextSongName);
                updateNextSong(stbData);
            }
        }
    };

    /**
     * 更新下一首显示
     */
    private void updateNextSong(StbData stbData) {
        // Returning on null leaves the label as it was, so a missing sync payload does not blank
        // it.
        if (stbData == null) {
            return;
        }
        // While no room is bound the label is left untouched, so text from an earlier binding
        // stays until an update arrives with a room bound.
        if (EvAppState.getInstance().getSession().isRoomBound()) {
            String text = "";
            // An empty next-song name shows a prompt to go and pick songs rather than a bare
            // prefix; a name "A" gives "下一首: A".
            if (!StringUtils.isEmpty(stbData.nextSongName)) {
                text = "下一首: " + stbData.nextSongName;
            } else {
                text = "没有下一首啦，快去点歌吧";
            }
            nextSongLabel.setText(text);
        }
    }

    // 服务OperationListener
    private EvSDKRequest.OperationListener serviceListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            ServiceOperationResult result = (ServiceOperationResult) event.result;
            // The bind-code error is checked before the param, so even a reply without a param
            // clears the binding and sends the user to the bind-room page through showBindError.
            if (result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
                EvAppState.getInstance().getSession().clearRoomBinding();
                showBindError(RemoteControlActivity.this);
                return;
            }
            EvSDKRequest.OperationParam param = event.param;
            // Without a param the operation type can't be known, so only the reply's error message
            // is logged and toasted.
            if (param == null) {
                Logger.log(TAG, result.errorMsg);
                EvToast.show(getApplicationContext(), result.errorMsg);
                return;
            }
            // Only Call replies give the user feedback here; a reply for any other operation type
            // ends silently.
            if (((ServiceOperationParam) param).type == ServiceOperationParam.OperationType.Call) {
                Logger.log(TAG, "呼叫" + result.errorMsg);
                if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                    EvToast.show(getApplicationContext(), "呼叫成功，服务员马上就来");
                } else {
                    EvToast.show(getApplicationContext(), "呼叫失败，再试试吧");
                }
            }
        }
    };

    /**
     * 灯光协议类型：1 新灯光，2 老灯光，其它两种都发
     */
    private int statusId = -1;
    // The status request in flight, and its re-send after a failed reply; onPause stops both.
    private long statusRequestId = -1;
    /**
     * Sends the status request again. onStatusResponse posts it on contentView after a failed
     * reply, and onPause removes it, so a pending retry is dropped when the screen pauses.
     */
    private final Runnable statusRetry = new Runnable() {
        @Override
        public void run() {
            requestStatus();
        }
    };
    // 新灯光循环下标与数量
    private int newLightCtrlIndex = 0;
    /**
     * Both cycle lengths start at 0 and are filled in by initCounts during onCreate.
     * sendLightCommand subtracts the count once an index reaches it, so the count must be set
     * before the first click.
     */
    private int newLightCtrlCount = 0;

    // 老灯光循环下标与数量
    private int oldLightCtrlIndex = 0;
    private int oldLightCtrlCount = 0;

    // 灯光OperationListener
    private EvSDKRequest.OperationListener lightListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            LightCtrlOperationResult result = (LightCtrlOperationResult) event.result;
            // Same bind-code handling as the service listener: the binding is cleared before the
            // param is inspected.
            if (result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
                EvAppState.getInstance().getSession().clearRoomBinding();
                showBindError(RemoteControlActivity.this);
                return;
            }
            EvSDKRequest.OperationParam operationParam = event.param;
            if (operationParam == null) {
                Logger.log(TAG, result.errorMsg);
                EvToast.show(getApplicationContext(), result.errorMsg);
                return;
            }
            LightCtrlOperationParam param = (LightCtrlOperationParam) operationParam;
            // The outcome is handled the same way whether or not the param carries both a style
            // and a scene mode: success is only logged, and failure is logged and toasted.
            if (param.style == null || param.sceneMode == null) {
                if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                    Logger.log(TAG, "灯光切换成功");
                } else {
                    Logger.log(TAG, "灯光切换失败");
                    EvToast.show(getApplicationContext(), "灯光切换失败");
                }
            } else {
                if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                    Logger.log(TAG, "灯光切换成功");
                } else {
                    Logger.log(TAG, "灯光切换失败");
                    EvToast.show(getApplicationContext(), "灯光切换失败");
                }
            }
        }
    };

    /**
     * 麦克风音效命令
     */
    private int microSoundCtrlIndex = 0;
    /**
     * Wrapping index into SoundMode.values() and its cycle length. initCounts sets the length from
     * the enum's size, so every mode is reached in turn.
     */
    private int microSoundCtrlCount = 0;
    // 音效OperationListener
    private EvSDKRequest.OperationListener microSoundListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            MicroPhoneSoundOperationResult result = (MicroPhoneSoundOperationResult) event.result;
            if (result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
                EvAppState.getInstance().getSession().clearRoomBinding();
                showBindError(RemoteControlActivity.this);
                return;
            }
            EvSDKRequest.OperationParam operationParam = event.param;
            if (operationParam == null) {
                Logger.log(TAG, result.errorMsg);
                EvToast.show(getApplicationContext(), result.errorMsg);
                return;
            }
            // A failed switch toasts a fixed message. By then sendMicSoundCommand has already
            // advanced its index, so the next press tries the following mode rather than repeating
            // this one.
            if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                Logger.log(TAG, "音效切换成功");
            } else {
                Logger.log(TAG, "音效切换失败");
                EvToast.show(getApplicationContext(), "音效切换失败");
            }
        }
    };

    /**
     * 互动命令
     */
    private EvSDKRequest.OperationListener interactionListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            // This listener is shared by every interaction the screen sends: the playback and
            // volume buttons, the skip confirmation, the grade-mode switch and all MV recording
            // buttons.
            InteractionOperationResult result = (InteractionOperationResult) event.result;
            InteractionOperationParam param = (InteractionOperationParam) event.param;
            // A successful skip asks StbSyncUtil for an immediate poll, so the next-song label
            // catches up without waiting for regular polling.
            if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                // 刷新下一首
                if (param.type == InteractionOperationParam.InteractionType.SkipSong) {
                    StbSyncUtil.poll();
                }
            } else if (result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
                // 绑定码错误
                EvToast.show(RemoteControlActivity.this,
                        RemoteControlActivity.this.getResources().getText(R.string.em_error_bindcode),
                        Toast.LENGTH_SHORT);
                // On the bind-code error the binding is cleared and the method returns before the
                // skip-song toast; unlike showBindError, this path does not open the bind-room
                // page.
                unbind();
                return;
            }

            // Reached on success and on any failure other than the bind-code error, so a skip
            // request toasts the reply's errorMsg in both cases, while other interaction types
            // stay silent here.
            if (param.type == InteractionOperationParam.InteractionType.SkipSong) {
                EvToast.show(RemoteControlActivity.this, result.errorMsg);
            }
        }
    };

    /**
     * 网络监听器
     */
    private IOnNetRecvListener netRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            // Receives the reply to the packet built in requestStatus, which attaches this
            // listener to it.
            onStatusResponse(packet);
        }
    };

    private void initAnimation() {
        // Only the slide-in runs at creation. It animates contentView, so initViews must have run
        // first.
        playEntryAnimation();
    }

    /**
     * Callback run after the closing slide-out has ended and the activity has been finished;
     * passing null instead turns off the exit transition.
     */
    private interface AnimationFinishListener {
        void onFinish();
    }

    /**
     * 播放进入动画
     */
    private void playEntryAnimation() {
        // Translates from one full own height below (Y delta 1.0 relative to self) to the resting
        // place, so the content slides up into view; fill-after keeps it at the end position.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(ANIM_DURATION_MS);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        contentView.startAnimation(animation);
    }

    /**
     * 显示绑定错误
     */
    private void showBindError(Activity activity) {
        // A null activity is ignored. Otherwise the user gets a toast and is sent to the bind-room
        // page.
        if (activity == null) {
            return;
        }
        EvToast.show(activity, "绑定码错误");
        ThemeUtils.openBindRoom(activity);
    }

    /**
     * 检查是否绑定包房
     */
    private boolean checkBound(boolean showDlg) {
        // Returns true only for a bound room. When the room is unbound and showDlg is set, a
        // dialog offers to cancel or to scan a QR code, which starts the scanner for a result with
        // request code 511.
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            if (showDlg) {
                CommonDialog dialog = new CommonDialog(this);
                dialog.setTitleText("提示");
                dialog.setMessageText("请先绑定包厢");
                dialog.addButton("取消", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        return;
                    }
                });
                dialog.addButton("扫描二维码", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThemeUtils.startScanForResult(RemoteControlActivity.this, 511, null);
                    }
                });
                dialog.setOnCancelListener(null);
                dialog.setOnDismissListener(null);

                dialog.showDialog();
            }
            // The false return stops onClick before any command is sent, whether or not the dialog
            // was shown.
            return false;
        }
        return true;
    }

    /**
     * 刷新控件
     */
    private void refreshControls() {

        // An unbound room gets every feature control disabled and greyed, and the per-feature
        // checks below are skipped.
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            setControlsEnabled(false);
            return;
        }
        // Everything is enabled first and then disabled by session flag, so a flag that is off
        // wins. With grade mode off, its button is disabled and its text greyed even though
        // setControlsEnabled(true) has just made it white.
        setControlsEnabled(true);

        if (EvAppState.getInstance().getSession().isGradeModeEnabled()) {
            switchGradeModeButton.setEnabled(true);
            switchGradeModeText.setTextColor(0xFFFFFFFF);
        } else {
            switchGradeModeButton.setEnabled(false);
            switchGradeModeText.setTextColor(Color.parseColor("#7A7982"));
        }

        // When MV is enabled, the text keeps the white set by setControlsEnabled(true), which is
        // why only the disabled branch sets a color.
        if (EvAppState.getInstance().getSession().isMvEnabled()) {
            mvCtrlButton.setEnabled(true);
        } else {
            mvCtrlButton.setEnabled(false);
            mvCtrlText.setTextColor(Color.parseColor("#7A7982"));
        }
    }

    /**
     * 解绑
     */
    private void unbind() {
        // This only clears the session's room binding. The controls stay as they are until
        // refreshControls runs on the next resume.
        EvAppState.getInstance().getSession().clearRoomBinding();
    }

    /**
     * 显示关闭动画
     */
    private void closeWithAnimation(final AnimationFinishListener callback) {
        ScaleAnimation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, pivotX, pivotY);
        animation.setDuration(ANIM_DURATION_MS);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                contentView.setVisibility(View.GONE);
                RemoteControlActivity.this.finish();
                if (callback != null) {
                    callback.onFinish();
                } else {
                    RemoteControlActivity.this.overridePendingTransition(0, 0);
                }
            }
        });
        // The visible close is the slide-out. Its end listener hides contentView, finishes the
        // activity, and then either runs the callback or drops the exit transition.
        slideOut(callback);
    }

    /**
     * 滑出屏幕
     */
    private void slideOut(final AnimationFinishListener callback) {
        // Translates from the resting place to one own height below, the reverse of the entry
        // slide.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1);
        animation.setDuration(ANIM_DURATION_MS);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding contentView and finishing happen only when the slide ends, so the
                // activity stays up for ANIM_DURATION_MS after a close request.
                contentView.setVisibility(View.GONE);
                RemoteControlActivity.this.finish();
                if (callback != null) {
                    callback.onFinish();
                } else {
                    RemoteControlActivity.this.overridePendingTransition(0, 0);
                }
            }
        });
        contentView.startAnimation(animation);
    }

    /**
     * 发送互动命令到机顶盒
     */
    private void sendInteraction(InteractionType type, EvSDKRequest.OperationObserver observer) {
        // The param holds only the type; the observer passed in decides which listener sees the
        // reply. Every call from onClick passes an observer wired to interactionListener.
        InteractionOperationParam param = new InteractionOperationParam(type);
        InteractionOperation.getInstance().start(param, observer);
    }

    private void bindCloseButton() {
        // Closing through this view works the same way as the back key, with no callback.
        findViewById(R.id.close_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithAnimation(null);
            }
        });
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // Each lookup expects the id to exist in activity_remote_control; a missing id gives null
        // from findViewById, and the setOnClickListener call that follows would throw.
        contentView = findViewById(R.id.content);
        nextSongLabelLayout = findViewById(R.id.nextsonglabel_layout);
        nextSongLabel = (TextView) findViewById(R.id.nextsonglabel);
        cutSongButton = (Button) findViewById(R.id.cut_song);
        cutSongButton.setOnClickListener(this);
        resongButton = (Button) findViewById(R.id.resong);
        resongButton.setOnClickListener(this);
        pausePlayButton = (Button) findViewById(R.id.pause_play);
        pausePlayButton.setOnClickListener(this);
        oriAccButton = (Button) findViewById(R.id.ori_acc);
        oriAccButton.setOnClickListener(this);
        micVolumeDecreaseButton = (Button) findViewById(R.id.mic_volume_decrease);
        micVolumeDecreaseButton.setOnClickListener(this);
        micVolumeIncreaseButton = (Button) findViewById(R.id.mic_volume_increase);
        micVolumeIncreaseButton.setOnClickListener(this);
        musicVolumeDecreaseButton = (Button) findViewById(R.id.music_volume_decrease);
        musicVolumeDecreaseButton.setOnClickListener(this);
        musicVolumeIncreaseButton = (Button) findViewById(R.id.music_volume_increase);
        musicVolumeIncreaseButton.setOnClickListener(this);

        // 灯光命令
        lightLayout = (LinearLayout) findViewById(R.id.layout_control_light);
        controlLightButton = (Button) findViewById(R.id.control_light_btn);

        // Both the layout and its button get this activity as their listener; onClick compares
        // against the button field to choose the light command.
        lightLayout.setOnClickListener(this);
        controlLightButton.setOnClickListener(this);

        // 麦克风音效命令
        microLayout = (LinearLayout) findViewById(R.id.layout_control_micro);
        controlMicroButton = (Button) findViewById(R.id.control_micro_btn);

        microLayout.setOnClickListener(this);
        controlMicroButton.setOnClickListener(this);

        // 呼叫服务命令
        controlServiceButton = (Button) findViewById(R.id.control_service_btn);
        controlServiceButton.setOnClickListener(this);

        gradeModeLayout = (LinearLayout) findViewById(R.id.layout_switch_grade_mode);
        switchGradeModeButton = (Button) findViewById(R.id.switch_grade_mode_btn);
        switchGradeModeText = (TextView) findViewById(R.id.switch_grade_mode_text);
        gradeModeLayout.setOnClickListener(this);
        switchGradeModeButton.setOnClickListener(this);

        mvCtrlLayout = (LinearLayout) findViewById(R.id.layout_mv_ctrl);
        mvCtrlButton = (Button) findViewById(R.id.mv_ctrl_btn);
        mvCtrlText = (TextView) findViewById(R.id.mv_ctrl_text);
        mvCtrlLayout.setOnClickListener(this);
        mvCtrlButton.setOnClickListener(this);

        // Controls start disabled until refreshControls in onResume checks the binding and the
        // feature flags.
        setControlsEnabled(false);

    }

    /**
     * 初始化灯光与音效的循环数量
     */

    private void initCounts() {
        // Both light cycles start at 5 values; only a successful status reply changes the
        // new-light count.
        oldLightCtrlCount = OLD_LIGHT_COUNT;
        newLightCtrlCount = OLD_LIGHT_COUNT;

        // Taking the length from the enum itself keeps the microphone cycle in step with however
        // many sound modes exist.
        microSoundCtrlCount = MicroPhoneSoundOperationParam.SoundMode.values().length;
    }

    /**
     * 发送灯光命令
     */
    private void sendLightCommand() {

        // Compares against the protocol type from the last status reply. For example, statusid "1"
        // sends a SceneMode command and "2" a LightStyle command; with no reply yet, statusId is
        // -1 and one command carries both.
        if (LIGHT_TYPE_NEW == statusId) {

            Logger.log(TAG, "NewLightCtrlType.values()[newLightCtrlIndex] = "
                    + LightCtrlOperation.LightCtrlOperationParam.SceneMode.values()[newLightCtrlIndex]);

            // The value sent is the one at the current index, and the index advances only
            // afterwards, so the first press sends values()[0].
            LightCtrlOperationParam param = new LightCtrlOperationParam(
                    LightCtrlOperation.LightCtrlOperationParam.SceneMode.values()[newLightCtrlIndex]);

            EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
            observer.onFinishListener = lightListener;
            LightCtrlOperation.getInstance().start(param, observer);

            // 准备发送下一条
            newLightCtrlIndex++;
            // Wraps by subtracting the count. With count 6, index 5 becomes 6 and then 0, so
            // presses cycle through 0 to 5.
            if (newLightCtrlIndex >= newLightCtrlCount) {
                newLightCtrlIndex -= newLightCtrlCount;
            }
            Logger.log(TAG, "newLightCtrlIndex = " + newLightCtrlIndex);
        } else if (LIGHT_TYPE_OLD == statusId) {

            Logger.log(TAG, "OldLightCtrlType.values()[oldLightCtrlIndex] = "
                    + LightCtrlOperation.LightCtrlOperationParam.LightStyle.values()[oldLightCtrlIndex]);
            LightCtrlOperationParam param = new LightCtrlOperationParam(
                    LightCtrlOperation.LightCtrlOperationParam.LightStyle.values()[oldLightCtrlIndex]);

            EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
            observer.onFinishListener = lightListener;
            LightCtrlOperation.getInstance().start(param, observer);

            // 准备发送下一条
            oldLightCtrlIndex++;
            if (oldLightCtrlIndex >= oldLightCtrlCount) {
                oldLightCtrlIndex -= oldLightCtrlCount;
            }
            Logger.log(TAG, "oldLightCtrlIndex = " + oldLightCtrlIndex);
        } else {
            // 都发
            Logger.log(TAG, "send two light protocol");
            Logger.log(TAG, "OldLightCtrlType lenght = " + OLD_LIGHT_COUNT);
            Logger.log(TAG, "OldLightCtrlType.values()[oldLightCtrlIndex] = "
                    + LightCtrlOperation.LightCtrlOperationParam.LightStyle.values()[oldLightCtrlIndex]);

            Logger.log(TAG, "NewLightCtrlType lenght = " + OLD_LIGHT_COUNT);
            Logger.log(TAG, "NewLightCtrlType.values()[newLightCtrlIndex] = "
                    + LightCtrlOperation.LightCtrlOperationParam.SceneMode.values()[newLightCtrlIndex]);

            // A single param carries the current LightStyle and SceneMode together, and both
            // indexes advance, each wrapping at its own count. With counts 5 and 6, after five
            // presses the old index is back at 0 while the new one is at 5.
            LightCtrlOperationParam param = new LightCtrlOperationParam(
                    LightCtrlOperation.LightCtrlOperationParam.LightStyle.values()[oldLightCtrlIndex],
                    LightCtrlOperation.LightCtrlOperationParam.SceneMode.values()[newLightCtrlIndex]);
            EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
            observer.onFinishListener = lightListener;
            LightCtrlOperation.getInstance().start(param, observer);

            // 准备发送下一条
            oldLightCtrlIndex++;
            if (oldLightCtrlIndex >= oldLightCtrlCount) {
                oldLightCtrlIndex -= oldLightCtrlCount;
            }
            Logger.log(TAG, "oldLightCtrlIndex = " + oldLightCtrlIndex);

            newLightCtrlIndex++;
            if (newLightCtrlIndex >= newLightCtrlCount) {
                newLightCtrlIndex -= newLightCtrlCount;
            }
            Logger.log(TAG, "newLightCtrlIndex = " + newLightCtrlIndex);
        }
    }

    /**
     * 发送麦克风音效
     */
    private void sendMicSoundCommand() {
        Logger.log(TAG, "MicroPhoneSoundType lenght = "
                + MicroPhoneSoundOperationParam.SoundMode.values().length);

        Logger.log(TAG, "MicroPhoneSoundType.values()[microSoundCtrlIndex] = "
                + MicroPhoneSoundOperationParam.SoundMode.values()[microSoundCtrlIndex]);
        // Sends the mode at the current index, then advances. With n modes, press n+1 sends
        // values()[0] again.
        MicroPhoneSoundOperationParam param = new MicroPhoneSoundOperationParam(
                MicroPhoneSoundOperationParam.SoundMode.values()[microSoundCtrlIndex]);

        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.onFinishListener = microSoundListener;
        MicroPhoneSoundOperation.getInstance().start(param, observer);

        // 准备发送下一条
        microSoundCtrlIndex++;
        if (microSoundCtrlIndex >= microSoundCtrlCount) {
            microSoundCtrlIndex -= microSoundCtrlCount;
        }
        Logger.log(TAG, "microSoundCtrlIndex = " + microSoundCtrlIndex);
    }

    private void logEvent(String eid) {
        // Records a click under the given event id. Callers log before sending or showing a
        // confirmation, so the click is counted even if the command then fails or is cancelled.
        ClickEventLogger.logClick(this, eid);
    }

    /**
     * 处理灯光状态的应答
     */
    private void onStatusResponse(EvNetPacket packet) {
        // Error code 199 is handled as a rejected binding: the binding is cleared, the bind-room
        // page is opened, and statusId keeps its old value. Any other nonzero code re-sends the
        // status request after STATUS_RETRY_MS, and each reply comes back here through
        // netRecvListener.
        if (packet.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
            EvAppState.getInstance().getSession().clearRoomBinding();
            showBindError(this);
            return;
        } else if (packet.errorCode != 0) {
            // 请求失败
            contentView.postDelayed(statusRetry, STATUS_RETRY_MS);
            return;
        }

        try {
            String statusidString = packet.recvBodyAttrs.get("statusid");
            // statusid arrives as a string attribute. A missing or non-numeric value makes
            // parseInt throw, which leaves both statusId and newLightCtrlCount unchanged, because
            // both are assigned only after parsing succeeds.
            statusId = Integer.parseInt(statusidString);
            // Any successful reply, whatever its statusid, lengthens the new-light cycle from 5 to
            // 6. The index is not reset; since it is below the previous count, it is also below 6.
            newLightCtrlCount = 6;
            Logger.log(TAG, "statusid = " + statusId);
        } catch (Exception e) {
            // Parse failures are only printed. The protocol choice then stays as it was, which by
            // default is -1 and sends both commands.
            e.printStackTrace();
        }
    }

    private void requestStatus() {
        // Each call builds a fresh packet. The id returned by send replaces statusRequestId, so
        // onPause cancels only the latest request.
        EvNetPacket packet = new EvNetPacket();
        // 请求灯光协议的状态
        packet.msgId = "E404";
        packet.retMsgId = "E405";

        // The session's room binding code goes with the request. This runs from onResume only when
        // the session reports STB status support, and from the retry.
        packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
        packet.sendBodyAttrs.put("controltype", String.valueOf(20));

        packet.listener = netRecvListener;

        statusRequestId = EvNetProxy.getInstance().send(packet);
    }

    /**
     * 设置控件状态
     */
    private void setControlsEnabled(boolean enabled) {
        // Both the container layouts and their buttons are toggled. The text colors are set here
        // too, so refreshControls only has to override them for features that are off.
        gradeModeLayout.setEnabled(enabled);
        switchGradeModeButton.setEnabled(enabled);
        mvCtrlLayout.setEnabled(enabled);
        mvCtrlButton.setEnabled(enabled);

        // 0xFFFFFFFF is opaque white for enabled text; the grey color string is parsed by
        // Color.parseColor on every call.
        switchGradeModeText.setTextColor(enabled ? 0xFFFFFFFF : Color.parseColor("#7A7982"));
        mvCtrlText.setTextColor(enabled ? 0xFFFFFFFF : Color.parseColor("#7A7982"));
    }

    /**
     * 显示呼叫服务对话框
     */
    private void showServiceDialog() {
        // Nothing is sent until the user presses the confirm button.
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitleText(null);
        dialog.setMessageText("是否需要呼叫服务?");
        dialog.addButton("确定", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming sends a Call, the one operation type that serviceListener gives user
                // feedback for.
                ServiceOperationParam param = new ServiceOperationParam(
                        ServiceOperationParam.OperationType.Call);
                EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
                observer.onFinishListener = serviceListener;
                ServiceOperation.getInstance().start(param, observer);
            }
        });
        dialog.addButton("取消", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        dialog.showDialog();
    }

    /**
     * MV录制：录下正在演唱的歌曲（全曲或片段），停止录制，或选择盒子的MV特效
     */
    private void handleMvCtrl() {
        // Builds a two-level menu. 录制 opens a second dialog to choose the whole song or a
        // fragment, 停止 sends the stop directly, and 特效 fetches the effect list before any dialog
        // appears.
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitleText("MV录制");
        dialog.setMessageText("录制正在演唱的歌曲");
        dialog.addButton("录制", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second dialog is built on each press, with -1 as effectValue for both start
                // buttons.
                CommonDialog start = new CommonDialog(RemoteControlActivity.this);
                start.setMessageText("录制全曲还是片段？");
                addMvButton(start, "全曲", InteractionType.RecordMV_Start_All, -1);
                addMvButton(start, "片段", InteractionType.RecordMV_Start_Part, -1);
                start.addButton("取消", null);
                start.showDialog();
            }
        });
        addMvButton(dialog, "停止", InteractionType.RecordMV_Stop, -1);
        dialog.addButton("特效", new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMvEffectDialog();
            }
        });
        dialog.addButton("取消", null);
        dialog.showDialog();
    }

    /**
     * The box's MV effects (E438), one button each.
     */
    private void showMvEffectDialog() {
        // The effect list is fetched anew each time, and the dialog is built only inside the reply
        // listener, so nothing shows until the reply arrives.
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.onFinishListener = new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                MVEffectOperation.MVEffectOperationResult result = (MVEffectOperation.MVEffectOperationResult) event.result;
                // On failure the error message is toasted and no dialog appears.
                if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                    EvToast.show(getApplicationContext(), result.errorMsg);
                    return;
                }
                CommonDialog dialog = new CommonDialog(RemoteControlActivity.this);
                dialog.setTitleText("MV特效");
                // One button per returned effect, labelled with its name and carrying its effectId
                // as the value sent with RecordMV_Effect. An empty list leaves a dialog with only
                // the cancel button.
                for (MVEffectOperation.MVEffectItem effect : result.effects) {
                    addMvButton(dialog, effect.effectName, InteractionType.RecordMV_Effect, effect.effectId);
                }
                dialog.addButton("取消", null);
                dialog.showDialog();
            }
        };
        MVEffectOperation.getInstance().start(new MVEffectOperation.MVEffectOperationParam(), observer);
    }

    /**
     * The type and value are captured when the button is added, so each button sends its own fixed
     * command. Replies go to interactionListener, like those of the playback buttons.
     */
    private void addMvButton(CommonDialog dialog, String text, final InteractionType type, final int effectValue) {
        dialog.addButton(text, new OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionOperationParam param = new InteractionOperationParam(type);
                param.effectValue = effectValue;
                EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
                observer.onFinishListener = interactionListener;
                InteractionOperation.getInstance().start(param, observer);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back runs the closing slide instead of finishing at once; the activity finishes when the
        // animation ends.
        closeWithAnimation(null);
    }

    @Override
    public void onClick(View v) {

        // Every command needs a bound room first. checkBound(true) also shows the bind prompt, so
        // a click while unbound only prompts.
        if (!checkBound(true)) {
            return;
        }

        // 过滤没有登录的操作
        if (!EvAppState.getInstance().getSession().isLoggedIn()) {
            // Bound but not logged in: the user is sent to log in and nothing is sent.
            ThemeUtils.gotoLogin(this, null);
            return;
        }

        // One observer per click, wired to interactionListener. The light, microphone, service and
        // MV branches build their own observers and leave this one unused.
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.onFinishListener = interactionListener;
        if (v == pausePlayButton) {
            logEvent(InteractionEvents.PAUSE_PLAY);
            // 发送暂停/播放命令
            sendInteraction(InteractionType.PausePlaySwitch, observer);
        } else if (v == oriAccButton) {
            logEvent(InteractionEvents.ORI_ACC);
            // 发送原唱/伴唱命令
            sendInteraction(InteractionType.OriAccSwitch, observer);
        } else if (v == cutSongButton) {
            // 切歌
            logEvent(InteractionEvents.CUT_SONG);
            // The skip is confirmed in a dialog first; the click has already been logged, even if
            // the user then cancels.
            CommonDialog dialog = new CommonDialog(this);
            dialog.setTitleText("提示");
            dialog.setMessageText("是否切换到下一首歌曲？");
            dialog.addButton("取消", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    return;
                }
            });
            dialog.addButton("切歌", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The observer captured from the enclosing click is used when the user
                    // confirms, so the reply still reaches interactionListener, and a success
                    // triggers a next-song poll.
                    sendInteraction(InteractionType.SkipSong, observer);
                }
            });
            dialog.showDialog();
        } else if (v == resongButton) {
            // 重唱
            logEvent(InteractionEvents.RESONG);
            sendInteraction(InteractionType.ReSong, observer);
        } else if (v == micVolumeIncreaseButton) {
            // 麦克风音量增加
            logEvent(InteractionEvents.MIC_VOLUME_INC);
            sendInteraction(InteractionType.MicVolumeInc, observer);
        } else if (v == micVolumeDecreaseButton) {
            // 麦克风音量减小
            logEvent(InteractionEvents.MIC_VOLUME_DEC);
            sendInteraction(InteractionType.MicVolumeDec, observer);
        } else if (v == musicVolumeIncreaseButton) {
            // 音乐音量增加
            logEvent(InteractionEvents.MUSIC_VOLUME_INC);
            sendInteraction(InteractionType.MusicVolumeInc, observer);
        } else if (v == musicVolumeDecreaseButton) {
            // 音乐音量减小
            logEvent(InteractionEvents.MUSIC_VOLUME_DEC);
            sendInteraction(InteractionType.MusicVolumeDec, observer);
        } else if (v == controlLightButton) {
            // 调整灯光
            logEvent(InteractionEvents.CONTROL_LIGHT);
            // Light and microphone commands go through their own operations and listeners rather
            // than through the interaction observer.
            sendLightCommand();
        } else if (v == controlMicroButton) {
            // 调整音效
            logEvent(InteractionEvents.CONTROL_MICRO);
            sendMicSoundCommand();
        } else if (v == controlServiceButton) {
            // 呼叫服务
            logEvent(InteractionEvents.CONTROL_SERVICE);
            showServiceDialog();
        } else if (v == switchGradeModeButton) {
            // 切换
            InteractionOperation.getInstance().start(
                    new InteractionOperationParam(InteractionOperationParam.InteractionType.SwitchGradeMode), observer);
        } else if (v == mvCtrlButton) {
            handleMvCtrl();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control);

        // initViews must come before initAnimation, which animates contentView, and before
        // anything that touches the control fields.
        initViews();
        initCounts();
        bindCloseButton();
        initAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // These statistics calls pair with the start calls in onResume, under the same page name.
        ClickEventLogger.onPageEnd("遥控页面");
        PageStatistics.onPagePause(this);
        // The listener is removed and polling stopped here, matching the add, poll and
        // startPolling calls in onResume.
        StbSyncUtil.removeDataListener(stbListener);
        StbSyncUtil.stopPolling();
        // onResume asks for the status again.
        EvNetProxy.getInstance().cancel(statusRequestId);
        // Dropping a queued retry keeps a status request from going out while the screen is
        // paused; onResume sends a new one if STB status is supported.
        contentView.removeCallbacks(statusRetry);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClickEventLogger.onPageStart("遥控页面");
        PageStatistics.onPageResume(this);
        // Controls are refreshed on every resume because the binding can change while the screen
        // is away, for example through the bind-room page opened by showBindError.
        refreshControls();
        if (EvAppState.getInstance().getSession().supportsStbStatus()) {
            requestStatus();
        }
        // The cached sync data is shown before subscribing, so the label is filled in without
        // waiting for a poll result.
        updateNextSong(StbSyncUtil.getData());
        StbSyncUtil.addDataListener(stbListener);
        // An immediate poll fetches fresh data now; startPolling continues until onPause stops it.
        StbSyncUtil.poll();
        StbSyncUtil.startPolling();
    }

    @Override
    protected void onStop() {
        PageStatistics.onPageStop(this);
        super.onStop();
    }
}

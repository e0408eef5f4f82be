/*
 * Turns command messages, given as a type, a group code and a command code, into set-top-box
 * operations through a lazily created singleton. dispatch sorts them by type. Control messages
 * become an interaction type in toControlParam and start InteractionOperation. Song orders go
 * through addSong, topSong or deleteSong into startSongOpt and StbSongOptOperation, and blessing
 * text starts InteractionOperation directly. Results come back to controlListener or
 * songOptListener, which show toasts, clear the room binding on certain error codes and notify the
 * stored callback. That callback field is the shared state: startControl and the entry points that
 * take a callback set it, and the listeners reset it to null after handling most results.
 */
package com.cynonex.duochang.phone.webview.manager;

import android.text.TextUtils;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.db.OfflineDBManager;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.Logger;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.duochang.phone.PickSong.ButtonFactory;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.webview.ToastHelper;
import com.cynonex.Common.data.json.JsRecord;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvUtils.ContextHolder;
import com.google.gson.Gson;

public class ControlOperationManager extends BaseManager  {
    private static final String TAG = "ControlOperationManager";
    private static ControlOperationManager instance;
    /**
     * Built once in the constructor from TAG and the millisecond clock, and handed out by getOwner
     * as the owner of each song-operation observer.
     */
    private String sessionId;
    /**
     * This is a single slot: startControl, deleteSongWithCallback and topSongWithCallback
     * overwrite it, so a second call made before the first result arrives replaces the first
     * callback, and the first result handled then resets it. songOptListener also reads it to
     * choose between toasts (slot empty) and callback calls (slot set), even for operations such
     * as orderSong that never set it.
     */
    private OperationCallback callback;

    /**
     * Values for dispatch's type argument; any other value, including null, makes dispatch start
     * nothing.
     */
    private static final String TYPE_CONTROL = "control";
    private static final String TYPE_SONG_ORDER = "song_order";
    private static final String TYPE_DANMU = "danmu";
    // 点唱组
    private static final String CMD_GROUP_PLAYBACK = "10";
    // 暂停播放
    private static final String PLAYBACK_PAUSE_PLAY = "1";
    // 切歌
    private static final String PLAYBACK_SKIP = "2";
    // 重唱
    private static final String PLAYBACK_REPLAY = "3";
    // 原唱伴唱切换
    private static final String PLAYBACK_ORI_ACC = "4";
    // 音量调节组
    private static final String CMD_GROUP_VOLUME = "20";
    // 话筒音增加
    private static final String VOLUME_MIC_INC = "1";
    // 话筒音减小
    private static final String VOLUME_MIC_DEC = "2";
    // 音乐音增加
    private static final String VOLUME_MUSIC_INC = "3";
    // 音乐音减小
    private static final String VOLUME_MUSIC_DEC = "4";

    // 订歌组
    private static final String ORDER_ADD_SONG = "40";
    /**
     * Group codes of song_order messages; for these, dispatch treats cmd as the song id.
     */
    private static final String ORDER_TOP_SONG = "41";
    private static final String ORDER_DELETE_SONG = "42";

    /**
     * Unlike the other codes, both are matched against group, not cmd. Group 54 maps to
     * SwitchGradeMode and group 1 to PowerOff whatever cmd holds, so CMD_POWER_OFF and
     * PLAYBACK_PAUSE_PLAY can share the value "1" without clashing.
     */
    private static final String CMD_GRADE_MODE = "54";
    private static final String CMD_POWER_OFF = "1";

    /**
     * Finish listener for the observers dispatch creates, which are only passed to
     * InteractionOperation.start, so it receives events from control and blessing messages only;
     * the casts below rely on that.
     */
    private OperationListener controlListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent _event) {
            InteractionOperation.InteractionOperationResult result
                    = (InteractionOperation.InteractionOperationResult) _event.result;
            InteractionOperation.InteractionOperationParam param
                    = (InteractionOperation.InteractionOperationParam) _event.param;

            // On failure, codes 199 and 124 clear the bound room and drop the callback before
            // returning. Code 107 shows a toast and drops the callback. Any other failure code
            // falls through to the blessing check and the reset at the end.
            if (result.resultType != OperationResult.ResultType.Success) {
                if (result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {

                    Logger.log("bind error");

                    ToastHelper.getInstance().show("error", ContextHolder.getContext().getResources().getString(R.string.em_error_bindcode), 1000);
                    clearRoomState();
                    callback = null;
                    return;
                }else if (result.errorCode == 107) {
                    ToastHelper.getInstance().show("error", ContextHolder.getContext().getResources().getString(R.string.STB_Updating_db), 1000);
                    callback = null;
                    return;
                }else if(result.errorCode == 124){
                    ToastHelper.getInstance().show("error", ContextHolder.getContext().getResources().getString(R.string.Searching_Device_Error_not_resposne_room_closed), 1000);
                    clearRoomState();
                    callback = null;
                    return;
                }
            } else {
                // 操作成功返回
                if (EvNetworkConst.ERROR_CODE_BINDCODE_ERROR ==result.errorCode) {
                    // A Success result can still carry the bind-code error. In that case the
                    // binding is cleared, the server's own message is toasted, and the skip
                    // handling is bypassed.
                    clearRoomState();

                    ToastHelper.getInstance().show("error", result.errorMsg, 1000);
                } else {
                    // A successful skip calls StbSyncUtil.poll() first and then onSkipSong, the
                    // latter only when startControl has left a callback in place.
                    if (param.type == InteractionOperation.InteractionOperationParam.InteractionType.SkipSong) {
                        StbSyncUtil.poll();
                        if (callback != null) {
                            callback.onSkipSong();
                        }
                    }
                }
            }

            // The blessing toast appears only on success; a failed blessing outside the three
            // handled codes shows nothing here.
            if (param.type == InteractionOperation.InteractionOperationParam.InteractionType.Blessings
                    && result.resultType ==  OperationResult.ResultType.Success) {
                Logger.log("danmu send success");
                ToastHelper.getInstance().show("success", ContextHolder.getContext().getResources().getString(R.string.send_blessing_success), 1000);
            }

            if (param.type == InteractionOperation.InteractionOperationParam.InteractionType.SkipSong) {
                // 切歌流程
            }

            // Resetting here makes each stored callback serve one interaction result only.
            callback = null;
        }
    };

    private void clearRoomState() {
        EvAppState.getInstance().getSession().clearRoomBinding();
    }

    /**
     * Private, so getInstance is the only way in; sessionId is fixed here for the lifetime of the
     * singleton.
     */
    private ControlOperationManager() {
        sessionId = TAG + System.currentTimeMillis();
    }

    // 单例方法
    public static ControlOperationManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check, under the class
        // lock, keeps two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (ControlOperationManager.class) {
                if (instance == null) {
                    instance = new ControlOperationManager();
                }
            }
        }
        return instance;
    }

    // 报文类型分发
    public void dispatch(String group, String cmd, String type) {
        // Each message gets a fresh observer, and all of them share controlListener; the
        // song_order branch does not use it, since startSongOpt builds its own observer.
        OperationObserver observer = new OperationObserver();
        observer.onFinishListener = controlListener;

        InteractionOperation.InteractionOperationParam.InteractionType cmdType = null;
        if (TYPE_CONTROL.equals(type)) {
            // toControlParam returns null for an unmatched group/cmd pair, and that value is
            // passed on to startInteraction unchanged.
            cmdType = toControlParam(group, cmd);
            startInteraction(cmdType, observer);
        } else if (TYPE_SONG_ORDER.equals(type)) {
            // 手机直点组
            if (ORDER_ADD_SONG.equals(group)) {
                addSong(cmd);
            } else if (ORDER_TOP_SONG.equals(group)) {
                topSong(cmd);
            } else if (ORDER_DELETE_SONG.equals(group)) {
                // Deletes that come from a message carry no flow id and use "0" as keywords, which
                // startSongOpt stores in kp.
                String flowId = "";
                deleteSong(cmd, "0", flowId);
            }
        } else if (TYPE_DANMU.equals(type)) {
            // For blessings, cmd carries the message text rather than a command code.
            InteractionOperation.InteractionOperationParam param
                    =   new InteractionOperation.InteractionOperationParam(InteractionOperation.InteractionOperationParam.InteractionType.Blessings);
            // 发送弹幕
            param.blessingString = cmd;
            InteractionOperation.getInstance().start(param, observer);
        }
    }
    // 转换为业务操作类型
    private InteractionOperation.InteractionOperationParam.InteractionType
        toControlParam(String group, String cmd) {
        // Maps a group/cmd pair to an interaction type by string comparison; e.g. group "10" with
        // cmd "2" gives SkipSong, and group "21" with cmd "3" gives SoundEffect_Hesheng.
        InteractionOperation.InteractionOperationParam.InteractionType cmdType = null;
        if (CMD_GROUP_PLAYBACK.equals(group)) {
            // 播控类
            if (PLAYBACK_PAUSE_PLAY.equals(cmd)) {
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.PausePlaySwitch;
            } else if (PLAYBACK_REPLAY.equals(cmd)) {
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.ReSong;
            } else if (PLAYBACK_SKIP.equals(cmd)) {
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.SkipSong;
            } else if (PLAYBACK_ORI_ACC.equals(cmd)) {
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.OriAccSwitch;
            }
        } else if (CMD_GROUP_VOLUME.equals(group) && (VOLUME_MIC_INC.equals(cmd) || VOLUME_MIC_DEC.equals(cmd)
                || VOLUME_MUSIC_INC.equals(cmd) || VOLUME_MUSIC_DEC.equals(cmd))) {        // 音量组
            if (VOLUME_MIC_INC.equals(cmd)) {
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.MicVolumeInc;
            } else if (VOLUME_MIC_DEC.equals(cmd)) {
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.MicVolumeDec;
            } else if (VOLUME_MUSIC_INC.equals(cmd)) {
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.MusicVolumeInc;
            } else if (VOLUME_MUSIC_DEC.equals(cmd)) {
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.MusicVolumeDec;
            }
        }else if (CMD_GRADE_MODE.equals(group)) {    //评分模式
            cmdType = InteractionOperation.InteractionOperationParam.InteractionType.SwitchGradeMode;
        }else if (CMD_POWER_OFF.equals(group)) {
            cmdType = InteractionOperation.InteractionOperationParam.InteractionType.PowerOff;
        }else if (CMD_GROUP_VOLUME.equals(group)) {    //音量调节
            // Reached only for group 20 with a cmd outside 1–4, because the earlier volume branch
            // tests cmd as well as group: cmd "5" gives AmplifierAdd, while cmd "7" leaves the
            // result null.
            if ("5".equals(cmd)) {
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.AmplifierAdd;
            }else if ("6".equals(cmd)) {
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.AmplifierDec;
            }else if ("9".equals(cmd)) {
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.ToneBalance;
            }
        }else if (("21").equals(group)) {     //音效设置
            if ("1".equals(cmd)) {      //正股
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.SoundEffect_Zhenggu;
            } else if ("2".equals(cmd)) {   //长江
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.SoundEffect_Changjiang;
            } else if ("3".equals(cmd)) {   //合唱
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.SoundEffect_Hesheng;
            } else if ("4".equals(cmd)) {   //高怪
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.SoundEffect_Gaoguai;
            }
        }else if (("30").equals(group)) {     //灯光设置
            if ("1".equals(cmd)) {      //爆闪
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Light_Dynamic;
            } else if ("3".equals(cmd)) {   //点唱亮灯
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Light_Lightness;
            } else if ("4".equals(cmd)) {   //歌词同步
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Light_Lyric;
            } else if ("5".equals(cmd)) {   //灯光开关
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Light_OpenClose;
            }else if ("6".equals(cmd)) {   //Rock
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Light_Rock;
            }
        }else if (("31").equals(group)) {     //空调，风扇调速,灯光调亮，调暗
            if ("8".equals(cmd)) {      //风速
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.WindSpeed;
            } else if ("9".equals(cmd)) {   //排气扇
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.ExhaustAir;
            }else if ("21".equals(cmd)) {   //灯光调亮
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Light_BrightnessUp;
            }else if ("22".equals(cmd)) {   //灯光调暗
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Light_BrightnessDown;
            }
            else if ("60".equals(cmd)) {    //空调增高
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Temperature_Up;
            }
            else if ("61".equals(cmd)) {    //空调降低
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Temperature_Down;
            }
        }
        // This is a separate if rather than part of the else-if chain; no earlier branch matches
        // group "101", so cmdType is still null when it runs.
        if (("101").equals(group)) {        //kmbox
            if ("3".equals(cmd)) {      //home
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Kmbox_Home;
            } else if ("4".equals(cmd)) {   //back
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Kmbox_Back;
            } else if ("19".equals(cmd)) {    //方向键 上
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Kmbox_DirectionUp;
            } else if ("20".equals(cmd)) {    //方向键 下
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Kmbox_DirectionDown;
            } else if ("21".equals(cmd)) {    //方向键 左
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Kmbox_DirectionLeft;
            } else if ("22".equals(cmd)) {    //方向键 右
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Kmbox_DirectionRight;
            } else if ("66".equals(cmd)) {    //kmbox 确认
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Kmbox_DirectionConfirm;
            } else if ("24".equals(cmd)) {  //音量+
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Kmbox_Music_inc;
            } else if ("25".equals(cmd)) {  //音量-
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Kmbox_Music_dec;
            } else if ("26".equals(cmd)) {  //关机
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Kmbox_Power_Off;
            } else if ("82".equals(cmd)) {  //菜单
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Kmbox_Menu;
            } else if ("84".equals(cmd)) {  //播放/暂停
                cmdType = InteractionOperation.InteractionOperationParam.InteractionType.Kmbox_Play_Pause;
            }
        }
        // Null when nothing matched, e.g. group "30" with cmd "2".
        return cmdType;
    }

    /**
     * Every song operation is started with this owner, which stays the same string for the whole
     * life of the singleton.
     */
    private Object getOwner() {
        return sessionId;
    }

    // 开始执行业务流程
    private void startInteraction(InteractionOperation.InteractionOperationParam.InteractionType type,
                                       OperationObserver observer) {
        // Only the type is set on the parameter; other fields keep whatever the
        // InteractionOperationParam constructor gives them.
        InteractionOperation operation = InteractionOperation.getInstance();
        InteractionOperation.InteractionOperationParam param
                = new InteractionOperation.InteractionOperationParam(type);
        operation.start(param, observer);
    }

    //添加歌曲
    private void addSong(String cmd) {
        // Trimming is skipped for null or empty ids, which pass on unchanged.
        if (!TextUtils.isEmpty(cmd)) {
            cmd = cmd.trim();
        }
        //如果用户使用了下载模式
        if (EvAppState.getInstance().getSession().isLocalMode() && OfflineDBManager.getInstance().isEnabled()) {
            //判断是否需要进入下载模式
            if (OfflineDBManager.getInstance().contains(cmd) && !OfflineDBManager.getInstance().isDownloaded(cmd)) {
                // In local mode with the offline database enabled, a song that the database lists
                // but has not downloaded is requested with a raw packet instead, and the normal
                // add is not started.
                sendAddSongPacket(cmd);
                return;
            }
        }

        // A new source id is taken from ButtonFactory for every request.
        String sourcePSID = ButtonFactory.newSpid();

        String flowId = "";

        // startSongOpt copies words into kp only for deletes, so this value has no effect on an
        // add.
        String words = "8";

        startSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Add, cmd, flowId, words, sourcePSID, songOptListener);
    }

    private void sendAddSongPacket(String cmd) {
        // Sent as an E000 message expecting an E001 reply. The body carries the song id and the
        // current room binding code, and the reply goes to downloadListener instead of
        // songOptListener, so callback is neither used nor reset.
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "E000";
        packet.retMsgId = "E001";
        packet.sendBodyAttrs.put("msgid", "10103");
        packet.sendBodyAttrs.put("action", "add");
        packet.sendBodyAttrs.put("id", cmd);
        packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
        packet.listener = downloadListener;
        EvNetProxy.getInstance().send(packet);
    }

    //添加删除操作的执行
    private void startSongOpt(StbSongOptOperation.StbSongOptType _optType, String songId,
                              String flowId, String words, String sourcePSID,
                              OperationListener _onFinishListener) {

        StbSongOptOperation.StbSongOptOperationParam _param = new StbSongOptOperation.StbSongOptOperationParam();
        // The room binding code is read at the moment of the call, so an operation started after
        // clearRoomBinding carries whatever the session returns then.
        _param.extraInfo = EvAppState.getInstance().getSession().getRoomBindingCode();
        _param.optType = _optType;
        _param.songId = songId;
        _param.flowId = flowId;

        Logger.info("flowlog","top song with flow id " + _param.flowId);
        // 删除操作将keyWords字段传入
        if (_optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Del) {
            // Only deletes send keywords; for add and top, kp is not set here.
            _param.kp = words;
        }


            _param.psid = sourcePSID;

        // 置顶操作当前如果切换了profile，使用当前profile的id
        if (_optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Top && EvAppState.getInstance().getProfile().isLoggedIn()) {
            // Only top operations carry a customer id, and only when a profile is logged in.
            _param.customerId = EvAppState.getInstance().getProfile().getCustomerId();
        }

        // Every caller passes songOptListener, so all song-operation results end up there.
        OperationObserver observer = new StbSongOptOperation.StbSongOptOperationObserver();
        observer.setOwner(getOwner());
        observer.onFinishListener = _onFinishListener;

        StbSongOptOperation.getInstance().start(_param, observer);
    }

    // 置顶操作
    private void topSong(String cmd) {
        // Same steps as addSong except for the operation type. In the offline not-downloaded case
        // it sends the same add packet, so no top operation is started.
        if (!TextUtils.isEmpty(cmd)) {
            cmd = cmd.trim();
        }

        //如果用户使用了下载模式
        if (EvAppState.getInstance().getSession().isLocalMode() && OfflineDBManager.getInstance().isEnabled()) {
            //判断是否需要进入下载模式
            if (OfflineDBManager.getInstance().contains(cmd) && !OfflineDBManager.getInstance().isDownloaded(cmd)) {
                sendAddSongPacket(cmd);
                return;
            }
        }

        String sourcePSID = ButtonFactory.newSpid();

        String flowId = "";

        String words = "8";

        startSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Top, cmd, flowId,words,sourcePSID,
                        songOptListener);
    }

    private final OperationListener songOptListener = new OperationListener() {

        @Override
        public void onEvent(OperationEvent _event) {
            // The result may be null; _result and errorMsg then stay null, and a null result
            // counts as a failure below.
            StbSongOptOperation.StbSongOptOperationParam param = (StbSongOptOperation.StbSongOptOperationParam) _event.param;
            StbSongOptOperation.StbSongOptOperationResult _result = null;
            String errorMsg = null;

            if (_event.result != null) {
                _result = (StbSongOptOperation.StbSongOptOperationResult) _event.result;
                errorMsg = _result.errorMessage;
            }
            // 点歌失败
            if (_event.result == null ||
                    _event.result.resultType != OperationResult.ResultType.Success) {
                // The three code checks are independent ifs that run whatever callback holds; a
                // bind-code or 124 failure also clears the room binding.
                if (_result != null && _result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
                    ToastHelper.getInstance().show("error", ContextHolder.getContext().getResources().getString(R.string.em_error_bindcode), 1000);
                    // 清除房间状态
                    EvAppState.getInstance().getSession().clearRoomBinding();
                }
                if (_result != null && _result.errorCode == 107) {
                    ToastHelper.getInstance().show("error", ContextHolder.getContext().getResources().getString(R.string.STB_Updating_db), 1000);
                }
                if (_result != null && _result.errorCode == 124) {
                    ToastHelper.getInstance().show("error", ContextHolder.getContext().getResources().getString(R.string.Searching_Device_Error_not_resposne_room_closed), 1000);
                    clearRoomState();
                }
                // 用户主动取消情况下，不进行弹出错误提示
                if (_event.result != null && _event.result.resultType == OperationResult.ResultType.Canceled) {
                    // Returning here also skips callback = null at the end, so a stored callback
                    // survives a canceled operation; any code-specific toast above has already
                    // been shown.
                    return;
                }
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = ContextHolder.getContext().getString(R.string.order_song_error);
                }
                // With a callback stored, a failure shows no generic toast and calls nothing on
                // the callback, which is simply reset at the end. Without one, a bind-code failure
                // shows both its own toast and this one.
                if (callback == null && param != null) {
                    // 失败错误Toast
                    // 子站点歌错误码
                    if (_result != null) {
                        Logger.debug("songlog", "stb order song error code: " + _result.errorCode + " error msg: " + _result.errorMessage);
                    }
                    String defaultMsg = null;
                    // The default text depends on the operation type, e.g. a failed top with an
                    // empty server message shows top_song_error.
                    if (param.optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Top) {
                        defaultMsg =  ContextHolder.getContext().getString(R.string.top_song_error);
                    } else if (param.optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Add) {
                        defaultMsg =  ContextHolder.getContext().getString(R.string.order_song_error);
                    }else if(param.optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Del)
                    {
                        defaultMsg =  ContextHolder.getContext().getResources().getString(R.string.Delete_Fail);
                    }
                    // 子站点歌错误信息
                    if (_result != null && !TextUtils.isEmpty(_result.errorMessage)) {
                        errorMsg = _result.errorMessage;
                    } else {
                        // 默认错误弹出
                        errorMsg = defaultMsg;
                    }
                    ToastHelper.getInstance().show("error", errorMsg, 1000);
                }
            }
          if (_event.result != null && _event.result.resultType == OperationResult.ResultType.Success) {
                Logger.debug("songlog", "已点列表: " + _result.errorCode + " error msg: " + _result.errorMessage);
                // On success _result is non-null, since the event result was cast into it. A
                // bind-code error here clears the binding and toasts the server text, and no
                // success toast or callback call follows.
                if (EvNetworkConst.ERROR_CODE_BINDCODE_ERROR ==_result.errorCode) {
                    // 清除房间状态
                    EvAppState.getInstance().getSession().clearRoomBinding();
                    ToastHelper.getInstance().show("error", _result.errorMessage, 1000);
                } else {
                    String successMsg = null;
                    // Success toasts appear only when no callback is stored. With one stored, top
                    // and delete results go to onTopSong or onDeleteSong, and an add gets neither.
                    if (callback == null && param != null ) {
                        if(param.optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Top) {
                            successMsg =  ContextHolder.getContext().getString(R.string.top_song_success);
                        } else if (param.optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Add) {
                            successMsg =  ContextHolder.getContext().getString(R.string.order_song_success);
                        }else if(param.optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Del)
                        {
                            successMsg =  ContextHolder.getContext().getResources().getString(R.string.Delete_Success);
                        }
                        // Toast弹出
                        ToastHelper.getInstance().show("success", successMsg, 1000);
                    }



                    // 业务流程回调
                    if ((callback != null) && param != null && param.optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Top) {
                        // 置顶操作
                        callback.onTopSong(param.songId);
                    }else if((callback != null) && param != null && param.optType == StbSongOptOperation.StbSongOptType.StbSongOptType_Del)
                    {
                        Logger.debug("删除歌曲", "成功过");
                        callback.onDeleteSong(param.songId);
                    }
                }
            }
            // Reached for every result except a canceled one, so each stored callback normally
            // serves one result.
            callback = null;
        }
    };

    private IOnNetRecvListener downloadListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            // An errorCode of 0 counts as a completed download request; any other value shows the
            // download error toast.
            int code = packet.errorCode;
            String message = packet.errorMsg;
            if (code == 0) {
                ToastHelper.getInstance().show("success", ContextHolder.getContext().getResources().getString(R.string.notify_download_success), 1000);
            } else {
                ToastHelper.getInstance().show("error", ContextHolder.getContext().getResources().getString(R.string.notify_download_error), 1000);
            }
        }
    };

    public void startControl(OperationCallback callback) {
        // The callback is stored before dispatching so it is in place when controlListener handles
        // the SkipSong result that group 10, cmd 2 maps to.
        this.callback = callback;
        dispatch(CMD_GROUP_PLAYBACK, PLAYBACK_SKIP, TYPE_CONTROL);
    }

    /**
     * song_type is passed as keywords and ends up in kp; the callback receives onDeleteSong on
     * success but nothing on failure.
     */
    public void deleteSongWithCallback(String songId , String song_type,OperationCallback callback,String flowId) {
        this.callback = callback;

        deleteSong(songId, song_type,flowId);

    }

    // 订歌入口
    public void orderSong(String songId) {
        // Unlike addSong, this path skips the offline-database check and always starts a normal
        // add with an empty flow id.
        if (!TextUtils.isEmpty(songId)) {
            songId = songId.trim();
        }

        String words = "8";

        String sourcePSID = ButtonFactory.newSpid();
        startSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Add, songId, "", words, sourcePSID,
                songOptListener);
    }

    // 置顶操作入口
    public void topSongWithCallback(String songId,String flowId,OperationCallback callback) {
        // The song id is not trimmed here and no offline check is made; the callback receives
        // onTopSong when the top succeeds.
        this.callback = callback;
        String sourcePSID = ButtonFactory.newSpid();
        String words = "8";
        startSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Top, songId, flowId,words ,sourcePSID,songOptListener);
    }

    //删除歌曲入口
    private void deleteSong(String cmd, String keywords, String flowId) {
        // Shared by dispatch and deleteSongWithCallback; keywords go to startSongOpt as words,
        // which it stores in kp for deletes.
        if (!TextUtils.isEmpty(cmd)) {
            cmd = cmd.trim();
        }
        Logger.log("删除歌曲 flow id " + flowId);
        String sourcePSID = ButtonFactory.newSpid();
        startSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Del, cmd, flowId,
                keywords, sourcePSID, songOptListener);
    }

    // 已唱顶歌
    public void requestTopSong(String cmd) {
        // Like topSong but without the offline check. It leaves callback untouched, so a callback
        // stored by another entry point would receive this result's onTopSong.
        if (!TextUtils.isEmpty(cmd)) {
            cmd = cmd.trim();
        }
        Logger.log("已唱顶歌");
        String sourcePSID = ButtonFactory.newSpid();
        String flowId = "";
        String words = "8";
        startSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Top, cmd,flowId , words,sourcePSID,songOptListener);
    }

    /** The id of a song of the sung list, as the web page hands it back (the record it was given). */
    private static String sungSongId(String json) {
        // Gson returns null for null or empty input, which gives a null id; otherwise id is used
        // first and songid is the fallback, e.g. {"songid":"12"} with no id yields "12". Malformed
        // JSON makes Gson throw, and the exception reaches the caller.
        JsRecord record = new Gson().fromJson(json, JsRecord.class);
        return record == null ? null : (record.id != null ? record.id : record.songid);
    }

    // 已唱列表：置顶
    public void topSungSong(String json) {
        // A null id passes through requestTopSong untrimmed and is handed to the top operation as
        // it is.
        requestTopSong(sungSongId(json));
    }

    // 已唱列表：点歌
    public void addSungSong(String json) {
        // Goes through orderSong, so the song is added without the offline-database check.
        orderSong(sungSongId(json));
    }
}

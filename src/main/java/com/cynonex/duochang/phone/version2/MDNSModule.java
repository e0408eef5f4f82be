/*
 * Connects a React Native screen to the native search for nearby boxes and to room binding,
 * keeping one list of box rows (string maps) that JS receives through device events. JS calls init
 * to start networking. Local services then start, and on network type 1 the first box search runs;
 * requestKmBoxList and bindKmBox drive later searches, binds and unbinds. Search results, bind
 * callbacks and every room-bind result except RESULT_AUTH end in matchBindState, which re-derives
 * the isSelect markers from the session and emits the list: "1" bound, "0" not bound, "2" while a
 * bind is in progress. The saved box in PreferenceStore links a bind attempt to its row across
 * these callbacks.
 */
package com.cynonex.duochang.phone.version2;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import androidx.annotation.NonNull;

import com.cynonex.Common.room.bind.RoomBindManager;
import com.cynonex.Common.room.bind.RoomBindContract.RoomBindListener;
import com.cynonex.Common.room.bind.RoomBindContract.RoomBindResult;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetworkCheck.EvNetworkChecker;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.activity.HomeActivity;
import com.cynonex.duochang.phone.local.LocalServiceManager;
import com.cynonex.duochang.phone.kmbox.KmBoxBindListener;
import com.cynonex.duochang.phone.kmbox.KmBoxJumpListener;
import com.cynonex.duochang.phone.kmbox.KmBoxListCallback;
import com.cynonex.duochang.phone.kmbox.KmBoxManager;
import com.cynonex.duochang.phone.kmbox.PreferenceStore;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import cynonex.data.common.core.kmbox.KmBoxCountManager;
import cynonex.data.common.core.settings.SettingsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MDNSModule extends ReactContextBaseJavaModule {
    private final static String TAG = "MDNSModule";

    /**
     * Static so the anonymous listeners and callbacks can reach it; each construction overwrites
     * it, so every instance uses the context of the newest module.
     */
    private static ReactApplicationContext sReactApplicationContext;
    public MDNSModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        sReactApplicationContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        // JS finds the module in NativeModules under this name.
        return "MDNSModule";
    }

    /**
     * Releases the box manager and detaches the room-bind listener; it is the counterpart of
     * registerLisener, and afterwards room-bind results no longer update the list.
     */
    @ReactMethod
    public void unRegisterListener(){
        KmBoxManager.getInstance(sReactApplicationContext).release();
        RoomBindManager.getInstance().removeListener(mBindFinishListener);
    }

    /**
     * Removing the same listener instance before adding it lets JS call this repeatedly without
     * stacking a second registration.
     */
    @ReactMethod
    public void registerLisener(){
        RoomBindManager.getInstance().removeListener(mBindFinishListener);
        RoomBindManager.getInstance().addListener(mBindFinishListener);
    }

    /**
     * Reports camera availability by opening the default camera and writing its parameters back.
     * Any exception makes the callback receive false, including the NullPointerException thrown
     * when Camera.open returns null on a device without a back-facing camera.
     */
    @ReactMethod
    public void isHaveCameraPermission(Callback successCallback){
        boolean isHaveCamera = true;
        try{
            Camera mCam = Camera.open();
            Camera.Parameters cameraParam = mCam.getParameters(); //获取相机参数
            mCam.setParameters(cameraParam);
            mCam.release();
        }catch (Exception mE) {
            Logger.error("Exception:" + mE);
            isHaveCamera = false;
        }

        successCallback.invoke(isHaveCamera);
    }

    /**
     * The persistent flag is written before the activity check, so with no current activity the
     * flag is still stored but nothing navigates; otherwise HomeActivity starts and the current
     * activity is finished. The data argument is only logged.
     */
    @ReactMethod
    public void switchOldVersion(String data){
        Logger.info(TAG, "switchOldVersion: " + data);
        SettingsStore.getInstance().putBoolean("key_switch_old_version", true);


        Activity activity = getCurrentActivity();
        Logger.info(TAG, "currentActivity: " + activity);
        if (activity == null) return;

        Intent intent = new Intent(activity, HomeActivity.class);

        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Drives the load status INIT_GLOBAL, then INIT_MODULE, then INIT_FINISH. The network listener
     * is added before InitNetwork so a result reported during initialisation reaches it. When
     * InitNetwork returns false (network type 3), local modules start here synchronously;
     * otherwise they start from the listener once the init check reports.
     */
    @ReactMethod
    public void init(String data) {
        Logger.debug(TAG, "init");
        EvNetworkChecker.getInstance().addCheckerListener(mNetworkCheckerListener);

        if (!InitNetwork()) {
            mLoadStatus = ModuleLoadStatus.INIT_MODULE;
            Logger.debug(TAG, "MSG_INIT_LOCAL_MODULES");
            InitLocalPart2();
            mLoadStatus = ModuleLoadStatus.INIT_FINISH;
            doOnResume();
        }
    }

    @ReactMethod
    public void getNetworkType(Callback successCallback){
        // JS receives the same integer code that the init path tests: 1 enables the box search,
        // and 3 takes the not-connected path.
        successCallback.invoke(NetState.getInstance().getNetworkType());
    }

    /**
     * Starts a fresh search with resetSearch called before each request. The callback replaces
     * mDatas wholesale with the new result, so rows from an earlier search disappear rather than
     * merge.
     */
    @ReactMethod
    public void requestKmBoxList(){
        Logger.info(TAG, "requestKmBoxList");

        KmBoxManager.getInstance(sReactApplicationContext).resetSearch();
        KmBoxManager.getInstance(sReactApplicationContext).requestBoxList(1, new KmBoxListCallback() {
            @Override
            public void onResult(List<Map<String, String>> list) {

                Logger.info(TAG, "requestKmBoxList onResult");

                // Clearing and refilling keeps the same list object that every other method reads.
                mDatas.clear();
                mDatas.addAll(list);

                printDataInfos();

                // The saved box needs non-null deviceId and bindCode values, because both are
                // dereferenced in the loop below.
                Map<String, String> save = PreferenceStore.getSavedBox(sReactApplicationContext);
                Logger.info("bind", "on result kmbox name: " + save.get("name") +
                        " device id: " + save.get("deviceId") +
                        " bind code: " + save.get("bindCode"));
                Logger.info("bind", "on result is bind " + EvAppState.getInstance().getSession().isRoomBound());
                int dataLenght = mDatas.size();
                for (int i = 0; i < dataLenght; i++) {
                    // A row without a binding code takes the code PreferenceStore keeps for the
                    // row's ip, so matchBindState can compare it with the session code later.
                    if(mDatas.get(i).get("roombindingcode") == null || mDatas.get(i).get("roombindingcode").isEmpty()){
                        String roombindingcode = PreferenceStore.getBindingCode(mDatas.get(i).get("ip"));
                        mDatas.get(i).put("roombindingcode", roombindingcode);
                    }

                    Logger.info("bind", "loop list i: " + i + " : device id " +
                            mDatas.get(i).get("deviceId") + " : ip " +
                            mDatas.get(i).get("ip") + " : bind code " +
                            mDatas.get(i).get("roombindingcode") + mDatas.get(i).toString());

                    // Only the row whose deviceId equals the saved box is considered. The loop
                    // stops at the first such row it marks, and a matching row that meets neither
                    // branch leaves the loop running.
                    if (save.get("deviceId").equals(mDatas.get(i).get("deviceId"))) {
                        if (!save.get("bindCode").isEmpty()) {
                            /**
                             * 本地有保存绑定码
                             */
                            Logger.info("bind", "on result save box is selected");
                            mDatas.get(i).put("isSelect", "1");
                            break;
                        } else if (EvAppState.getInstance().getSession().isRoomBound()) {
                            /**
                             * 已绑定房间且保存有deviceId无bindCode
                             */
                            save.put("bindCode", mDatas.get(i).get("bindCode"));
                            Logger.info("bind", "on result room is binded, save bind code");
                            // Example: a saved box with deviceId D and an empty bindCode, a bound
                            // room, and row D carrying bindCode K give a saved box of D with K.
                            // That box is persisted, so the next search takes the first branch.
                            PreferenceStore.saveBox(sReactApplicationContext.getApplicationContext(), save);
                            mDatas.get(i).put("isSelect", "1");
                            break;
                        }

                    }
                }

                Logger.warn(TAG, "这里:" + mDatas.size());
                // An empty result reports searching=true and a non-empty one searching=false, and
                // the progress-bar flag is false in both cases. The size was taken before the
                // loop, which adds no rows, so it still equals the list size.
                if(dataLenght == 0){
                    sendRefreshSearchStatusEvent(true, false);
                } else {
                    sendRefreshSearchStatusEvent(false, false);
                }
                // Runs last, so its "2" marker and matchBindState's session-based pass can
                // override the selection made above before the list is emitted.
                isKmBoxBinding();
            }
        }, false);
    }

    /**
     * Called when a row is tapped; the row's isSelect picks the action: "0" binds, "1" unbinds,
     * and any other value, such as "2" during a bind, does nothing. If RoomBindManager is already
     * binding, the call returns before the row is read.
     */
    @ReactMethod
    public void bindKmBox(ReadableMap node) {
        Logger.info(TAG, "bindKmBox:" + node.toString());

        if (RoomBindManager.getInstance().isBinding()) {
            return;
        }

        // The fields are copied into a plain map because bindKmBox(Map) and setBindTarget take
        // Map<String, String>.
        Map<String, String> data = new HashMap<>();
        data.put("name", node.getString("name"));
        data.put("ip", node.getString("ip"));
        data.put("bindCode", node.getString("bindCode"));
        data.put("deviceId", node.getString("deviceId"));
        data.put("isSelect", node.getString("isSelect"));
        data.put("roombindingcode", node.getString("roombindingcode"));



        String isSelect = data.get("isSelect");
        if ("0".equals(isSelect)) {
            /**
             * 开始绑定
             */
            Logger.info(TAG, "开始绑定");
            // Every list row is cleared to "0", but only the local copy is set to "2" before it
            // goes to the bind call. The refresh sent here therefore shows no row selected until a
            // bind callback marks the list again.
            int dataLenght = mDatas.size();
            for (int i = 0; i < dataLenght; i++) {
                mDatas.get(i).put("isSelect", "0");
            }
            data.put("isSelect", "2");
            sendRefreshKmBoxListEvent();
            bindKmBox(data);
        } else if ("1".equals(isSelect)) {
            /**
             * 断开绑定
             */
            Logger.info(TAG, "断开绑定");
            // The session is unbound first. The saved box then keeps name, ip and deviceId with an
            // empty bindCode, so later searches skip the saved-bind-code branch for this box.
            unbindKmBox();
            Map<String, String> save = PreferenceStore.getSavedBox(sReactApplicationContext);
            Map<String, String> saveData = new HashMap<>();
            saveData.put("name", save.get("name"));
            saveData.put("ip", save.get("ip"));
            saveData.put("bindCode", "");
            saveData.put("deviceId", save.get("deviceId"));
            PreferenceStore.saveBox(sReactApplicationContext, saveData);
            // Nothing is bound now: the rows sent to JS show no box selected.
            for (Map<String, String> row : mDatas) {
                row.put("isSelect", "0");
            }
            sendRefreshKmBoxListEvent();
        }

    }

    /**
     * 点播盒子列表回调
     */
    private KmBoxJumpListener mKmBoxJumpListener = new KmBoxJumpListener() {
        // Responds to the manager's jump notification only by showing the box page when allowed;
        // the list passed in is only logged, and mDatas is not touched.
        @Override
        public void onJump(List<Map<String, String>> list) {
            Logger.info(TAG, "jumpBoxPage,list.size:" + list.size());
            if (KmBoxManager.getInstance(sReactApplicationContext).canShowPage()) {
                KmBoxManager.getInstance(sReactApplicationContext).showBoxPage(false);
            } else {
                Logger.warn(TAG, "no show page");
            }
        }
    };

    /**
     * Maps room-bind results onto the list. Success clears every row and selects the first row
     * matching the saved deviceId, but only if a saved bindCode exists, then closes the box UI
     * through exit(). RESULT_AUTH returns early, skipping matchBindState and the refresh. Any
     * other result clears the selection; it shows desc as a toast only for RESULT_FAIL with a
     * non-null desc while the bind state is not idle.
     */
    private RoomBindListener mBindFinishListener = new RoomBindListener() {
        @Override
        public void onBindResult(RoomBindResult result, Object desc) {
            if (result == RoomBindResult.RESULT_SUCCESS) {
                Map<String, String> save = PreferenceStore.getSavedBox(sReactApplicationContext);
                int dataLenght = mDatas.size();
                for (int i = 0; i < dataLenght; i++) {
                    mDatas.get(i).put("isSelect", "0");
                }

                for (int i = 0; i < dataLenght; i++) {
                    if (save.get("deviceId").equals(mDatas.get(i).get("deviceId")) && !save.get("bindCode").isEmpty()) {

                        mDatas.get(i).put("isSelect", "1");
                        break;
                    }
                }
                exit();
            } else if (result == RoomBindResult.RESULT_AUTH) {
                return;
            } else {
                Logger.log("bindResult:" + desc);
                if (result == RoomBindResult.RESULT_FAIL && desc != null && RoomBindManager.getInstance().getBindState() != RoomBindManager.STATE_IDLE) {
                    EvToast.show(sReactApplicationContext, String.valueOf(desc), 0);
                }

                int dataLenght = mDatas.size();
                for (int i = 0; i < dataLenght; i++) {
                    mDatas.get(i).put("isSelect", "0");
                }
            }
            // Recomputes the markers from the session, so the session state overrides whatever the
            // branches above set.
            matchBindState();
        }
    };

    /**
     * Runs after a successful room bind: it hides the box page, requests the box list again with
     * the session's bound flag, and then tells JS to dismiss its list modal.
     */
    private void exit() {
        KmBoxManager.getInstance(sReactApplicationContext).showBoxPage(false);
        setBindKmBox();
        sendDismissKmboxListModalEvent();
    }
    /**
     * 开始扫描接口
     */
    private void InitLocalPart2() {
        // Initialises the local service manager and calls start only when init produced a service.
        // On network type 1 it then registers the jump listener and runs the first box search. Its
        // callback matches requestKmBoxList's step for step, and only the request arguments differ
        // (0 and true here, 1 and false there), so a change to the matching rules belongs in both.
        Logger.debug(TAG, "InitLocalPart2");

            LocalServiceManager.getInstance().init();

            if(LocalServiceManager.getInstance().getService() != null){
                LocalServiceManager.getInstance().start();
            }


        Logger.debug(TAG, "NetworkType == " + NetState.getInstance().getNetworkType());
        // On any other network type no search runs here, and the list stays as it is until JS
        // calls requestKmBoxList.
        if (NetState.getInstance().getNetworkType() == 1) {
            KmBoxManager.getInstance(sReactApplicationContext).setJumpListener(mKmBoxJumpListener);
            KmBoxManager.getInstance(sReactApplicationContext).requestBoxList(0, new KmBoxListCallback() {
                @Override
                public void onResult(List<Map<String, String>> list) {
                    Logger.info(TAG, "requestKmBoxList onResult");

                    mDatas.clear();
                    mDatas.addAll(list);

                    printDataInfos();

                    Map<String, String> save = PreferenceStore.getSavedBox(sReactApplicationContext);
                    Logger.info("bind", "on result kmbox name: " + save.get("name") +
                            " device id: " + save.get("deviceId") +
                            " bind code: " + save.get("bindCode"));
                    Logger.info("bind", "on result is bind " + EvAppState.getInstance().getSession().isRoomBound());
                    int dataLenght = mDatas.size();
                    for (int i = 0; i < dataLenght; i++) {
                        if(mDatas.get(i).get("roombindingcode") == null || mDatas.get(i).get("roombindingcode").isEmpty()){
                            String roombindingcode = PreferenceStore.getBindingCode(mDatas.get(i).get("ip"));
                            mDatas.get(i).put("roombindingcode", roombindingcode);
                        }

                        Logger.info("bind", "loop list i: " + i + " : device id " +
                                mDatas.get(i).get("deviceId") + " : ip " +
                                mDatas.get(i).get("ip") + " : bind code " +
                                mDatas.get(i).get("roombindingcode") + mDatas.get(i).toString());
                        if (save.get("deviceId").equals(mDatas.get(i).get("deviceId"))) {
                            if (!save.get("bindCode").isEmpty()) {
                                /**
                                 * 本地有保存绑定码
                                 */
                                Logger.info("bind", "on result save box is selected");
                                mDatas.get(i).put("isSelect", "1");
                                break;
                            } else if (EvAppState.getInstance().getSession().isRoomBound()) {
                                /**
                                 * 已绑定房间且保存有deviceId无bindCode
                                 */
                                save.put("bindCode", mDatas.get(i).get("bindCode"));
                                Logger.info("bind", "on result room is binded, save bind code");
                                PreferenceStore.saveBox(sReactApplicationContext.getApplicationContext(), save);
                                mDatas.get(i).put("isSelect", "1");
                                break;
                            }
                        }
                    }

                    Logger.warn(TAG, "这里:" + mDatas.size());
                    if(dataLenght == 0){
                        sendRefreshSearchStatusEvent(true, false);
                    } else {
                        sendRefreshSearchStatusEvent(false, false);
                    }
                    isKmBoxBinding();
                }
            }, true);
        }

    }

    /**
     * 初始化网络
     *
     * @return true 表示已发起网络初始化，结果由网络状态回调处理
     */
    private boolean InitNetwork() {
        // Network type 3 takes the not-connected initialisation and returns false, so init starts
        // local modules at once. Every other type starts the normal initialisation and returns
        // true, leaving local startup to the checker listener.
        Logger.debug(TAG, "InitNetwork");
        Logger.debug(TAG, "NetworkType == " + NetState.getInstance().getNetworkType());
        if (NetState.getInstance().getNetworkType() == 3) {
            EvNetworkChecker.getInstance().initNetworkWhenNotConnect();
            return false;
        }
        EvNetworkChecker.getInstance().initNetwork();

        return true;
    }

    /**
     * Only a Check_InitNetwork result moves the load forward; other check types are ignored, and
     * the status stays INIT_GLOBAL until that result arrives. Success and failure both continue
     * into local startup, so a failed network init still starts local services and the search
     * decision.
     */
    private void processNetworkResult_InitGlobal(EvNetworkChecker.CheckType eType, boolean bResult) {
        Logger.debug(TAG, "processNetworkResult_InitGlobal");
        if (eType == EvNetworkChecker.CheckType.Check_InitNetwork) {
            Logger.debug(TAG, "end:" + System.currentTimeMillis());
            if (!bResult) {
                Logger.debug(TAG, "network init fail!!!");
            } else {
                Logger.debug(TAG, "network init success!!!");
            }
            // The status leaves INIT_GLOBAL before InitLocalPart2 runs, so the listener ignores
            // any later checker result and local startup happens only once through this path.
            mLoadStatus = ModuleLoadStatus.INIT_MODULE;
            Logger.debug(TAG, "MSG_INIT_LOCAL_MODULES");
            InitLocalPart2();
            mLoadStatus = ModuleLoadStatus.INIT_FINISH;
            doOnResume();

        }

    }

    /**
     * The network listener reads this and acts only during INIT_GLOBAL; nothing here sets it back
     * to INIT_GLOBAL.
     */
    private ModuleLoadStatus mLoadStatus = ModuleLoadStatus.INIT_GLOBAL;

    /**
     * 启动阶段
     */
    public enum ModuleLoadStatus {
        /**
         * 开始启动程序
         */
        INIT_GLOBAL()

        ,
        /**
         * 初始化本地模块
         */
        INIT_MODULE()

        ,
        /***
         * 加载完成阶段
         */
        INIT_FINISH

    }

    /**
     * 网络状态回调
     */
    private final EvNetworkChecker.INetworkCheckerListener mNetworkCheckerListener = new EvNetworkChecker.INetworkCheckerListener() {
        @Override
        public void onCheckResult(EvNetworkChecker.CheckType eType, int nResultType, Object... params) {
            // A result type of 1 counts as success and any other value as failure; results
            // arriving after INIT_GLOBAL are only logged.
            Logger.debug(TAG, "Network onCheckResult,resultType:" + nResultType);
            if (mLoadStatus == ModuleLoadStatus.INIT_GLOBAL) {
                Logger.debug(TAG, "INIT_GLOBAL");
                processNetworkResult_InitGlobal(eType, nResultType == 1);
            } else {
                Logger.debug(TAG, "NOT INIT_GLOBAL");
            }
        }

    };

    /**
     * @Description: 绑定
     */
    private void setBindKmBox() {
        // Passes the session's room-bound flag as the last request argument with a null callback,
        // so nothing here receives this request's result.
        if (EvAppState.getInstance().getSession().isRoomBound()) {
            //绑定状态，设置绑定
            KmBoxManager.getInstance(sReactApplicationContext).requestBoxList(0, null, true);
        } else {
            KmBoxManager.getInstance(sReactApplicationContext).requestBoxList(0, null, false);
        }
    }

    /**
     * Only the session is unbound here; the caller updates the list and the saved box.
     */
    private void unbindKmBox() {
        Logger.info(TAG, "unbindKmBox");

        EvAppState.getInstance().getSession().unbind();
    }

    /**
     * Uses the row's roombindingcode when present and non-empty, otherwise the code stored for its
     * ip. The saved box is rewritten with this box's name, ip and deviceId but an empty bindCode,
     * which the list callbacks fill in once the room is bound. The bind target and listener are
     * set before bind is called.
     */
    private void bindKmBox(Map<String, String> data) {
        Logger.info(TAG, "bindKmBox");

        String bindingCode;
        if(data.get("roombindingcode") == null || data.get("roombindingcode").isEmpty()){
            bindingCode = PreferenceStore.getBindingCode(data.get("ip"));
            Logger.warn(TAG, "bindCode:" + bindingCode);
        } else {
            bindingCode = data.get("roombindingcode");
            Logger.warn(TAG, "bindingCode:" + bindingCode);
        }

        Map<String, String> save = new HashMap<>();
        save.put("name", data.get("name"));
        save.put("ip", data.get("ip"));
        save.put("bindCode", "");
        save.put("deviceId", data.get("deviceId"));
        PreferenceStore.saveBox(sReactApplicationContext, save);

        KmBoxManager.getInstance(sReactApplicationContext).setBindTarget(mKmBoxBindListener, data);
        KmBoxManager.getInstance(sReactApplicationContext).bind(bindingCode);

    }

    /**
     * Marks "2" on the first row matching the saved deviceId, only when the session is already
     * room-bound and RoomBindManager reports a bind in progress. matchBindState leaves the markers
     * alone during a bind, so this "2" reaches JS.
     */
    private void isKmBoxBinding() {
        if (EvAppState.getInstance().getSession().isRoomBound()) {
            if (RoomBindManager.getInstance().isBinding()) {
                Map<String, String> save = PreferenceStore.getSavedBox(sReactApplicationContext.getApplicationContext());
                int dataLenght = mDatas.size();
                for (int i = 0; i < dataLenght; i++) {
                    if (save.get("deviceId").equals(mDatas.get(i).get("deviceId"))) {
                        mDatas.get(i).put("isSelect", "2");
                        break;
                    }
                }
            }
        }
        matchBindState();
    }

    /**
     * When bound and not binding, a row becomes "1" if its roombindingcode equals the session
     * binding code or its deviceId equals the session room id, and "0" otherwise, so several rows
     * can be selected; if none matches, a row built from the session is appended. When not bound
     * and not binding, every row becomes "0". During a bind the markers stay as they are.
     */
    private synchronized void matchBindState() {
        boolean isBind = EvAppState.getInstance().getSession().isRoomBound();
        boolean isBinding = RoomBindManager.getInstance().isBinding();
        String name = EvAppState.getInstance().getSession().getDeviceName();
        String bindCode = EvAppState.getInstance().getSession().getRoomBindingCode();
        String ip = EvAppState.getInstance().getSession().getBoxAddress();
        String deviceId = EvAppState.getInstance().getSession().getRoomId();

        Logger.info("bind", "match bind state");
        Logger.info("bind", "is binded: " + isBind + " is binding: " + isBinding);
        Logger.info("bind", "device name: " + name);
        Logger.info("bind", "bind code: " + bindCode);
        Logger.info("bind", "ip: " + ip);

        if (isBind) {
            if (!isBinding) {
                boolean isHavedBox = false;
                int dataLenght = mDatas.size();
                for (int i = 0; i < dataLenght; i++) {
                    Map<String, String> save = mDatas.get(i);
                    if ((bindCode != null && bindCode.equals(save.get("roombindingcode")))
                            || (deviceId != null && deviceId.equals(save.get("deviceId")))){
                        save.put("isSelect", "1");
                        isHavedBox = true;
                    } else {
                        save.put("isSelect", "0");
                    }
                }
                // Example: session room id A with rows B and C leaves both at "0" and appends a
                // selected row for A, so the list and the count below grow from 2 to 3. The
                // appended row has no roombindingcode key, so it is sent to JS as null.
                if (!isHavedBox) {
                    Map<String, String> addInfo = new HashMap<>();
                    addInfo.put("name", name);
                    addInfo.put("bindCode", bindCode);
                    addInfo.put("deviceId", EvAppState.getInstance().getSession().getRoomId());
                    addInfo.put("ip", ip);
                    addInfo.put("isSelect", "1");
                    mDatas.add(addInfo);
                }
            }
        } else {
            if (!isBinding) {
                int dataLenght = mDatas.size();
                for (int i = 0; i < dataLenght; i++) {
                        mDatas.get(i).put("isSelect", "0");
                }
            }
        }

        // The count includes any appended session row.
        KmBoxCountManager.getInstance().setCount(mDatas.size());
        sendRefreshKmBoxListEvent();

    }


    /**
     * 点播盒子绑定回调
     */
    private KmBoxBindListener mKmBoxBindListener = new KmBoxBindListener() {
        // The toast text depends on the boolean result alone; the list is then re-derived from the
        // session.
        @Override
        public void onBindFinish(boolean result, int resultCode) {
            Logger.log("bindFinish result:" + result);
                String toastInfo = result ? "绑定成功":"绑定失败";
                EvToast.show(sReactApplicationContext, toastInfo);
            matchBindState();
        }
    };

    /**
     * Prints each row to the debug log; roombindingcode is not among the printed fields.
     */
    private void printDataInfos() {
        int dataLenght = mDatas.size();
        Logger.debug("bind", "-----------------------start print data infos----------------------");
        for (int i = 0; i < dataLenght; i++) {
            Logger.debug("bind", "loop i " + i);
            Map<String, String> data = mDatas.get(i);
            Logger.debug("bind", "name: " + data.get("name"));
            Logger.debug("bind", "ip: " + data.get("ip"));
            Logger.debug("bind", "bind code: " + data.get("bindCode"));
            Logger.debug("bind", "device id: " + data.get("deviceId"));
            Logger.debug("bind", "is select: " + data.get("isSelect"));
        }

        Logger.debug("bind", "-----------------------end print data infos ----------------------");
    }

    private static final String SHOW_PROGRESS_BAR = "withProgressBar";
    private static final String SEARCH_STATUS = "searching";
    /**
     * JS receives the two booleans under the keys searching and withProgressBar.
     */
    private void sendRefreshSearchStatusEvent(boolean searching, boolean showProgressBar) {
        Logger.info(TAG, "sendRefreshSearchStatusEvent");

        WritableMap statusMap = Arguments.createMap();

        statusMap.putBoolean(SEARCH_STATUS, searching);
        statusMap.putBoolean(SHOW_PROGRESS_BAR, showProgressBar);
        sReactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("RefreshSearchStatusEvent", statusMap);
    }

    private void sendRefreshKmBoxListEvent() {
        // JS gets the whole current list on every event, never a partial update.
        Logger.info(TAG, "sendRefreshKmBoxListEvent");

        WritableArray statusMap = convertWritableArray();
        sReactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("RefreshKmBoxListEvent", statusMap);
    }

    private void sendDismissKmboxListModalEvent() {
        Logger.info(TAG, "sendDismissKmboxListModalEvent");

        // An empty map is sent, so JS reacts to the event name alone.
        WritableMap statusMap = Arguments.createMap();
        sReactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("sendDismissKmboxListModalEvent", statusMap);
    }

    /**
     * The single row list shared by every method and callback here; rows are mutable maps keyed by
     * name, ip, bindCode, deviceId, isSelect and roombindingcode.
     */
    private List<Map<String, String>> mDatas = new ArrayList<>();
    /**
     * Walks mDatas from last to first, so JS sees the rows in reverse order, and a session row
     * appended by matchBindState comes first. Only the six known keys are copied, and a missing
     * key is sent as null.
     */
    private WritableArray convertWritableArray() {
        WritableArray listArray = Arguments.createArray();
        for (int i  = mDatas.size() - 1;i  >= 0; i--) {
            Map<String, String> map = mDatas.get(i);
            WritableMap statusMap = new WritableNativeMap();
            statusMap.putString("name", map.get("name"));
            statusMap.putString("ip", map.get("ip"));
            statusMap.putString("bindCode", map.get("bindCode"));
            statusMap.putString("deviceId", map.get("deviceId"));
            statusMap.putString("isSelect", map.get("isSelect"));
            statusMap.putString("roombindingcode", map.get("roombindingcode"));
            listArray.pushMap(statusMap);
        }
        return listArray;
    }

    /**
     * Runs after local startup on both init paths; only a room-bound session starts the sync, with
     * one immediate poll followed by repeated polling.
     */
    private void doOnResume(){
        Logger.debug(TAG, "doOnResume");
        //绑定状态轮询
        if (EvAppState.getInstance().getSession().isRoomBound()) {
            StbSyncUtil.poll();
            StbSyncUtil.startPolling();
        }
    }
}

/*
 * A bridge whose annotated methods are called by page JavaScript, which on Android runs them on a
 * background thread rather than the UI thread. Most calls wrap their work in a Runnable and pass
 * it to runInUiThread, which posts it to the web view's UI queue, so the JavaScript call returns
 * before the work runs and the work is dropped if the view has been collected. A few methods
 * return values to JavaScript straight away from runtime state, preferences or device info.
 * onPageStart and onPageFinish form a pair that drives page tracking and the ordered and sung song
 * list managers.
 */
package com.cynonex.MobileKTV.webview;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.cynonex.Common.data.json.JsUserAccountInfo;
import com.cynonex.Common.define.AppDefine;
import com.cynonex.Common.service.bind.RoomBindManager;
import com.cynonex.Common.utils.AppRuntime;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.MD5Util;
import com.cynonex.EvUtils.Logger;
import com.cynonex.MobileKTV.interaction.InteractionManager;
import com.cynonex.MobileKTV.stb.StbMessage;
import com.cynonex.MobileKTV.stb.StbMessageSender;
import com.cynonex.MobileKTV.update.UpdateManager;
import com.cynonex.MobileKTV.utils.BindStateUtils;
import com.cynonex.MobileKTV.utils.DeviceInfoUtils;
import com.cynonex.MobileKTV.webview.manager.ControlManager;
import com.cynonex.MobileKTV.webview.manager.ImageManager;
import com.cynonex.MobileKTV.webview.manager.OrderedSongManager;
import com.cynonex.MobileKTV.webview.manager.SearchManager;
import com.cynonex.MobileKTV.webview.manager.SingerListManager;
import com.cynonex.MobileKTV.webview.manager.SongListManager;
import com.cynonex.MobileKTV.webview.manager.SungSongManager;
import com.cynonex.duochang.AppContext;
import com.cynonex.duochang.base.net.server.ServerConfig;
import com.cynonex.duochang.base.pref.PreferenceStore;
import com.cynonex.duochang.base.stat.PageTracker;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.util.AppInfoUtils;
import com.cynonex.duochang.util.DeviceIdUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reaches app services mostly through singletons, so the only per-instance state is the reference
 * to the owning web view.
 */
public final class MobileObject {
    /**
     * A weak reference, so the bridge does not keep the web view alive; every use has to allow for
     * get() returning null.
     */
    private WeakReference<MobileWebView> mWebView;
    public MobileObject(MobileWebView webView) {
        mWebView = new WeakReference<MobileWebView>(webView);
    }

    /**
     * Calls the web view directly on the JavaScript thread instead of posting, unlike most methods
     * here.
     */
    @JavascriptInterface
    public void showScanView() {
        Logger.log("mobile show scan view");
        if (null != getWebView()) {
            getWebView().showScanView();
        }
    }

    /**
     * Posts to the web view itself rather than using runInUiThread; the effect is the same: it
     * runs on the UI thread and is skipped when the view is gone.
     */
    @JavascriptInterface
    public void showConnectDeviceDialog() {
        Logger.log("show connect device dialog");
        if (null != getWebView()) {
            getWebView().post(new Runnable() {
                @Override
                public void run() {
                    InteractionManager iManager = InteractionManager.getInstance();
                    iManager.showConnectDeviceDialog();
                }
            });
        }
    }

    /**
     * The params string goes to SongListManager unparsed; this method does not read it apart from
     * logging it.
     */
    @JavascriptInterface
    public void getOfflineSongList(final String params) {
        Logger.info("getOfflineSongList", params);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                SongListManager.getInstance().getSongList(params);
            }
        });
    }

    @JavascriptInterface
    public void getOfflineSongType(final String params) {
        Logger.info("getOfflineSongType", params);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                SongListManager.getInstance().getSongType(params);
            }
        });

    }

    @JavascriptInterface
    public void getMainOfflineHotSongList() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                SongListManager.getInstance().getMainHotSongList();
            }
        });

    }

    /**
     * All four arguments arrive from JavaScript as strings and are passed through as they are;
     * converting them to numbers is left to SingerListManager.
     */
    @JavascriptInterface
    public void getOfflineSingerList(final String start, final String num, final String type, final String filter) {
        Logger.info("songCategory", "start:" + start + ";num:" + num + ";type:" + type);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                SingerListManager.getInstance().getSingerList(start, num, type, filter);
            }
        });
    }

    @JavascriptInterface
    public void getOfflineSingerTypeList(final String start, final String num) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                SingerListManager.getInstance().getSingerTypeList(start, num);
            }
        });

    }

    /**
     * Unlike the singer list calls, paging values come in here as ints from JavaScript.
     */
    @JavascriptInterface
    public void searchOfflineSongsWithKey(final String key, final int startPos, final int requestNum) {
        Logger.log("searchOfflineSongsWithKey key: " + key + " startPos: " + startPos + " requestNum: " + requestNum);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                SearchManager.getInstance().searchOfflineSongs(key, startPos, requestNum);
            }
        });

    }

    @JavascriptInterface
    public void searchOfflineSingerWithKey(final String key, final int startPos, final int requestNum) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                SearchManager.getInstance().searchOfflineSinger(key, startPos, requestNum);
            }
        });

    }


    @JavascriptInterface
    public void showBindView() {
        if (null != getWebView()){
            getWebView().showBindView();
        }
    }

    /**
     * Set-top-box lookups take the same queued path as the offline ones; only the manager method
     * differs.
     */
    @JavascriptInterface
    public void getStbSingerSongList(final String singerId, final String startPos, final String requestNum) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                SongListManager.getInstance().getStbSingerSongList(singerId, startPos, requestNum);
            }
        });
    }

    @JavascriptInterface
    public void searchStbSingerWithKey(final String key, final int startPos, final int requestNum) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                SearchManager.getInstance().searchStbSinger(key, startPos, requestNum);
            }
        });
    }

    @JavascriptInterface
    public void searchStbSongsWithKey(final String key, final int startPos, final int requestNum) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                SearchManager.getInstance().searchStbSongs(key, startPos, requestNum);
            }
        });

    }

    /**
     * Runs directly on the JavaScript thread; any switch to the UI thread is left to the web view.
     */
    @JavascriptInterface
    public void autoLogin() {
        if (null != getWebView()){
            getWebView().autoLogin();
        }
    }

    @JavascriptInterface
    public void thirdLogin(String loginType) {
        if (null != getWebView()){
            getWebView().thirdLogin(loginType);
        }
    }

    /**
     * Reads the web view inside the posted Runnable, after runInUiThread has already checked it
     * once.
     */
    @JavascriptInterface
    public void windowOnLoad() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().onWindowLoad();
            }
        });
    }

    /**
     * Runs ControlManager.operate on the calling JavaScript thread with no posting, unlike most
     * other control calls.
     */
    @JavascriptInterface
    public void controlOperation( String type,  String value,  String style) {
        Logger.log("control type: " + type + " value: " + value + " style: " + style);
        ControlManager.getInstance().operate(type, value, style);
    }

    @JavascriptInterface
    public void selectedViewDelSong(final String type, final String value, final String style) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                OrderedSongManager.getInstance().deleteSong(type, value, style);
            }
        });

    }

    @JavascriptInterface
    public void selectedViewCutSong(final String value) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                OrderedSongManager.getInstance().cutSong();
            }
        });

    }

    /**
     * Logs on the JavaScript thread, then queues the move to the top of the ordered list on the UI
     * thread.
     */
    @JavascriptInterface
    public void selectedViewTopSong( String type,  String value) {

        Logger.log("selected view top song: " + type + " : " + value);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                OrderedSongManager.getInstance().topSong(type, value);
            }
        });

    }

    /**
     * Adds a song from the sung list through ControlManager, not OrderedSongManager.
     */
    @JavascriptInterface
    public void songSungViewAddSong( final String value) {
        Logger.info("已唱点歌",value);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                ControlManager.getInstance().sungAddSong(value);
            }
        });

    }

    @JavascriptInterface
    public void songSungViewTopSong( final String value) {
        Logger.info("已唱顶歌",value);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                ControlManager.getInstance().sungTopSong(value);
            }
        });

    }

    /**
     * Computes the version name twice, once for the log and once for the return value.
     */
    @JavascriptInterface
    public String getAppVersion() {
        Logger.info("dev_a", "app version: " + AppInfoUtils.getVersionName(AppContext.getContext()));
        return AppInfoUtils.getVersionName(AppContext.getContext());
    }

    /**
     * albumUrl is filled only when headLink contains an http or https scheme; for example
     * "avatar.png" or null becomes "". The other values go into the map as given, then the map
     * goes to the web view's share handler.
     */
    @JavascriptInterface
    public void userWorkShare( String workLink,  String headLink, String workName,  String singerName,  String workScore){
        if (null != getWebView()) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("shareUrl", workLink);
            if (headLink != null && (headLink.contains("http://") || headLink.contains("https://"))) {
                map.put("albumUrl", headLink);
            } else {
                map.put("albumUrl", "");
            }
            Logger.info("分享头像", map.get("albumUrl"));
            map.put("songName", workName);
            map.put("singerName", singerName);
            map.put("score", workScore);
            getWebView().shareUserWork(map);
        }
    }

    @JavascriptInterface
    public void sendPicture(boolean sendPicture){
        if (null != getWebView()) {
            getWebView().sendPicture(sendPicture);
        }
    }

    /**
     * When the web view is gone, a failure message is shown for 1000 instead of sending anything.
     */
    @JavascriptInterface
    public void sendEmoji(int index){
        Logger.info("emoji", "index = " + index);
        if (null != getWebView()) {
            getWebView().sendEmoji(index);
        } else {
            WebViewManager.getInstance().showMessage("error", AppContext.getContext().getResources().getString(R.string.Send_Magic_Fail), 1000);
        }
    }

    /**
     * Clears the stored login under the same preference key that saveUserAccountInfo writes, and
     * only then logs the runtime user out.
     */
    @JavascriptInterface
    public void logoutFinish() {
        Logger.log("退出登陆");
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                PreferenceStore.getInstance().putString("key_user_account_info", "");
                AppRuntime.getInstance().getUserInfo().logout();
            }
        });
    }

    /**
     * Answered synchronously from runtime state, so JavaScript gets the value at once.
     */
    @JavascriptInterface
    public boolean isBoxBinded() {
        return AppRuntime.getInstance().getStbInfo().isBoxBinded();
    }

    /**
     * Nick name, avatar and user id are always overwritten, even with empty values. The logged-in
     * flag is only ever set to true here, when userId is non-empty. sex is parsed last, so a bad
     * value such as "" throws, is logged, and leaves the fields already set in place; "1" stores
     * 1.
     */
    @JavascriptInterface
    public void updateUserInfo(final String nickName, final String avatarUrl, final String birthday, final String sex, final String userId) {
        Logger.info("dev_a", "update user info nick name: " + nickName + " avatar url: " + avatarUrl + " birthday: " + birthday + " sex: " + sex + " userId: " + userId);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                AppRuntime.getInstance().getUserInfo().setNickName(nickName);
                AppRuntime.getInstance().getUserInfo().setAvatarUrl(avatarUrl);
                AppRuntime.getInstance().getUserInfo().setUserId(userId);
                if (!TextUtils.isEmpty(userId)) {
                    AppRuntime.getInstance().getUserInfo().setLoggedIn(true);
                }
                try {
                    int value = Integer.parseInt(sex);
                    AppRuntime.getInstance().getUserInfo().setSex(value);
                }catch ( Exception e) {
                    Logger.error(e);
                }
            }
        });
    }

    /**
     * Passes the address to ServerConfig unchecked.
     */
    @JavascriptInterface
    public void setServerIP(final String ip) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                ServerConfig.getInstance().setServerIp(ip);
            }
        });

    }

    /**
     * The web view's onBindAuth runs before RoomBindManager.bindAuth within the same UI-thread
     * task, so the view is told first.
     */
    @JavascriptInterface
    public void bindAuth(final String auth) {

        runInUiThread(new Runnable() {
            @Override
            public void run() {
                MobileWebView mobileFrame = getWebView();
                mobileFrame.onBindAuth();
                RoomBindManager roomBindManager = RoomBindManager.getInstance();
                roomBindManager.bindAuth(auth);
            }
        });
    }
    /**
     * Clears the persisted bind state first, then unbinds in the runtime state.
     */
    @JavascriptInterface
    public void unBindRoomBylocal() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                BindStateUtils.clearBindState();
                AppRuntime.getInstance().getStbInfo().unbindRoom();
            }
        });
    }


    /**
     * Returns model and OS version joined by "|" with a trailing "|", e.g. "ModelX|10|".
     */
    @JavascriptInterface
    public String getSystemInfo() {
        String info = DeviceInfoUtils.getDeviceModel();
        info = info + "|" + DeviceInfoUtils.getOsVersion() + "|";
        return info;
    }

    /**
     * When no user id is set, returns a guest id built from the "dcguest" prefix and the device
     * id, so JavaScript always gets a value tied to this device.
     */
    @JavascriptInterface
    public String getUserID() {
        String userID = AppRuntime.getInstance().getUserInfo().getUserId();
        if (TextUtils.isEmpty(userID)) {
            userID = "dcguest"+ DeviceIdUtils.getDeviceId();
        }

        return userID;
    }

    /**
     * Queues doOnPageStart on the UI thread; the page name is taken as given.
     */
    @JavascriptInterface
    public void onPageStart(final String pageName) {
        Logger.info("dev_a", "mobile on page start: " + pageName);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                doOnPageStart(pageName);
            }
        });
    }

    @JavascriptInterface
    public void onPageFinish(final String pageName) {
        Logger.info("dev_a", "mobile on page finish: " + pageName);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                doOnPageFinish(pageName);
            }
        });
    }

    /**
     * The current page name is stored even when it is empty, but the tracker only gets non-empty
     * names. The sung list page starts SungSongManager only while a box is bound; otherwise
     * nothing happens for that page.
     */
    private void doOnPageStart(String pageName) {
        if(null != getWebView()) {
            getWebView().setCurrentPageName(pageName);
        }
        if (!TextUtils.isEmpty(pageName)) {
            PageTracker.getInstance().onPageStart(pageName);
        }

        if ("page_orderList".equals(pageName)) {
            OrderedSongManager.getInstance().onPageStart();
        } else if ("page_sungList".equals(pageName)) {
            if (AppRuntime.getInstance().getStbInfo().isBoxBinded()) {
                if(null != getWebView()) {
                    getWebView().onSungListPage();
                }

                SungSongManager.getInstance().onPageStart();
            }
        }
    }

    /**
     * The stored current page name is left as it is here. For the sung list it calls
     * onSungListPage, just as doOnPageStart does, again only while a box is bound.
     */
    private void doOnPageFinish(String pageName) {
        if (!TextUtils.isEmpty(pageName)) {
            PageTracker.getInstance().onPageEnd(pageName);
        }

        if ("page_orderList".equals(pageName)) {
            OrderedSongManager.getInstance().onPageFinish();
        } else if ("page_sungList".equals(pageName)) {
            if (AppRuntime.getInstance().getStbInfo().isBoxBinded()) {
                if(null != getWebView()) {
                    getWebView().onSungListPage();
                }
                SungSongManager.getInstance().onPageFinish();
            }
        }
    }

    @JavascriptInterface
    public boolean isOfflineStb(){
        return AppRuntime.getInstance().getStbInfo().isOfflineStb();
    }

    /**
     * Returns -1 when the web view has been collected.
     */
    @JavascriptInterface
    public int getConnectType(){
        if(null != getWebView()) {
            return getWebView().getConnectType();
        }
        return -1;
    }

    /**
     * Checks the web view inside the posted task, so a view collected between the call and the
     * task is skipped.
     */
    @JavascriptInterface
    public void setUserPortrait(){
        Logger.info("dev_a", "set user portrait");
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                if(null != getWebView()) {
                    getWebView().setUserPortrait();
                }
            }
        });
    }
    //进入到手机端内置相册场景
    @JavascriptInterface
    public void getLoacalPhoto(String json){
        // Parses the JSON and stores it on ImageManager on the JavaScript thread before posting.
        // Invalid JSON throws before anything is posted, so the local image picker is not opened
        // for it.
        Logger.info("照片MV", json);
        try {
            ImageManager.getInstance().setPhotoParams(new JSONObject(json));
            runInUiThread(new Runnable() {
                @Override
                public void run() {
                    getWebView().getLocalImage();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void makePhotoMV(String imagePath, String videoSetId, String transformType){
    }
    //上传已唱作品
    @JavascriptInterface
    public void uploadSongSung(final String sungData){
        // The request is built inside the UI-thread task: the raw sungData string becomes the
        // payload content and the source type is marked as sung, then StbMessageSender sends it.
        Logger.info("D518", "开始");
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                StbMessageSender.Request mRequest = new StbMessageSender.Request();
                mRequest.payload = new StbMessage.Payload();
                mRequest.payload.content = sungData;
                Logger.info("D518", "通知机顶盒" + sungData);
                mRequest.sourceType = AppDefine.SourceType.SRC_TYPE_SUNG;
                StbMessageSender.getInstance().send(mRequest);
            }
        });

    }
    /**
     * Runs on the JavaScript thread; does nothing if the web view is gone.
     */
    @JavascriptInterface
    public void setLanguage(String language){
        if(null != getWebView()) {
            getWebView().setLanguage(language);
        }
    }

    /**
     * The event type and parameter are passed on with a null first argument, on the UI thread.
     */
    @JavascriptInterface
    public void umengEventStat(final String type,final String param){
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                PageTracker.getInstance();
                PageTracker.onEvent(null, type, param);
            }
        });
    }

    /**
     * Defaults to "zh" when no country code has been stored.
     */
    @JavascriptInterface
    public String getCountryCode(){
        Logger.debug("dev_b", "get country code " + PreferenceStore.getInstance()
                .getString("key_setting_country_code", "zh"));
        return PreferenceStore.getInstance().getString("key_setting_country_code", "zh");
    }

    /**
     * "yn" is stored as "vi"; every other value is stored exactly as received.
     */
    @JavascriptInterface
    public void setCountryCode(final String countryCode){
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("dev_b", "set country code " + countryCode);
                if ("yn".equals(countryCode)
                        ) {
                    PreferenceStore.getInstance()
                            .putString("key_setting_country_code", "vi");
                } else {
                    PreferenceStore.getInstance()
                            .putString("key_setting_country_code", countryCode);
                }
            }
        });
    }

    /**
     * Passes -1 as the second bindRoom argument; bindRoomBylocalNeedAuth differs only by passing
     * 2.
     */
    @JavascriptInterface
    public void bindRoomBylocal(final String json) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                RoomBindManager roomBindManager = RoomBindManager.getInstance();
                roomBindManager.bindRoom(json, -1);
            }
        });
    }

    @JavascriptInterface
    public void bindRoomBylocalNeedAuth(final String json) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                RoomBindManager roomBindManager = RoomBindManager.getInstance();
                roomBindManager.bindRoom(json, 2);
            }
        });
    }

    @JavascriptInterface
    public void getSongOrderdOrSungList(boolean save) {
    }

    /**
     * Logs only the account, then queues the save on the UI thread.
     */
    @JavascriptInterface
    public void saveUserLoginInfo(final String account, final String password, final int service_type, final boolean isThirdAcount) {
        Logger.info("dev_a", "save user login info account: " + account);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                saveUserAccountInfo(account, password, service_type, isThirdAcount);
            }
        });
    }
    /**
     * Returns without saving if either the account or the password is empty. For a non-third-party
     * account the password is stored as its MD5 hex string; a third-party one is kept as given.
     * The object is serialized to JSON with Gson and written under the key that logoutFinish
     * clears.
     */
    private void saveUserAccountInfo(final String account, final String password, final int service_type, final boolean isThirdAcount) {
        JsUserAccountInfo accountInfo = new JsUserAccountInfo();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            return;
        }

        accountInfo.account = account;
        accountInfo.password = isThirdAcount ? password : MD5Util.getMD5String(password);
        accountInfo.accountType = service_type;
        accountInfo.isThirdAccount = isThirdAcount;
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String accountInfoStr = gson.toJson(accountInfo);
        boolean isSuccess = PreferenceStore.getInstance().putString("key_user_account_info", accountInfoStr);
        Logger.info("save login info :", "success:" +isSuccess);
    }

    /**
     * Does the same as showScanView, without the log line.
     */
    @JavascriptInterface
    public void scanBtnClick() {
        if(null != getWebView()) {
            getWebView().showScanView();
        }
    }

    /**
     * Starts an update check on the UI thread, passing false to checkForUpdate.
     */
    @JavascriptInterface
    public void checkForUpdate(){
        Logger.info("dev_a", "check for update");
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                UpdateManager.getInstance().checkForUpdate(false);
            }
        });

    }

    /**
     * Asks SungSongManager for the next page on the UI thread.
     */
    @JavascriptInterface
    public void requestSungNextPageData() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                SungSongManager.getInstance().requestNextPage();
            }
        });
    }


    /**
     * Posting queues the task on the UI thread, so the calling JavaScript returns before it runs.
     * If the web view is gone the task is silently dropped.
     */
    private void runInUiThread(final Runnable runnable){
        if(null != getWebView()) {
            getWebView().post(runnable);
        }
    }

    /**
     * Can return null once the web view has been garbage collected.
     */
    private MobileWebView getWebView() {
        return mWebView.get();
    }


}

/*
 * Hosts the app's main tabbed screen. It opens the web home page, builds the bottom tab bar that
 * opens or rewinds each tab's page stack, and drives the start of the network and local modules.
 * Startup runs from onCreate through initAppAndModules. When a network is present, initNetwork2
 * starts a check whose result comes back through networkCheckerListener, and initState routes that
 * result to the init or recheck handler; with no network, the local modules start at once.
 * onResume and onPause start and stop room binding, StbSyncUtil polling and MessageCenter
 * registration, and onDestroy removes what creation registered. QR scan results feed the bind
 * handlers, which share pendingTabIndex; other activity results go to the Facebook CallbackManager
 * that the login and share methods use.
 */
package com.cynonex.duochang.phone.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.sharesdk.framework.ShareSDK;

import com.cynonex.Common.innererror.InnerErrCodeReportService;
import com.cynonex.Common.storage.StorageHelper;
import com.cynonex.Common.utils.AppUiUtils;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StbStateUtil;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.BaseTabActivity;
import com.cynonex.CommonUI.view.BottomBar;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetEventOpt.NetEventProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetworkCheck.EvNetworkChecker;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageActivity;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUIKit.page.PageStyle;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.Home.IntroducePage;
import com.cynonex.duochang.phone.Home.StartPage;
import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.Song.Selected.SelectedSongPage;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.bind.BindStateUtil;
import com.cynonex.duochang.phone.bind.ConnectManager;
import com.cynonex.duochang.phone.kmbox.KmBoxJumpListener;
import com.cynonex.duochang.phone.kmbox.KmBoxManager;
import com.cynonex.duochang.phone.mdns.MDNSDeviceView;
import com.cynonex.duochang.phone.push.PushManager;
import com.cynonex.duochang.phone.qrcode.QrcodeScanPage;
import com.cynonex.duochang.phone.remind.RemindManager;
import com.cynonex.duochang.phone.service.ServiceHelper;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.MessageCenter;
import com.cynonex.duochang.phone.utils.PageSwitchManager;
import com.cynonex.duochang.phone.utils.RoomBindUtil;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.utils.location.LocationHelper;
import com.cynonex.duochang.phone.utils.notice.PreferenceUtils;
import com.cynonex.duochang.phone.validate.DeviceValidator;
import com.cynonex.duochang.phone.version2.MainApplication;
import com.cynonex.duochang.phone.version2.WindowHelper;
import com.cynonex.duochang.phone.view.KTVAppTopView;
import com.cynonex.duochang.phone.view.bottomview.BottomTabView2;
import com.cynonex.duochang.phone.webview.CustomWebView;
import com.cynonex.duochang.phone.webview.WebPage;
import com.cynonex.duochang.phone.webview.WebViewBridge;
import com.cynonex.duochang.phone.webview.manager.WebDataManager;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.widget.ShareDialog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cynonex.data.common.core.settings.SettingsStore;

import shared.base.core.data.stats.EventStats;

/**
 * Extends BaseTabActivity and drives its per-tab page stack through findTabPageIndex,
 * findNextTabPageIndex, getPageAt and the bottomBar field, which createBottomBar fills with a
 * BottomTabView2.
 */
public class HomeActivity extends BaseTabActivity implements CustomWebView.Host {

    private static final String TAG = HomeActivity.class.getSimpleName();

    public static final String NEW_CHAT_MSG = "new_chat_msg";

    private static final boolean IS_DEBUG = true;
    private static final boolean IS_RELEASE = false;

    /**
     * Request code for the read-storage prompt in requestPhotoPermission;
     * onRequestPermissionsResult matches it to open the photo MV screen once permission is
     * granted.
     */
    public static final int REQUEST_READ_STORAGE = 11;

    /**
     * 是否是调试模式
     */
    private boolean isDebugMode() {
        // Returns false, so the verbose logging blocks it guards in the tab listeners and
        // onInitFinished are skipped.
        return false;
    }


    /**
     * Tab a bind flow should land on; -1 means none. Every path in handleBindResult,
     * handleBindSuccess and the scan result cases resets it to -1 once it has been handled.
     */
    private int pendingTabIndex = -1;
    /**
     * Starts at INIT_GLOBAL so the first network check result counts as startup; it moves to
     * INIT_MODULE and then INIT_FINISH as local modules start, and later check results count as
     * rechecks.
     */
    private InitActivity.InitState initState = InitActivity.InitState.INIT_GLOBAL;
    /**
     * Set only when onCreate finishes early for a brought-to-front launch, so onDestroy knows
     * nothing was registered and skips the cleanup.
     */
    private boolean isRedirectingHome = false;
    /**
     * Cleared in logDeviceInfo right before initAppAndModules reads it, so the init branch there
     * runs on every creation.
     */
    private boolean isInitDone = false;

    private final EvNetworkChecker.INetworkCheckerListener networkCheckerListener = new EvNetworkChecker.INetworkCheckerListener() {

        @Override
        public void onCheckResult(EvNetworkChecker.CheckType checkType, int checkResult,
                Object... params) {
            // Only results that arrive while initState is still INIT_GLOBAL finish startup.
            // initNetwork2 sets INIT_MODULE when offline, so a later result in that case is
            // treated as a recheck.
            if (InitActivity.InitState.INIT_GLOBAL == initState) {
                Logger.debug(TAG, "INIT_GLOBAL");
                Logger.debug(TAG, "checkType==" + checkType);
                // A checkResult of 1 counts as success; any other value, including 0 or negative,
                // counts as failure.
                onNetworkInitResult(checkType, checkResult == 1);
            }
            else {
                Logger.debug(TAG, "NOT INIT_GLOBAL");
                onNetworkRecheckResult(checkType, checkResult == 1);
            }
        }
    };

    /**
     * 用于Tab切换
     */
    private final PageSwitchManager.OnSwitchPageListener
            tabSwitchListener = new PageSwitchManager.OnSwitchPageListener() {

                @Override
                public void onSwitchPage(Class<? extends BasePage> swithPageCls,
                        PageLifecycle.PageEnterParams params, boolean needCompare) {

                    // Only PageItem.ItemParams can carry the tab index set below, so other or null
                    // params abandon the switch.
                    if (null == params || !(params instanceof PageItem.ItemParams)) {
                        Logger.warn(TAG, "param error");
                        return;
                    }

                    // A negative index means no current tab, and the page cannot be tied to one,
                    // so the switch is dropped.
                    int destTabIndex = ThemeUtils.getCurrentTabIndex(HomeActivity.this);
                    if (destTabIndex < 0) {
                        Logger.debug(TAG, "tabindex error:" + destTabIndex);
                        return;
                    }

                    // With needCompare set, asking for the page already showing does nothing,
                    // which keeps a duplicate from being stacked.
                    if (needCompare && ThemeUtils.isCurrentPage(HomeActivity.this,
                            swithPageCls)) {
                        Logger.debug(TAG, "the same page");
                        return;
                    }

                    PageItem.ItemParams _item = (PageItem.ItemParams) params;
                    // Stamps the current tab onto the params so the new page opens inside that
                    // tab's stack.
                    _item.tabIndex = destTabIndex;
                    startPage(swithPageCls, params);
                }
            };

    /**
     * 监听通知信息，更新底部Tab的圆点提示
     */
    private final PreferenceUtils.NoticeListener eventListener = new PreferenceUtils.NoticeListener() {
        @Override
        public void onNoticeChanged(PreferenceUtils.NoticeInfo bean) {
            // Runs for each notice change and shows or hides the dot on tab 10.
            updateUnreadBadge(bean);
        }
    };

    /**
     * 开始主页面
     */
    public static final int MSG_START_HOMEPAGE = 213;

    public static final int MSG_NETWORK_OK = 209;
    public static final int MSG_AUTO_SWITCH_CITY = 208;

    /**
     * Handles the three MSG_ constants and returns true for each, so the Handler never falls
     * through to its own handleMessage for them; any other code returns false.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_SWITCH_CITY: {
                    Logger.debug(TAG, "MSG_AUTO_SWITCH_CITY");
                    return true;
                }

                case MSG_NETWORK_OK: {
                    // Consumed with no further action; onNetworkRecheckResult posts it after a
                    // successful recheck.
                    return true;
                }

                case MSG_START_HOMEPAGE: {
                    Logger.debug(TAG, "!!!===MSG_START_HOMEPAGE");
                    // Runs the same page start as onCreate, opening the web page on tab 5 and
                    // closing StartPage.
                    showHomePage();
                    return true;
                }
            }
            // Unknown message codes are reported as unhandled.
            return false;
        }
    };

    /**
     * Uses messageCallback on the thread that creates the activity, so messages posted here run
     * there.
     */
    private final Handler handler = new Handler(messageCallback);
    private ListCallbacks.ActionListener actionListener = new ListCallbacks.ActionListener() {

        @Override
        public void onAction(String tag, int action) {
            // MessageCenter may deliver actions meant for other receivers; only those tagged with
            // this class's TAG are acted on.
            if (!StringUtils.isEqual(tag, TAG, false)) {
                return;
            }
            // Action 242 is the only one acted on, and it exits the app. The listener is
            // registered in onResume and removed in onPause, so this happens only while the screen
            // is in front.
            if (action == 242) {
                ThemeUtils.exitApp(HomeActivity.this);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so the window leaves full screen before BaseTabActivity
        // sets up its content.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        WindowHelper.applyStyle(this, false);

        Logger.trace("!!!===" + System.currentTimeMillis());

        // When the launching intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity hands off
        // to ThemeUtils.redirectHome and finishes before any setup, so none of the listeners below
        // get registered.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Logger.debug("devtrace", "home activity oncreate bring home ac to front");
            ThemeUtils.redirectHome(this, 2);
            // Marks the early exit so onDestroy skips removing listeners that were never added.
            isRedirectingHome = true;
            finish();
            return;
        }

        // Stored before the modules start, so anything that reads key_setting_country_code during
        // init already sees it.
        saveCountryCode();
        showHomePage();
        initWindowSettings();
        logDeviceInfo();
        initAppAndModules();
        // Registered after the first page is started, so tab switches requested from now on go
        // through tabSwitchListener.
        PageSwitchManager.getInstance().setOnSwitchPageListener(tabSwitchListener);
        PreferenceUtils.addNoticeListener(eventListener);
        // Applies the stored notice info once so the badge is right before any change arrives
        // through eventListener.
        updateUnreadBadge(PreferenceUtils.getNoticeInfo(this));
        // Removed again in onDestroy; it shows a reward toast for matching network replies.
        NetEventProxy.addOnNetMsgListener(netMsgListener);

        InitActivity.onHomeCreated();
        EventStats.onEvent(this,"enter_old_version_event","进入-旧版");

        int checkPermission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Asks with request code 3, which onRequestPermissionsResult answers by setting up
        // storage, whatever the user picks.
        if (PackageManager.PERMISSION_GRANTED != checkPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }

        ShareSDK.initSDK(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    public void saveCountryCode() {

        String operatorCode = ((TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE)).getNetworkOperator();
        String countryCode = operatorCode;
        // TelephonyManager.getNetworkOperator returns the mobile country code followed by the
        // network code, so the first three characters are the country code. An empty result is
        // kept as is and falls to the default below.
        if (operatorCode != null && operatorCode.length() >= 3) {
            countryCode = operatorCode.substring(0, 3);
        }

        Logger.print("get country code : " + countryCode);

        // Default language code for any prefix not listed. For example "46001" gives prefix "460"
        // and "zh", "45204" gives "452" and "vi", and an empty operator string stays "zh".
        String code = "zh";

        // Only three prefixes are listed; the default branch keeps "zh".
        switch (countryCode) {
            case "460":
                code = "zh";
                break;
            case "452":
                code = "vi";
                break;
            case "515":
                code = "zh";
                break;
            default:
        }


        // Stored on every creation, so the value follows the operator seen at the latest start.
        SettingsStore.getInstance()
                .putString("key_setting_country_code", code);
    }

    @Override
    protected BottomBar createBottomBar() {
        BottomTabView2 tabView = new BottomTabView2(
                this);
        tabView.setOnTabChangedListener(new BottomTabView2.OnTabChangedListener() {

            @Override
            public void onTabChanged(int newTabIndex, int oldTabIndex) {
                if (isDebugMode()) {
                    Logger.verbose(TAG,
                            "change tab, oldTab: " + oldTabIndex + ", newTab: " + newTabIndex + ","
                                    + System.currentTimeMillis());
                }

                // Clears the page animation so switching tabs is instant.
                setPageAnimation(null, null);

                // A tab with no page in the stack gets its root page opened; otherwise the
                // existing stack is brought forward by switchToTab.
                int existIndex = findTabPageIndex(newTabIndex);
                if (existIndex < 0) {
                    openTabPage(newTabIndex);
                }
                else {
                    switchToTab(newTabIndex);
                }
            }
        });
        tabView.setOnCheckedTabClickListener(new BottomTabView2.OnCheckedTabClickListener() {
            @Override
            public void onCheckedTabClick(int tabIndex) {
                if (isDebugMode()) {
                    Logger.verbose(TAG, "checked tab clicked, tab: " + tabIndex);
                }

                int existBackIndex = HomeActivity.this.findTabPageIndex(tabIndex);

                // Tapping the tab that is already checked only has an effect when that tab has
                // pages in the stack.
                if (existBackIndex >= 0) {
                    // Tab 5 also gets a MSG_SHOW_START message addressed to WebPage through
                    // MessageCenter before its stack is rewound.
                    if (tabIndex == 5) {
                        Message msg = new Message();
                        msg.what = WebPage.MSG_SHOW_START;
                        msg.obj = WebPage.class
                                .getSimpleName();
                        MessageCenter.getInstance().sendMessage(msg);
                    }

                    // 有栈数据，关闭该Tab根页面之上的页面
                    for (int i = findNextTabPageIndex(tabIndex, existBackIndex + 1);
                            i >= 0; i = findNextTabPageIndex(tabIndex, i + 1)) {
                        // Each step looks for the next page of this tab after the last one found,
                        // starting just after the root page, and closes it; the loop ends when
                        // findNextTabPageIndex returns a negative index.
                        HomeActivity.this.getPageAt(i)
                                .close();
                    }
                }
            }
        });

        return tabView;
    }

    /**
     * 打开底部Tab对应的主页面
     */
    private void openTabPage(int tabIndex) {
        // Tabs 5 and 11 both open WebPage, 10 opens KmeHomePage and 12 opens SelectedSongPage,
        // each with the tab index in BasePageParams so the page joins that tab's stack. Any other
        // index opens nothing.
        if (tabIndex == 5) {
            startPage(WebPage.class,
                    new BasePage.BasePageParams(tabIndex));
        }
        else if (tabIndex == 10) {
            startPage(KmeHomePage.class,
                    new BasePage.BasePageParams(tabIndex));
        }
        else if (tabIndex == 11) {
            startPage(WebPage.class,
                    new BasePage.BasePageParams(tabIndex));
        }
        else if (tabIndex == 12) {
            startPage(SelectedSongPage.class,
                    new BasePage.BasePageParams(tabIndex));
        }

    }

    private void noop() {
    }

    /**
     * 初始化app相关的参数以及模块
     */
    private void initAppAndModules() {
        ThemeUtils.init();
        // Resets the shared flags in InitActivity: network not ready until a check succeeds, and
        // home alive and visible until onDestroy.
        InitActivity.setNetworkReady(false);
        InitActivity.setHomeAlive(true);
        InitActivity.setHomeVisible(true);
        initServices();
        // isInitDone is false here, because logDeviceInfo ran just before.
        if (!isInitDone) {
            // initNetwork2 returns false only when there is no network; then local modules start
            // right away. Otherwise they start later in onNetworkInitResult when the check reports
            // back.
            if (!initNetwork2()) {
                initState = InitActivity.InitState.INIT_MODULE;
                Logger.debug(TAG, "MSG_INIT_LOCAL_MODULES");
                initLocalModules();
                initState = InitActivity.InitState.INIT_FINISH;
                onInitFinished();
            }
        }
        // PushManager gets a WeakReference, so it does not keep the activity alive; onDestroy
        // calls detach.
        PushManager.getInstance().attach(
                new WeakReference<>(this));

        RemindManager.getInstance().start();
    }

    /**
     * 网络初始化结果
     */
    private void onNetworkInitResult(EvNetworkChecker.CheckType checkType, boolean isSucc) {
        Logger.debug(TAG, "isSucc==" + isSucc);
        // Other check types are ignored during startup, and initState stays INIT_GLOBAL until a
        // Check_InitNetwork result arrives.
        if (checkType == EvNetworkChecker.CheckType.Check_InitNetwork) {
            Logger.trace("end:" + System.currentTimeMillis());

            if (!isSucc) {
                Logger.trace("network init fail!!!");
            }
            else {
                Logger.trace("network init success!!!");
            }

            // Records the outcome so other code can read whether the network came up.
            InitActivity.setNetworkReady(isSucc);

            // 启动模块(不论网络初始化成功与否)
            initState = InitActivity.InitState.INIT_MODULE;
            Logger.debug(TAG, "MSG_INIT_LOCAL_MODULES");
            // Local modules start even after a failed check; initState moves through INIT_MODULE
            // to INIT_FINISH, so later checker results go to onNetworkRecheckResult.
            initLocalModules();
            initState = InitActivity.InitState.INIT_FINISH;
            onInitFinished();
        }
    }

    private void onInitFinished() {
        if (isDebugMode()) {
            Logger.verbose(TAG, initState.toString());
            Logger
                    .verbose(TAG, "homeactivity resume" + "," + DisplayUtils.getScreenWidth() + "," + DisplayUtils.getScreenHeight());
        }

        // Runs after startup and again on each onResume, resuming room binding that onPause
        // suspended.
        RoomBindUtil.resume();

        // Polling starts only when the session has a bound room, and poll asks once straight away
        // instead of waiting for the first timer tick.
        if (EvAppState.getInstance().getSession().isRoomBound()) {
            StbSyncUtil.startPolling();
            StbSyncUtil.poll();
        }

        // Tells ThemeUtils that the home screen is set up; this runs on every resume as well as
        // after init.
        ThemeUtils.onHomeReady(this);
    }

    private void onNetworkRecheckResult(EvNetworkChecker.CheckType checkType, boolean isSucc) {
        // Accepts both the first-check and recheck types, because a first-check result that
        // arrives after startup also lands here.
        if (checkType.equals(EvNetworkChecker.CheckType.Check_InitNetwork)
                || checkType == EvNetworkChecker.CheckType.Check_RecheckNetwork) {
            if (!isSucc) {
                Logger.debug(TAG, "net work fail!!!");
            }
            else {
                Logger.debug(TAG, "net work success");
                // Posts MSG_NETWORK_OK to the handler, which consumes it.
                handler.sendEmptyMessage(MSG_NETWORK_OK);
                // Only success updates the flag, so a failed recheck leaves the previous ready
                // state in place.
                InitActivity.setNetworkReady(isSucc);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A brought-to-front launch finished before any registration, so only the base cleanup
        // runs.
        if (isRedirectingHome) {
            super.onDestroy();
            return;
        }

        // Removes the listeners added in onCreate and initNetwork2 so the singletons stop calling
        // back into a destroyed activity.
        PreferenceUtils.removeNoticeListener(eventListener);
        NetEventProxy.removeOnNetMsgListener(netMsgListener);
        EvNetworkChecker.getInstance().removeCheckerListener(networkCheckerListener);

        // Releases the switch manager after its listener was set in onCreate.
        PageSwitchManager.getInstance().release();

        InitActivity.setHomeAlive(false);
        InitActivity.setHomeVisible(false);

        Logger.debug(TAG, "here stopHeartBeatTimer");
        // Stops the heartbeat timer that InitActivity keeps while the home screen exists.
        InitActivity.stopHeartBeatTimer();

        PushManager.getInstance().detach();
        RemindManager.getInstance().stop();
        // Balances ShareSDK.initSDK from onCreate.
        ShareSDK.stopSDK();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reruns the post-init steps on every resume, which restarts room binding and StbSyncUtil
        // polling that onPause stopped.
        onInitFinished();

        // Registered only while resumed, so action 242 can exit the app only from the foreground.
        MessageCenter.getInstance().register(TAG, actionListener);

    }

    @Override
    protected void onPause() {
        // Unregisters under the same TAG used in onResume.
        MessageCenter.getInstance().unregister(TAG);

        RoomBindUtil.pause();

        // Polling stops on every pause, bound or not, and onInitFinished restarts it on resume
        // only when a room is bound.
        StbSyncUtil.stopPolling();

        InitActivity.onHomePause();
        // Sync is paused only for a bound room, matching the condition polling starts under.
        if (EvAppState.getInstance().getSession().isRoomBound()) {
            StbStateUtil.pauseSync();
        }

        super.onPause();
    }

    /**
     * Request code 511 (the scanner) carries the QRCODETYPE result. Every other request code is forwarded to the
     * Facebook CallbackManager. Missing extras default to type 0, not bound, binding operation
     * present (true) and bind type -1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the scan request reads the QR extras; every other request code goes to Facebook
        // below.
        if (requestCode == ThemeUtils.REQUEST_SCAN) {
            if (data == null) {
                Logger.warn(TAG, "intent is null!!!");
                return;
            }

            // Missing extras fall back to these defaults: type 0, not bound, a binding operation
            // present and bind type -1.
            int qrcodeType = data.getIntExtra("QRCODETYPE", 0);
            boolean isBindeSuccess = data.getBooleanExtra("ROOM_IS_BINDED", false);
            boolean hasBindeOpt = data.getBooleanExtra("HAS_BINDING_OPT", true);
            int bindType = data.getIntExtra("BINDTYPE", -1);

            Logger.debug(TAG, "qrCodeType=" + qrcodeType + ",new tab index is " + pendingTabIndex);
            Logger.debug(TAG, "isBindeSuccess=" + isBindeSuccess + "," + resultCode + "," + qrcodeType);

            switch (qrcodeType) {
                // Type 0 goes through handleBindResult only after a successful bind; otherwise
                // just the pending tab is cleared.
                case 0:
                    if (isBindeSuccess) {
                        handleBindResult(isBindeSuccess && hasBindeOpt, resultCode, bindType);
                    }
                    else {
                        pendingTabIndex = -1;
                    }
                    break;
                // Type 4 always runs the bind handling, then tells the web layer a bind result is
                // ready.
                case 4:
                    handleBindResult(isBindeSuccess && hasBindeOpt, resultCode, bindType);
                    WebViewBridge.getInstance().notifyBindResult();
                    break;
                case 21:
                    handleBindResult(isBindeSuccess && hasBindeOpt, resultCode, bindType);
                    break;
                // Types 22 through 29 all clear the pending tab and, after a successful bind with
                // a binding operation, only set the refresh flag, with no tab change or toast.
                case 22:
                    pendingTabIndex = -1;// 成功也好，失败也好，都要清空上一个请求保存的tab序号
                    if (isBindeSuccess && hasBindeOpt) {
                        BindStateUtil
                                .setRefreshFlag(true);
                    }
                    break;
                case 23:
                    pendingTabIndex = -1;// 成功也好，失败也好，都要清空上一个请求保存的tab序号
                    if (isBindeSuccess && hasBindeOpt) {
                        BindStateUtil
                                .setRefreshFlag(true);
                    }
                    break;
                case 24:
                    pendingTabIndex = -1;// 成功也好，失败也好，都要清空上一个请求保存的tab序号
                    if (isBindeSuccess && hasBindeOpt) {
                        BindStateUtil
                                .setRefreshFlag(true);
                    }
                    break;
                case 25:
                    pendingTabIndex = -1;// 成功也好，失败也好，都要清空上一个请求保存的tab序号
                    if (isBindeSuccess && hasBindeOpt) {
                        BindStateUtil.setRefreshFlag(true);
                    }
                    break;
                case 26:
                    Logger.debug(TAG, "QRCODE_TYPE_DIPLOMA_SHARE:奖状分享");
                    // 奖状分享
                    pendingTabIndex = -1;// 成功也好，失败也好，都要清空上一个请求保存的tab序号
                    if (isBindeSuccess && hasBindeOpt) {
                        BindStateUtil
                                .setRefreshFlag(true);
                    }
                    break;
                case 27:
                    Logger.debug(TAG, "QRCODE_TYPE_VIDEO_LOAD:VIDEO load");
                    // VIDEO load
                    pendingTabIndex = -1;// 成功也好，失败也好，都要清空上一个请求保存的tab序号
                    if (isBindeSuccess && hasBindeOpt) {
                        BindStateUtil
                                .setRefreshFlag(true);
                    }
                    break;

                case 28:
                    Logger.debug(TAG, "QRCODE_TYPE_GAME:game");
                    pendingTabIndex = -1;// 成功也好，失败也好，都要清空上一个请求保存的tab序号
                    if (isBindeSuccess && hasBindeOpt) {
                        BindStateUtil
                                .setRefreshFlag(true);
                    }
                    break;

                case 29:
                    Logger.debug(TAG, "QRCODE_TYPE_PHOTO_MV:photomv");
                    pendingTabIndex = -1;// 成功也好，失败也好，都要清空上一个请求保存的tab序号
                    if (isBindeSuccess && hasBindeOpt) {
                        BindStateUtil
                                .setRefreshFlag(true);
                    }
                    break;

                default:
                    // Any unlisted type sends the scanned url extra, URL-encoded as UTF-8, to the
                    // web bridge with a 3500 ms loading toast; the encoding exception is only
                    // printed.
                    String strurl = data.getStringExtra("url");
                    WebViewBridge.getInstance().showToast("loading", "",
                            3500);
                    try {
                        // The type is passed along unchanged, so the web side decides what an
                        // unlisted code means.
                        WebViewBridge.getInstance().
                                handleQrcode(qrcodeType,
                                        URLEncoder.encode(strurl, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
            }
        }
        else {
            /*FaceBook回调*/
            if (callbackManager != null) {
                // The manager exists only after loginWithFacebook or shareToFacebook created it,
                // and it routes the result to the callbacks registered there.
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    /**
     * 显示主页面
     */
    private void showHomePage() {
        // Parameter 5 puts the web home page at the root of tab 5, the tab the bind success path
        // and re-tap handling treat specially.
        BasePage.BasePageParams params = new BasePage.BasePageParams(5);

        setPageAnimation(null, null);
        startPage(WebPage.class,
                params);

        // StartPage is closed after the web page opens, so the user never sees an empty stack.
        ThemeUtils.closePage(this, StartPage.class);
    }

    /**
     * 显示引导页面
     */
    private void showIntroducePage() {
        Logger.debug(TAG, "MSG_CREATE_INTRODUCE_PAGE");
        IntroducePage.IntroduceParams params = new IntroducePage.IntroduceParams(1);
        // When the introduce page finishes, it runs the same network-or-local start as
        // initAppAndModules.
        params.onFinishListener = new IOnEventListener() {
            @Override
            public void onEvent(Object param) {
                if (!initNetwork2()) {
                    initState = InitActivity.InitState.INIT_MODULE;
                    Logger.debug(TAG, "MSG_INIT_LOCAL_MODULES");
                    initLocalModules();
                    initState = InitActivity.InitState.INIT_FINISH;
                    onInitFinished();
                }
            }
        };

        setPageAnimation(null, null);
        startPage(IntroducePage.class, params);
    }

    /**
     * 显示启动页面
     */
    private void showStartPage() {
        Logger.debug(TAG, "MSG_CREATE_START_PAGE");
        // Parameter 2 is passed as BasePageParams, and IntroducePage is closed once the start page
        // is showing.
        BasePage.BasePageParams params = new BasePage.BasePageParams(2);

        setPageAnimation(null, null);
        startPage(StartPage.class, params);

        ThemeUtils.closePage(this, IntroducePage.class);
    }

    /**
     * 初始化网络，未连接网络时返回false
     */
    private boolean initNetwork2() {
        Logger.trace("!!!===InitNetwork");

        // Registers the checker listener that logDeviceInfo also registers; its result finishes
        // startup or counts as a recheck according to initState.
        EvNetworkChecker.getInstance().addCheckerListener(networkCheckerListener);

        // 断网情况下进行提示
        boolean isNetworkInit = true;
        // Network type 3 shows the not-connected toast, marks the network not ready and calls
        // initNetworkWhenNotConnect instead of initNetwork.
        if (3 == NetState.getInstance().getNetworkType()) {
            EvToast.show(getApplicationContext(),
                    getString(R.string.em_network_init_not_connect),
                    0);
            InitActivity.setNetworkReady(false);
            EvNetworkChecker.getInstance().initNetworkWhenNotConnect();
            // Leaving INIT_GLOBAL here makes any later checker result count as a recheck, since
            // the caller starts local modules itself.
            initState = InitActivity.InitState.INIT_MODULE;
            isNetworkInit = false;
        }

        if (isNetworkInit) {
            // Runs only when type 3 was not seen; the result arrives later through
            // networkCheckerListener.
            EvNetworkChecker.getInstance().initNetwork();
        }

        // true means startup finishes later in onNetworkInitResult; false means the caller must
        // start local modules now.
        return isNetworkInit;
    }

    /**
     * 初始化服务
     */
    private void initServices() {


        // Initialises modules with the application context before initLocalModules calls
        // ModuleInitializer.start.
        ModuleInitializer.init(
                this.getApplicationContext());

        ServiceHelper.start(this);
    }

    /**
     * 初始化模块
     */
    private void initLocalModules() {
        // Starts modules set up by ModuleInitializer.init in initServices, which has to run first.
        ModuleInitializer.start();

        StbStateUtil.DeviceInfo mInfo = ConnectManager.getInstance().getLastDevice();
        // Auto-connect starts only when a last device is known and DeviceValidator does not reject
        // its deviceId.
        if (mInfo != null) {
            if (!DeviceValidator.isInvalid(mInfo.deviceId)) {
                Logger.info(TAG, "开始自动连接");
                ConnectManager.getInstance().startAutoConnect();
            }
        }

        // Only network type 1 sets serviceListener as jump listener and asks for the box list. The
        // listener is set before the request so the result can reach onJump.
        if (1 == NetState.getInstance().getNetworkType()) {
            KmBoxManager.getInstance(getPageContext().getApplicationContext())
                    .setJumpListener(serviceListener);
            KmBoxManager.getInstance(getPageContext().getApplicationContext())
                    .requestBoxList(0, null, true);
        }
    }


    private void initWindowSettings() {
        // Runs after showHomePage has opened the first page, and sets the top view, portrait
        // orientation and a static page class used by later pages.
        setShowTopView(true);
        swipeBackEnabled = false;
        setPageOrientation(PageStyle.Orientation.Portrait);
        BasePage.topViewClass = KTVAppTopView.class;
        // Static flag on PageActivity, so page animations are off for every page activity in the
        // process.
        PageActivity.pageAnimationEnabled = false;
        AppUiUtils.init(this);
    }

    private void logDeviceInfo() {

        // Resets the flag initAppAndModules reads next, so initialisation always runs on creation.
        isInitDone = false;

        // 打印设备相关信息
        Logger.debug(TAG, "K米版本号" + "\t" + ":" + ThemeUtils.getVersionName(this));
        Logger.debug(TAG, "设备型号" + "\t" + ":" + Build.MODEL);
        Logger.debug(TAG, "SDK版本" + "\t" + ":" + Build.VERSION.SDK_INT);
        Logger.debug(TAG, "系统版本" + "\t" + ":" + Build.VERSION.RELEASE);

        // Adds the checker listener early; initNetwork2 adds the same listener again.
        EvNetworkChecker.getInstance().addCheckerListener(networkCheckerListener);

    }

    /**
     * 绑定成功的回调处理
     */
    private void handleBindSuccess(int bindType) {
        // 绑定完成，显示成功的toast
        WebViewBridge.getInstance().showToast("success", getText(R.string.bind_room_success).toString(), 3500);

        // 保存绑定类型
        BindStateUtil.saveBindType(this, bindType);

        // A completed bind clears the refresh flag that the scan cases 22 to 29 set.
        BindStateUtil.setRefreshFlag(false);

        // Only tab 5 gets special handling; any other checked tab, including -1 when there is no
        // bottom bar, just clears pendingTabIndex.
        switch (getCheckedTab2()) {
            case 5:
            {
                pendingTabIndex = 5;
                ((BottomTabView2) HomeActivity.this.bottomBar).setCheckedTab(5);
                // When tab 5 already has a root page, every page above it is closed and the root
                // brought to the front. Otherwise the root is opened fresh.
                if (findTabPageIndex(pendingTabIndex) >= 0) {
                    int existPageIndex = findTabPageIndex(pendingTabIndex);

                    for (int i = findNextTabPageIndex(pendingTabIndex, existPageIndex + 1); i >= 0; i = findNextTabPageIndex(pendingTabIndex, i + 1)) {
                        HomeActivity.this.getPageAt(i).close();
                    }

                    // Brings the root page forward and then closes QrcodeScanPage, so the scanner
                    // does not stay open after the bind.
                    HomeActivity.this.bringPageToFront(HomeActivity.this
                            .getPageAt(existPageIndex));
                    ThemeUtils.closePage(this, QrcodeScanPage.class);
                }
                else {
                    openTabPage(pendingTabIndex);
                }
                // Cleared before returning so a later scan result does not reuse tab 5.
                pendingTabIndex = -1;
            }
            return;
            // The return above skips this branch for tab 5.
            default:
                pendingTabIndex = -1;
        }
    }

    /**
     * 处理绑定成功与失败的
     */
    private void handleBindResult(boolean isBindeSuccess, int resultCode, int bindType) {
        Logger.debug(TAG, "binding in qrcode scaning page...");
        // resultCode 0 is Activity.RESULT_CANCELED, so a cancelled scan counts as failure even
        // when the extras say the room is bound. For example resultCode -1 with a successful bind
        // calls handleBindSuccess.
        if (resultCode == 0 || !isBindeSuccess) {
            pendingTabIndex = -1;// 成功也好，失败也好，都要清空上一个请求保存的tab序号
        }
        else {
            handleBindSuccess(bindType);
        }
    }

    /**
     * The dot on tab 10 hides only when unreadCount and messageCount are each empty or "0" and
     * noticeFlag is 0. For example "0", "" and 0 hide it, while unreadCount "3" or noticeFlag 1
     * shows it. A null bean changes nothing.
     */
    private void updateUnreadBadge(PreferenceUtils.NoticeInfo bean) {

        if (null == bean) {
            return;
        }
        // 三项均为空或为0时隐藏圆点
        if ((StringUtils.isEmpty(bean.unreadCount)
                || StringUtils
                .isEqual("0", bean.unreadCount, false))
                && (StringUtils.isEmpty(bean.messageCount)
                || StringUtils.isEqual("0", bean.messageCount, false))
                && bean.noticeFlag == 0) {
            ((BottomTabView2) bottomBar)
                    .hideBadge(10);
        }
        else {
            ((BottomTabView2) bottomBar)
                    .showBadge(10);
        }
    }

    /**
     * 没有位置信息时启动定位
     */
    private void ensureLocation() {
        // Locating starts only when LocationHelper has no last location, so repeated calls do not
        // restart it.
        if (LocationHelper.getLastLocation() == null) {
            Logger
                    .trace("need to locating...");

            //定位操作
            LocationHelper.startLocating(getApplicationContext());
        }
    }

    private KmBoxJumpListener serviceListener = new KmBoxJumpListener() {

        @Override
        public void onJump(List<Map<String, String>> services) {
            // An overlay already showing an MDNSDeviceView as its first child is kept, and the
            // jump is ignored.
            if (getOverlayView().getVisibility() == View.VISIBLE) {
                // 已经显示
                View view = getOverlayView().getChildAt(0);
                if (view instanceof MDNSDeviceView) {
                    return;
                }
            }
            // Any other overlay is hidden before the box page can show.
            hideOverlay();
            // Without a current tab there is nowhere to place the page, so only a warning is
            // logged.
            if (ThemeUtils.getCurrentTabIndex(HomeActivity.this) < 0) {
                Logger.warn("MDNSService", "error!!!");
                return;
            }
            // KmBoxManager decides through canShowPage whether the box page may open; otherwise a
            // warning is logged.
            if (KmBoxManager.getInstance(getPageContext().getApplicationContext())
                    .canShowPage()) {
                KmBoxManager.getInstance(getPageContext().getApplicationContext())
                        .showBoxPage(false);
            }
            else {
                Logger.warn("MDNSService", "no show page");
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Request code 3 comes from onCreate and sets up storage whether or not permission was
        // granted.
        if (requestCode == 3) {
            StorageHelper.initStorage(MainApplication
                    .getInstance());
        }
        else if (requestCode == REQUEST_READ_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Opens the photo MV screen only when the read-storage request from
            // requestPhotoPermission was granted; a denial does nothing.
            openPhotoMv();
        }

    }

    /**
     * 上报故障
     */
    private void reportInnerError() {
        // Sends the report action to InnerErrCodeReportService as a started service.
        Intent intent = new Intent(this, InnerErrCodeReportService.class);
        intent.setAction("report");
        startService(intent);
    }

    public int getCheckedTab2() {
        // Returns -1 before createBottomBar has set bottomBar, which handleBindSuccess treats as
        // "not tab 5".
        if (null != bottomBar) {
            return ((BottomTabView2) bottomBar)
                    .getCheckedTab();
        }
        else {
            return -1;
        }
    }

    private NetEventProxy.IOnNetMsgListener netMsgListener = new NetEventProxy.IOnNetMsgListener() {

        @Override
        public void onNetMsg(JsonParams data, NetEventProxy.NTSData body) {
            // Null payloads are ignored.
            if (data == null) {
                return;
            }

            String errorCode = data.getString("errorcode");
            String cmdID = data.getString("cmdid");
            // Only replies with errorcode "0" and a cmdid beginning with "D" or "P" can produce a
            // reward toast.
            if (StringUtils.isEqual("0", errorCode, false)
                    && cmdID != null && (cmdID.startsWith("D") || cmdID.startsWith("P"))) {
                String getPrize = data.getString("get_integral");
                int count;
                try {
                    // A missing or non-numeric get_integral makes Integer.valueOf throw; the error
                    // is logged and no toast appears.
                    count = Integer.valueOf(getPrize);
                    // A count of zero or less shows nothing; for example "5" gives a toast with
                    // count 5.
                    if (count <= 0) {
                        return;
                    }
                }
                catch (Exception e) {
                    Logger.error("string value error:" + getPrize);
                    return;
                }

                // 通知用户获得奖励
                EvToast.show(ContextHolder.getContext(),
                        "获得" + count + "金币");
            }
        }
    };

    /*-----------------------------------------------------------------------------------
        *
        *  facebook 开始
        *
        ------------------------------------------------------------------------------------*/
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    /**
     * Created lazily and shared, so login and share callbacks sit on one manager that
     * onActivityResult forwards results to.
     */
    private CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    public void loginWithFacebook() {

        // The login callback is registered on the shared manager on every call, before the login
        // prompt opens.
        LoginManager.getInstance().registerCallback(getCallbackManager(),
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onError(FacebookException exception) {
                        //登录 失败
                        Logger.info("facebook", exception.toString());
                        WebViewBridge.getInstance()
                                .showToast("error",
                                        ContextHolder.getContext()
                                                .getResources()
                                                .getString(R.string.Get_Third_Info_Fail),
                                        3500);
                    }

                    @Override
                    public void onSuccess(LoginResult result) {
                        //登录 成功
                        Logger.info("facebook", result.getAccessToken().getToken());
                        // On success, the access token is used for a Graph "me" request that
                        // fetches the profile fields set below.
                        GraphRequest request = GraphRequest.newMeRequest(
                                result.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        // With no error in the response, the profile JSON goes to
                                        // the web layer under the "facebook" key; otherwise an
                                        // error toast shows.
                                        if (response.getError()
                                                == null) {
                                            WebViewBridge.getInstance()
                                                    .sendResult(
                                                            "facebook",
                                                            object.toString());
                                        }
                                        else {
                                            WebViewBridge.getInstance()
                                                    .showToast("error",
                                                            ContextHolder
                                                                    .getContext()
                                                                    .getResources()
                                                                    .getString(
                                                                            R.string.Get_Third_Info_Fail),
                                                            3500);
                                        }
                                        Logger.info("facebook", response.toString());
                                        Logger.info("facebook",
                                                object);
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Limits the Graph reply to id, name, picture and gender; executeAsync
                        // delivers it to onCompleted above.
                        parameters.putString("fields", "id,name,picture,gender");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        //  登录  取消
                        Logger.info("facebook", "cancled");
                        WebViewBridge.getInstance()
                                .showToast("error",
                                        ContextHolder.getContext().getResources()
                                                .getString(R.string.Get_Third_Info_Fail),
                                        3500);
                    }
                });
        // Logging out first makes each call start a new login with the public_profile read
        // permission.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("public_profile"));
    }


    public void shareToFacebook(Map<String, String> message) {
        // The dialog and its callback are created once and reused by later shares.
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
            shareDialog.registerCallback(
                    getCallbackManager(),
                    new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onError(
                                FacebookException exception) {
                            // 分享 失败
                            Logger.info("facebook", "分享失败：" + exception.toString());
                            WebViewBridge.getInstance()
                                    .showToast("error",
                                            ContextHolder.getContext()
                                                    .getResources()
                                                    .getString(R.string.Share_Fail),
                                            3500);
                        }

                        @Override
                        public void onSuccess(
                                Sharer.Result result) {
                            Logger.info("facebook", "分享成功 ：" + result.getPostId());
                            WebViewBridge.getInstance()
                                    .showToast("success",
                                            ContextHolder.getContext()
                                                    .getResources()
                                                    .getString(R.string.Share_Success),
                                            3500);
                        }

                        @Override
                        public void onCancel() {
                            // 分享 取消
                            Logger.info("facebook", "分享取消");
                            WebViewBridge.getInstance()
                                    .showToast("error",
                                            ContextHolder.getContext()
                                                    .getResources()
                                                    .getString(R.string.Share_Fail),
                                            3500);
                        }
                    });
        }
        ShareLinkContent content;
        // Sharing happens only when ShareDialog.canShow accepts ShareOpenGraphContent; otherwise
        // the call does nothing and no callback fires.
        if (ShareDialog.canShow(ShareOpenGraphContent.class)) {
            Logger.info("facebook",
                    ContextHolder.getContext().getResources().getString(R.string.Common_Share_Quote_01) + ":" + EvAppState.getInstance().getProfile().getNickname()
                            + ", " + ContextHolder.getContext().getResources().getString(R.string.Common_Share_Quote_02) + ":" + message.get("songName")
                            + ", " + ContextHolder.getContext().getResources().getString(R.string.Common_Share_Quote_03) + ":" + message.get("score")
                            + ", " + ContextHolder.getContext().getResources().getString(R.string.Common_Share_Quote_04) + ":" + message.get("singerName") + ". ");
            // The share itself carries only the shareUrl entry as the link; the nickname, song,
            // score and singer values appear only in the log line above.
            content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse((String) message
                            .get("shareUrl")))
                    .build();

            shareDialog.show(content);
        }
    }
    /*-----结束-------------------------------------------------------------------------------*/

    /**
     * 打开照片MV页面
     */
    private void openPhotoMv() {
        String songName = "",singerName="";

        Intent intent = new Intent(this, PhotomvActivity.class);

        // The JSON songName value ends up in the songname extra and the singerName value in
        // singername. A missing key throws JSONException and stops the reading there, leaving the
        // remaining values as empty strings.
        JSONObject params= WebDataManager.getInstance().getSongInfo();
        try {
            singerName=params.getString("songName");
            songName=params.getString("singerName");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // PhotomvActivity receives the values under the keys songname and singername.
        intent.putExtra("songname",singerName);
        intent.putExtra("singername",songName);
        startActivity(intent);
    }

    public void requestPhotoPermission() {

        Logger.info("照片MV", "权限");
        // Runtime permission requests exist from API 23 (M); below that, the screen opens straight
        // away.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // 检查该权限是否已经获取
            if (ContextCompat.checkSelfPermission(getPageContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // The screen opens later, from onRequestPermissionsResult with
                // REQUEST_READ_STORAGE, and only if the user grants access.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_READ_STORAGE);
                Logger.info("照片MV", "申请权限");
            }
            else {
                openPhotoMv();
            }
        }
        else {//6以下无需动态申请权限
            // Below API 23, permissions are granted at install, so no request is needed.
            openPhotoMv();
        }
    }
}

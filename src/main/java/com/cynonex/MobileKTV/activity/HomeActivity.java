/*
 * Root activity of the phone UI. On creation it stores a country code taken from the carrier,
 * opens the web home page, sets up the window and starts network initialisation. When that
 * finishes, it brings up local modules (account check, mDNS discovery) and the resume hooks. The
 * initState field moves from INIT_GLOBAL through INIT_MODULE to INIT_FINISH, and it decides
 * whether a network-checker callback is handled as the first init result or as a later recheck.
 * Bottom-tab events reopen or reselect tab pages, and results from the QR-code screen drive room
 * binding and tab switching through pendingTabIndex. Facebook login and sharing share one
 * CallbackManager, which receives every activity result except request code 30.
 */
package com.cynonex.MobileKTV.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.cynonex.Common.innererror.InnerErrCodeReportService;
import com.cynonex.Common.utils.AccountHelper;
import com.cynonex.Common.utils.AppConfig;
import com.cynonex.Common.utils.ScreenUtils;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.BaseActivity;
import com.cynonex.CommonUI.view.BottomBarView;
import com.cynonex.CommonUI.view.Page;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetEventOpt.NetEventProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetworkCheck.EvNetworkChecker;
import com.cynonex.EvUIKit.UIKitState;
import com.cynonex.EvUIKit.core.EvToast;
import com.cynonex.EvUIKit.core.NavArgs;
import com.cynonex.EvUIKit.core.PageController;
import com.cynonex.EvUIKit.core.ScreenConfig;
import com.cynonex.EvUIKit.core.TabPageController;
import com.cynonex.EvUIKit.core.UIKitConfig;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.EvLog;
import com.cynonex.EvUtils.NetMessage;
import com.cynonex.MobileKTV.Home.HomePage;
import com.cynonex.MobileKTV.Home.IntroPage;
import com.cynonex.MobileKTV.MyKme.KmeHome.KmeHomePage;
import com.cynonex.MobileKTV.Stb.StbManager;
import com.cynonex.MobileKTV.Stb.Song.Selected.SelectedSongPage;
import com.cynonex.MobileKTV.mdns.MdnsListener;
import com.cynonex.MobileKTV.mdns.MdnsManager;
import com.cynonex.MobileKTV.mdns.MdnsPopupView;
import com.cynonex.MobileKTV.qrcode.QrCodePage;
import com.cynonex.MobileKTV.service.BackgroundTaskManager;
import com.cynonex.MobileKTV.tracker.ActivityTracker;
import com.cynonex.MobileKTV.user.AccountManager;
import com.cynonex.MobileKTV.user.BindNotifier;
import com.cynonex.MobileKTV.utils.AppEvents;
import com.cynonex.MobileKTV.utils.EventDispatcher;
import com.cynonex.MobileKTV.utils.HomeUtils;
import com.cynonex.MobileKTV.utils.LifecycleTracker;
import com.cynonex.MobileKTV.utils.PageSwitchManager;
import com.cynonex.MobileKTV.utils.location.LocationHelper;
import com.cynonex.MobileKTV.utils.unread.UnreadManager;
import com.cynonex.MobileKTV.validate.UserIdValidator;
import com.cynonex.MobileKTV.view.KTVAppTopView;
import com.cynonex.MobileKTV.view.bottomview.HomeBottomView;
import com.cynonex.MobileKTV.webview.WebBridge;
import com.cynonex.MobileKTV.webview.WebPage;
import com.cynonex.MobileKTV.webview.manager.SongInfoManager;
import com.cynonex.duochang.DuochangApp;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.storage.prefs.SettingPrefs;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on bottomBar and on page-stack helpers such as findTabIndex, getPage, showPage, openPage
 * and resetPageState, which it inherits rather than declares. It casts bottomBar to
 * HomeBottomView, which is safe only because createBottomBar builds that type.
 */
public class HomeActivity extends BaseActivity {
    private static final boolean DEBUG_FLAG = true;
    private static final boolean RELEASE_FLAG = false;
    /**
     * Besides tagging logs, TAG is the key used to register eventListener with EventDispatcher,
     * and the protocol name that eventListener accepts.
     */
    private static final String TAG = HomeActivity.class.getSimpleName();

    /*** //MARK:Extras ***/
    /*** 初始化 ***/
    private AppStatus.InitState initState = AppStatus.InitState.INIT_GLOBAL;
    /**
     * An arg1 of exactly 1 counts as success, and any other value as failure. Because the route
     * depends on initState, the same listener object handles both the startup check and later
     * rechecks.
     */
    private final EvNetworkChecker.INetworkCheckerListener networkCheckerListener = new EvNetworkChecker.INetworkCheckerListener() {
        @Override
        public void onCheckResult(EvNetworkChecker.CheckType type, int arg1, Object... data) {
            boolean resultSuc = arg1 == 1;
            if (initState == AppStatus.InitState.INIT_GLOBAL) {
                EvLog.debug(TAG, "INIT_GLOBAL");
                onNetworkInitResult(type, resultSuc);
            } else {
                EvLog.debug(TAG, "NOT INIT_GLOBAL");
                onNetworkRecheckResult(type, resultSuc);
            }
        }
    };

    /**
     * 页面切换的监听器
     */
    private final PageSwitchManager.OnPageSwitchListener pageSwitchListener = new PageSwitchManager.OnPageSwitchListener() {
        // It ignores args that are not TabPageArgs and does nothing when there is no current tab.
        // When actionOn is set and the requested page is already current, it does nothing as well,
        // so the same page is not stacked twice.
        @Override
        public void onPageChange(Class<? extends Page> pageClass, PageController.PageArgs args, boolean actionOn) {
            if (args == null || !(args instanceof TabPageController.TabPageArgs)) {
                EvLog.error(TAG, "param error");
                return;
            }
            int pageIdx = HomeUtils.getTabIndex(HomeActivity.this);
            if (pageIdx < 0) {
                EvLog.debug(TAG, "tabindex error:" + pageIdx);
                return;
            }

            if (actionOn) {
                if (HomeUtils.isCurrentPage(HomeActivity.this, pageClass)) {
                    EvLog.debug(TAG, "the same page");
                    return;
                }
            }
            // Writing the current tab index into the args opens the new page under the tab that is
            // selected now.
            TabPageController.TabPageArgs alias = (TabPageController.TabPageArgs) args;
            alias.tabIndex = pageIdx;
            openPage(pageClass, args);
        }
    };
    /**
     * Set only when onCreate finishes early to redirect. onDestroy then skips its teardown,
     * because none of the setup in onCreate ran for this instance.
     */
    private boolean isRedirecting = false;
    /*** //MARK:Fields ***/
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * The value -1 means no tab switch is pending. handleBindRoomSuccess sets it to 5 while it
     * reselects that tab and always puts it back to -1 before returning. Most QR results also
     * reset it.
     */
    private int pendingTabIndex = -1;
    /**
     * Forwards unread-state changes straight to updateBottomTab, so the tab badge follows the
     * latest state. onDestroy removes it from UnreadManager.
     */
    private final UnreadManager.Listener bottomViewListener = new UnreadManager.Listener() {
        @Override
        public void onBottomStateChanged(UnreadManager.UnreadInfo state) {
            updateBottomTab(state);
        }
    };
    /**
     * While true, initAppModules skips both network init and local-module setup. logDeviceInfo
     * clears it before initAppModules reads it.
     */
    private boolean isAutoSwitchPending = false;
    /**
     * Returns true for the three message codes declared at the bottom of the class. It returns
     * false for anything else, so the Handler's own handleMessage still gets unknown messages.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_HOMEPAGE:
                    EvLog.debug(TAG, "!!!===MSG_START_HOMEPAGE");
                    // Replaces the page stack with the web home page, just as onCreate does at
                    // startup.
                    showHomePage();
                    break;
                case MSG_NET_READY:
                    break;
                case MSG_AUTO_SWITCH_CITY:
                    EvLog.debug(TAG, "MSG_AUTO_SWITCH_CITY");
                    break;
                default:
                    return false;
            }
            return true;
        }
    };
    /**
     * The handler is built with no Looper argument, so it binds to the Looper of the thread that
     * constructs the activity and runs messageCallback there.
     */
    private final Handler handler = new Handler(messageCallback);
    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the activity is
     * in the foreground. It handles only events whose protocol matches TAG; result 242 is passed
     * to HomeUtils.handleAppEvent and every other result is ignored.
     */
    private AppEvents.Listener eventListener = new AppEvents.Listener() {
        @Override
        public void onProtocolResult(String protocol, int ret) {
            if (!StringUtils.isEqual(protocol, TAG, false)) {
                return;
            }

            switch (ret) {
                case 242:
                    HomeUtils.handleAppEvent(HomeActivity.this);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The device list itself is not read here. Finding devices only triggers the decision about
     * whether MdnsManager should show its page.
     */
    private MdnsListener serviceListener = new MdnsListener() {
        @Override
        public void onDevicesFound(List<Map<String, String>> devices) {
            // 顶层已显示该弹窗时不处理
            if (getTopContainer().getVisibility() == View.VISIBLE) {
                // Only the first child is checked. If that child is already an MdnsPopupView, the
                // popup is on screen and nothing is reopened. Any other top content is closed
                // below before the page may be shown.
                View child = getTopContainer().getChildAt(0);
                if (child != null && child instanceof MdnsPopupView) {
                    return;
                }
            }

            closeTopContainer();

            // A negative tab index means no tab page is active, so the mDNS page is not shown.
            if (HomeUtils.getTabIndex(HomeActivity.this) < 0) {
                EvLog.error("MDNSService", "error!!!");
                return;
            }

            if (MdnsManager.getInstance(getAppContext().getApplicationContext()).shouldShowPage()) {
                MdnsManager.getInstance(getAppContext().getApplicationContext()).showPage(false);
            } else {
                EvLog.error("MDNSService", "no show page");
            }
        }
    };
    /**
     * It handles only messages whose errorcode is "0" and whose cmdid is non-null. It reads
     * get_integral as an integer and toasts the number when it is positive: "15" shows 15, while
     * "0" or "-3" shows nothing.
     */
    private NetEventProxy.IOnNetMsgListener netMsgListener = new NetEventProxy.IOnNetMsgListener() {
        @Override
        public void onNetMsg(NetMessage netMsg, NetEventProxy.NTSData ntsData) {
            if (netMsg == null) {
                return;
            }

            String errorcode = netMsg.getValue("errorcode");
            String cmdid = netMsg.getValue("cmdid");
            if (StringUtils.isEqual("0", errorcode, false)
                    && cmdid != null
                    && (cmdid.startsWith("") || cmdid.startsWith(""))) {
                String get_integral = netMsg.getValue("get_integral");
                int sign_in_integral = 0;
                try {
                    // A missing value is passed as null, and Integer.valueOf throws
                    // NumberFormatException for it as it does for non-numeric text. The broad
                    // catch logs the value and drops the message.
                    sign_in_integral = Integer.valueOf(get_integral);
                } catch (Exception e) {
                    EvLog.error("string value error:" + get_integral);
                    return;
                }

                if (sign_in_integral <= 0) {
                    return;
                }

                // 提示获得的积分
                EvToast.show(ContextHolder.get(), "" + sign_in_integral + "");
            }
        }
    };

    private boolean isDebugEnabled() {
        return false;
    }

    /**
     * Starts InnerErrCodeReportService with the action "report", which is how the service can tell
     * this request apart from others.
     */
    private void startReportService() {
        Intent intent = new Intent(this, InnerErrCodeReportService.class);
        intent.setAction("report");
        startService(intent);
    }

    //启动定位
    private void ensureLocating() {
        // Locating starts only when LocationHelper has no location yet, so repeated calls do not
        // restart it.
        if (LocationHelper.getLocation() == null) {
            EvLog.debug("need to locating...");
            LocationHelper.startLocating(getApplicationContext());
        }
    }

    private void placeholder() {
    }

    private void resetHomeState() {
        HomeInitHelper.reset(getApplicationContext());
    }

    /**
     * Runs after network init, whether that init succeeded or failed, or straight away when there
     * is no connection. It always runs HomeInitHelper.init first.
     */
    private void initLocalModules() {
        HomeInitHelper.init();

        AccountHelper.Info accountInfo = AccountManager.getInstance().getAccountInfo();
        // A null account is left alone. Only a stored account whose userId fails UserIdValidator
        // is cleared.
        if (accountInfo != null && !UserIdValidator.isValid(accountInfo.userId)) {
            AccountManager.getInstance().clearAccount();
        }

        // 启动mdns查询
        if (NetState.getInstance().getNetworkType() == 1) {
            // The listener is set before startQuery, so the first devices the query finds already
            // reach serviceListener. mDNS starts only when the network type is 1.
            MdnsManager.getInstance(getAppContext().getApplicationContext()).setListener(serviceListener);
            MdnsManager.getInstance(getAppContext().getApplicationContext()).startQuery(0, null, true);
        }
    }

    /**
     * 初始化网络
     *
     * @return true 正在连接网络, false 网络未连接
     */
    private boolean initNetwork() {
        // The return value tells the caller who finishes module init. On false, the caller must
        // run initLocalModules and onHomeResume itself. On true, onNetworkInitResult does it once
        // the checker reports back.
        boolean result = false;

        EvLog.debug("!!!===InitNetwork");
        EvNetworkChecker.getInstance().addCheckerListener(networkCheckerListener);
        // Network type 3 is treated as not connected. The user sees a toast, the network flag is
        // cleared and the checker is put into its not-connected mode.
        if (NetState.getInstance().getNetworkType() == 3) {
            EvToast.show(getApplicationContext(), getString(R.string.em_network_init_not_connect), Toast.LENGTH_SHORT);
            AppStatus.setNetworkAvailable(false);
            EvNetworkChecker.getInstance().initNetworkWhenNotConnect();
            // Leaving INIT_GLOBAL here sends any callback from initNetworkWhenNotConnect to
            // onNetworkRecheckResult. That keeps onNetworkInitResult from running initLocalModules
            // a second time after the caller has done it.
            initState = AppStatus.InitState.INIT_MODULE;
        } else {
            EvNetworkChecker.getInstance().initNetwork();
            result = true;
        }

        return result;
    }

    /*** //MARK:Flow ***/

    private void showIntroducePage() {
        EvLog.debug(TAG, "MSG_CREATE_INTRODUCE_PAGE");

        IntroPage.Params params = new IntroPage.Params(1);
        params.listener = new IOnEventListener() {
            @Override
            public void onEvent(Object data) {
                if (!initNetwork()) {
                    initState = AppStatus.InitState.INIT_MODULE;
                    EvLog.debug(TAG, "MSG_INIT_LOCAL_MODULES");
                    initLocalModules();

                    initState = AppStatus.InitState.INIT_FINISH;
                    onHomeResume();
                }
            }
        };

        // Clearing navigation state before opening the page leaves the intro page with no back or
        // forward arguments from earlier pages.
        resetPageState((NavArgs) null, (NavArgs) null);
        openPage(IntroPage.class, params);
    }

    /**
     * HomePage is opened with params 2, and IntroPage is removed only after the new page is on the
     * stack.
     */
    private void showStartPage() {
        EvLog.debug(TAG, "MSG_CREATE_START_PAGE");

        Page.Params params = new Page.Params(2);
        resetPageState((NavArgs) null, (NavArgs) null);
        openPage(HomePage.class, params);

        // 移除引导页
        HomeUtils.removePage(this, IntroPage.class);
    }

    private void showHomePage() {
        // Params 5 matches the tab index that openTabPage maps to WebPage, and the tab
        // handleBindRoomSuccess reselects, so this page serves as the tab-5 page.
        Page.Params params = new Page.Params(5);
        resetPageState((NavArgs) null, (NavArgs) null);
        openPage(WebPage.class, params);
        HomeUtils.removePage(this, HomePage.class);
    }

    /**
     * Page.topViewClass and UIKitConfig.transitionEnabled are static fields, so these settings
     * apply to every page opened afterwards. Back navigation is turned off because this is the
     * root activity.
     */
    private void configureWindow() {
        setRootActivity(true);
        backEnabled = false;
        setOrientation(ScreenConfig.Orientation.Portrait);
        Page.topViewClass = KTVAppTopView.class;
        UIKitConfig.transitionEnabled = false;
        ScreenUtils.init(this);
    }

    /**
     * Besides logging, it clears isAutoSwitchPending and registers the network listener. Both must
     * happen before initAppModules calls initNetwork, which is why onCreate calls this method
     * first.
     */
    private void logDeviceInfo() {
        isAutoSwitchPending = false;
        EvLog.debug(TAG, "" + HomeUtils.getAppInfo((Context) this));
        EvLog.debug(TAG, "" + Build.MODEL);
        EvLog.debug(TAG, "" + Build.VERSION.SDK_INT);
        EvLog.debug(TAG, "" + Build.VERSION.RELEASE);
        EvNetworkChecker.getInstance().addCheckerListener(networkCheckerListener);
    }

    /**
     * Resets shared flags (network unavailable, home running, service enabled) and then starts
     * network init or, with no connection, finishes module init synchronously. The WeakReference
     * lets ActivityTracker refer to this activity without keeping it alive after it is destroyed.
     */
    private void initAppModules() {
        HomeUtils.reset();
        AppStatus.setNetworkAvailable(false);
        AppStatus.setHomeRunning(true);
        AppStatus.setServiceEnabled(true);
        resetHomeState();
        // Because of short-circuit evaluation, initNetwork is not called at all while
        // isAutoSwitchPending is true, so neither init path runs.
        if (!isAutoSwitchPending && !initNetwork()) {
            initState = AppStatus.InitState.INIT_MODULE;
            EvLog.debug(TAG, "MSG_INIT_LOCAL_MODULES");
            initLocalModules();

            initState = AppStatus.InitState.INIT_FINISH;
            onHomeResume();
        }
        ActivityTracker.getInstance().attach(new WeakReference<Activity>(this));
        BackgroundTaskManager.getInstance().start();
    }

    /**
     * Called from onResume and at the end of each init path. STB state is resumed and refreshed
     * only when the STB setting is on, and HomeUtils is notified last.
     */
    private void onHomeResume() {
        if (isDebugEnabled()) {
            EvLog.verbose(TAG, "" + initState.toString());
            EvLog.verbose(TAG, "homeactivity resume," + UIKitState.getActivityCount() + "," + UIKitState.getPageCount());
        }
        if (initState == AppStatus.InitState.INIT_FINISH) {
        }
        LifecycleTracker.resume();
        if (AppConfig.getInstance().getSettings().isStbEnabled()) {
            StbManager.onResume();
            StbManager.refresh();
        }
        HomeUtils.onHomeResumed((Activity) this);
    }

    /**
     * 网络初始化结果处理
     */
    private void onNetworkInitResult(EvNetworkChecker.CheckType type, boolean result) {

        // Only the result of the initial network init is acted on; other check types are ignored
        // on this path. Failure does not stop startup. It only shows a toast, and local modules
        // are still initialised with the network flag set to false.
        if (type == EvNetworkChecker.CheckType.Check_InitNetwork) {
            EvLog.debug("end:" + System.currentTimeMillis());
            if (!result) {
                EvToast.show(getApplicationContext(),
                        getString(R.string.em_network_init_failed), Toast.LENGTH_SHORT);
                EvLog.debug("network init fail!!!");
            } else {
                EvLog.debug("network init success!!!");
            }

            // The shared availability flag takes the raw result, so a failed init leaves it false
            // until a later recheck succeeds.
            AppStatus.setNetworkAvailable(result);

            // Moving out of INIT_GLOBAL before initLocalModules sends any later checker callback
            // to onNetworkRecheckResult, so module init is not repeated.
            initState = AppStatus.InitState.INIT_MODULE;
            EvLog.debug(TAG, "MSG_INIT_LOCAL_MODULES");
            initLocalModules();

            initState = AppStatus.InitState.INIT_FINISH;
            onHomeResume();
        }
    }

    /**
     * 刷新底部状态
     */
    private void updateBottomTab(UnreadManager.UnreadInfo result) {
        if (result == null) {
            return;
        }

        // Since && binds tighter than ||, the badge on tab 10 shows when any one of three things
        // is true: errorCode is non-empty and not "0", resultCode is non-empty and not "0", or
        // flag is non-zero. For example, errorCode "", resultCode "0" and flag 0 hide it, while
        // errorCode "5" shows it.
        if (!StringUtils.isEmpty(result.errorCode) && !StringUtils.isEqual("0", result.errorCode, false)
                || !StringUtils.isEmpty(result.resultCode) && !StringUtils.isEqual("0", result.resultCode, false)
                || result.flag != 0) {
            ((HomeBottomView) bottomBar).showTabBadge(10);
        } else {
            ((HomeBottomView) bottomBar).hideTabBadge(10);
        }
    }

    /**
     * 处理绑定结果
     */
    private void handleQrBind(boolean isBindeSuccess, int resultCode, int checkType) {
        EvLog.debug(TAG, "binding in qrcode scaning page...");

        // A result code of 0 equals Activity.RESULT_CANCELED. In that case, or when binding did
        // not succeed, the pending tab switch is cleared and the tabs are left alone.
        if (resultCode == 0 || !isBindeSuccess) {
            // 如果当前没有isBindeSuccess
            pendingTabIndex = -1;
            return;
        }

        // 成功刷新tab页界面
        handleBindRoomSuccess(checkType);
    }


    /*** //MARK:EventListener ***/

    private void startPhotoMvActivity() {

        // If songName is missing, the JSONException skips reading singerName too, so both extras
        // are sent as empty strings. If only singerName is missing, the song name is still passed.
        Intent intent = new Intent(this, PhotomvActivity.class);
        String songname = "";
        String singername = "";
        JSONObject songInfo = SongInfoManager.getInstance().getSongInfo();
        try {
            songname = songInfo.getString("songName");
            singername = songInfo.getString("singerName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("songname", songname);
        intent.putExtra("singername", singername);
        HomeActivity.this.startActivity(intent);
    }

    /**
     * 网络重连接结果
     */
    private void onNetworkRecheckResult(EvNetworkChecker.CheckType type, boolean result) {
        // Both init and recheck results arrive here once initState has left INIT_GLOBAL. Success
        // posts MSG_NET_READY and sets the network flag to true. Failure only logs and leaves the
        // flag unchanged.
        if (type.equals(EvNetworkChecker.CheckType.Check_InitNetwork)
                || type == EvNetworkChecker.CheckType.Check_RecheckNetwork) {
            if (!result) {
                EvLog.debug(TAG, "net work fail!!!");
            } else {
                EvLog.debug(TAG, "net work success");
                handler.sendEmptyMessage(MSG_NET_READY);
                AppStatus.setNetworkAvailable(result);
            }
        }
    }

    /*** //MARK:Methods ***/

    private void openTabPage(int tabIndex) {
        // Each index opens its page with the index itself as the page params: 5 and 11 open
        // WebPage, 10 opens KmeHomePage and 12 opens SelectedSongPage. Any other index opens
        // nothing.
        if (tabIndex == 5) {
            openPage(WebPage.class, new Page.Params(tabIndex));
        } else if (tabIndex == 10) {
            openPage(KmeHomePage.class, new Page.Params(tabIndex));
        } else if (tabIndex == 11) {
            openPage(WebPage.class, new Page.Params(tabIndex));
        } else if (tabIndex == 12) {
            openPage(SelectedSongPage.class, new Page.Params(tabIndex));
        }
    }

    /**
     * 绑定成功方法
     */
    private void handleBindRoomSuccess(int tabIndex) {
        // The parameter is the BINDTYPE value from the QR result. It is only passed on to
        // BindNotifier and does not pick the tab.
        EvToast.show(HomeActivity.this, R.string.bind_room_success, Toast.LENGTH_SHORT);
        // 通知绑定状态
        BindNotifier.notifyBound(this, tabIndex);
        BindNotifier.setRefreshNeeded(false);

        // Tabs are reselected only when tab 5 is already checked. Otherwise the bind is
        // acknowledged and the current tab stays as it is.
        if (getCheckedTab2() != 5) {
            pendingTabIndex = -1;
            return;
        }

        // 重新设置选中的tab标签
        pendingTabIndex = 5;
        ((HomeBottomView) bottomBar).setCheckedTab(pendingTabIndex);

        // When no tab-5 page is on the stack, a new one is opened. Otherwise the first tab-5 page
        // is brought back, and the QR-code page is removed from the stack.
        if (findTabIndex(pendingTabIndex) < 0) {
            // 没有找到显示的页面，打开对应页面
            openTabPage(pendingTabIndex);
        } else {
            int repIndex = findTabIndex(pendingTabIndex);
            if (repIndex >= 0) {
                // 暂停该tab上层的页面
                int idx = repIndex + 1;
                // Starting just past the first match, every further page findTabIndex reports for
                // tab 5 is paused. With tab-5 pages at positions 0, 3 and 4, pages 3 and 4 are
                // paused and page 0 is shown.
                for (int index = findTabIndex(pendingTabIndex, idx); index >= 0;
                        index = findTabIndex(pendingTabIndex, index + 1)) {
                    getPage(index).pause();
                }
            }

            showPage(getPage(repIndex));
            HomeUtils.removePage(this, QrCodePage.class);
        }
        pendingTabIndex = -1;
    }

    /**
     * 使用Facebook登录并获取用户信息
     */
    public void loginWithFacebook() {
        // The callback is registered on the shared CallbackManager, so the login result only
        // arrives when onActivityResult forwards non-QR request codes to it.
        LoginManager.getInstance().registerCallback(getCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                EvLog.info("facebook", loginResult.getAccessToken().getToken());
                // After login, a Graph "me" request asks for id, name, picture and gender and runs
                // asynchronously. On success the JSON goes to the web layer; on a Graph error a
                // failure tip is shown instead.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse
                                    response) {
                                if (response.getError() == null) {
                                    WebBridge.getInstance().onThirdLoginResult("facebook", object.toString());
                                } else {
                                    WebBridge.getInstance().showTip("error", DuochangApp.getInstance().getResources().getString(R.string.Get_Third_Info_Fail), 3500);
                                }
                                EvLog.info("facebook", response.toString());
                                EvLog.info("facebook", String.valueOf(object));
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,picture,gender");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                EvLog.info("facebook", "cancled");
                WebBridge.getInstance().showTip("error", DuochangApp.getInstance().getResources().getString(R.string.Get_Third_Info_Fail), 3500);
            }

            @Override
            public void onError(FacebookException e) {
                EvLog.info("facebook", e.toString());
                WebBridge.getInstance().showTip("error", DuochangApp.getInstance().getResources().getString(R.string.Get_Third_Info_Fail), 3500);
            }
        });
        // Logging out first drops any cached Facebook session, so each call runs a fresh login
        // that asks for public_profile.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    public void detectCountryCode() {
        // 根据运营商的MCC设置国家代码
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only the first three characters of the network operator are used, which per the comment
        // above is the MCC. A shorter operator string is used whole. The mapped value is saved
        // under key_setting_country_code, and any operator not listed takes the default branch.
        String operator = telManager.getNetworkOperator();
        if (operator != null && operator.length() >= 3)
            operator = operator.substring(0, 3);
        EvLog.info("get country code : " + operator);
        String countryCode;
        switch (operator) {
            case "460":
                countryCode = "";
                break;
            case "515":
                countryCode = "";
                break;
            case "452":
                countryCode = "";
                break;
            default:
                countryCode = "";
        }

        SettingPrefs.getInstance().putString("key_setting_country_code", countryCode);
    }

    /**
     * On API 23 and above, READ_EXTERNAL_STORAGE is a runtime permission. When it is not yet
     * granted, the photo MV screen is started later from onRequestPermissionsResult. On older
     * versions the permission comes with installation, so the screen starts at once.
     */
    public void requestStorageAndPhotoMv() {
        EvLog.info("", "");
        //6.0打开相册权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int i = ContextCompat.checkSelfPermission(getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (i != PackageManager.PERMISSION_GRANTED) {
                //申请存储权限
                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest
                        .permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                EvLog.info("", "");

            } else {
                startPhotoMvActivity();
            }
        } else {
            startPhotoMvActivity();
        }

    }

    /**
     * Returns -1 when the bottom bar has not been created yet, which never equals a real tab such
     * as 5.
     */
    public int getCheckedTab2() {
        if (bottomBar != null) {
            return ((HomeBottomView) bottomBar).getCheckedTab();
        }
        return -1;
    }

    /**
     * Created lazily and shared by login and sharing, so a single forward in onActivityResult
     * serves both. It stays null until the first Facebook call, which is why onActivityResult
     * checks for null.
     */
    private CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    /*** //MARK:Override ***/

    @Override
    protected BottomBarView createBottomBar() {
        // On a tab change, navigation state is reset. If a page for the new tab already exists it
        // is reselected; otherwise openTabPage builds one, so switching back keeps the earlier
        // page.
        HomeBottomView bottomView = new HomeBottomView(this);
        bottomView.setOnTabChangedListener(new HomeBottomView.OnTabChangedListener() {
            @Override
            public void onTabChanged(int newTab, int oldTab) {
                if (isDebugEnabled()) {
                    EvLog.verbose(TAG, "change tab, oldTab: " + oldTab + ", newTab: " + newTab
                            + "," + System.currentTimeMillis());
                }

                resetPageState((NavArgs) null, (NavArgs) null);
                if (findTabIndex(newTab) < 0) {
                    openTabPage(newTab);
                } else {
                    selectTab(newTab);
                }
            }
        });

        bottomView.setOnCheckedTabClickListener(new HomeBottomView.OnCheckedTabClickListener() {
            @Override
            public void onCheckedTabClicked(int tab) {
                if (isDebugEnabled()) {
                    EvLog.verbose(TAG, "checked tab clicked, tab: " + tab);
                }

                // Tapping the tab that is already checked does nothing unless that tab has a page.
                // For tab 5, message 241 is sent with WebPage's simple name through
                // EventDispatcher, and then every later page of the tapped tab is paused.
                int idx = findTabIndex(tab);
                if (idx >= 0) {
                    if (tab == 5) {
                        Message msg = new Message();
                        msg.what = 241;
                        msg.obj = WebPage.class.getSimpleName();
                        EventDispatcher.getInstance().sendMessage(msg);
                    }

                    idx++;
                    for (int index = findTabIndex(tab, idx); index >= 0; index = findTabIndex(tab, index + 1)) {
                        getPage(index).pause();
                    }
                }
            }
        });
        return bottomView;
    }

    public void shareToFacebook(final Map<String, String> param) {
        // The dialog and its callback are created once and reused, so the share callback is
        // registered only on the first call.
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
            shareDialog.registerCallback(getCallbackManager(), new
                    FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            EvLog.info("facebook", "" + result.getPostId());
                            WebBridge.getInstance().showTip("success", DuochangApp.getInstance().getResources().getString(R.string.Share_Success), 3500);
                        }

                        @Override
                        public void onCancel() {
                            EvLog.info("facebook", "");
                            WebBridge.getInstance().showTip("error", DuochangApp.getInstance().getResources().getString(R.string.Share_Fail), 3500);

                        }

                        @Override
                        public void onError(FacebookException e) {
                            EvLog.info("facebook", "" + e.toString());
                            WebBridge.getInstance().showTip("error", DuochangApp.getInstance().getResources().getString(R.string.Share_Fail), 3500);
                        }
                    });
        }

        // When the share dialog cannot show link content, nothing happens and no tip is shown.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            // Builds "label: value" pairs for the nickname, songName, score and singerName. A key
            // missing from param appears as the text "null", because of string concatenation. For
            // example: label1:Nick, label2:Song, label3:95, label4:Singer.
            String songName = DuochangApp.getInstance().getResources().getString(R.string.Common_Share_Quote_01) + ":" + AppConfig.getInstance()
                    .getUserInfo().getNickname() + ", " + DuochangApp.getInstance().getResources().getString(R.string.Common_Share_Quote_02) + ":" + param.get("songName") + ", " + DuochangApp.getInstance().getResources().getString(R.string.Common_Share_Quote_03) + ":" + param.get("score") + ", " +
                            "" + DuochangApp.getInstance().getResources().getString(R.string.Common_Share_Quote_04) +
                            ":" + param.get("singerName") + ". ";
            EvLog.info("facebook", songName);
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setQuote(songName)
                    .setContentUrl(Uri.parse(param.get("shareUrl")))
                    .build();
            shareDialog.show(content);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /// 其它页面返回 ///
        if (requestCode == 30) {
            if (data == null) {
                EvLog.error(TAG, "intent is null!!!");
                return;
            }

            // 接收参数
            int qrCodeType = data.getIntExtra("QRCODETYPE", 0);
            boolean isBindeSuccess = data.getBooleanExtra("ROOM_IS_BINDED", false);
            boolean hasBindingOpt = data.getBooleanExtra("HAS_BINDING_OPT", true);
            int checkType = data.getIntExtra("BINDTYPE", -1);
            EvLog.debug(TAG, "qrCodeType=" + qrCodeType + ",new tab index is " + pendingTabIndex);
            EvLog.debug(TAG, "isBindeSuccess=" + isBindeSuccess + "," + resultCode);
            // Types 1 to 3 pass the scanned URL to the web layer after a loading tip. Types 4 and
            // 21 go through handleQrBind, and 4 also tells the web layer that binding has
            // finished. Types 22 to 29 clear the pending tab and ask for a refresh when bound.
            // Unlisted types change nothing.
            switch (qrCodeType) {
                case 0:
                    pendingTabIndex = -1;
                    break;
                case 1:
                case 2:
                case 3:
                    String url = data.getStringExtra("url");
                    WebBridge.getInstance().showTip("loading", "", 3500);
                    WebBridge.getInstance().onQrCodeResult(qrCodeType, url);
                    break;
                case 4:
                    // A bind counts only when the room is bound and a binding operation took
                    // place. The non-short-circuit & gives the same result as && for these two
                    // booleans.
                    handleQrBind(isBindeSuccess & hasBindingOpt, resultCode, checkType);
                    WebBridge.getInstance().onBindFinished();
                    break;
                case 21:
                    handleQrBind(isBindeSuccess & hasBindingOpt, resultCode, checkType);
                    break;
                case 22:
                    pendingTabIndex = -1;
                    if (isBindeSuccess & hasBindingOpt) {
                        BindNotifier.setRefreshNeeded(true);
                    }
                    break;
                case 23:
                    pendingTabIndex = -1;
                    if (isBindeSuccess & hasBindingOpt) {
                        BindNotifier.setRefreshNeeded(true);
                    }
                    break;
                case 24:
                    pendingTabIndex = -1;
                    if (isBindeSuccess & hasBindingOpt) {
                        BindNotifier.setRefreshNeeded(true);
                    }
                    break;
                case 25:

                    pendingTabIndex = -1;
                    if (isBindeSuccess & hasBindingOpt) {
                        BindNotifier.setRefreshNeeded(true);
                    }
                    break;
                case 26:
                    EvLog.debug(TAG, "QRCODE_TYPE_DIPLOMA_SHARE:奖状分享");
                    pendingTabIndex = -1;
                    if (isBindeSuccess & hasBindingOpt) {
                        BindNotifier.setRefreshNeeded(true);
                    }
                    break;
                case 27:
                    EvLog.debug(TAG, "QRCODE_TYPE_VIDEO_LOAD:VIDEO load");
                    pendingTabIndex = -1;
                    if (isBindeSuccess & hasBindingOpt) {
                        BindNotifier.setRefreshNeeded(true);
                    }
                    break;
                case 28:
                    EvLog.debug(TAG, "QRCODE_TYPE_GAME:game");
                    pendingTabIndex = -1;
                    if (isBindeSuccess & hasBindingOpt) {
                        BindNotifier.setRefreshNeeded(true);
                    }
                    break;
                case 29:
                    EvLog.debug(TAG, "QRCODE_TYPE_PHOTO_MV:photomv");
                    pendingTabIndex = -1;
                    if (isBindeSuccess & hasBindingOpt) {
                        BindNotifier.setRefreshNeeded(true);
                    }
                    break;
            }
        } else {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EvLog.debug("!!!===" + System.currentTimeMillis());
        // 防止重复初始化
        if ((HomeActivity.this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            EvLog.debug("", "home activity oncreate bring home ac to front");

            HomeUtils.redirect((Activity) this, 2);
            isRedirecting = true;
            finish();
            return;
        }

        // 设置国家代码
        detectCountryCode();
        showHomePage();

        configureWindow();
        logDeviceInfo();
        initAppModules();
        AppStatus.onHomeCreated();
    }

    @Override
    protected void onDestroy() {
        // A redirected instance set nothing up. Skipping teardown here also keeps it from clearing
        // AppStatus flags and stopping shared managers that the running instance still uses.
        if (isRedirecting) {
            super.onDestroy();
            return;
        }

        // The network listener is removed here because both logDeviceInfo and initNetwork added
        // it, so no callback reaches a destroyed activity.
        UnreadManager.removeListener(bottomViewListener);

        EvNetworkChecker.getInstance().removeCheckerListener(networkCheckerListener);
        PageSwitchManager.getInstance().release();

        AppStatus.setHomeRunning(false);
        AppStatus.setServiceEnabled(false);
        EvLog.debug(TAG, "here stopHeartBeatTimer");
        AppStatus.stopHeartBeatTimer();
        ActivityTracker.getInstance().detach();
        BackgroundTaskManager.getInstance().stop();
        ShareSDK.stopSDK();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Undoes the registration done in onResume, so eventListener gets no events while the
        // activity is paused. AccountHelper is paused only when the STB setting is on.
        EventDispatcher.getInstance().unregister(TAG);
        LifecycleTracker.pause();
        StbManager.onPause();
        AppStatus.pauseTimers();

        if (AppConfig.getInstance().getSettings().isStbEnabled()) {
            AccountHelper.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION:
                // An empty grantResults array, which Android returns when the request is
                // interrupted, is treated as a denial and shows the storage tip.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 申请成功
                    startPhotoMvActivity();
                } else {
                    WebBridge.getInstance().showTip("error", getString(R.string.need_storage_permission), 4500);
                    EvLog.info("", "");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onHomeResume runs before eventListener is registered again, so events only reach the
        // listener once the resume hooks have finished.
        onHomeResume();
        EventDispatcher.getInstance().register(TAG, eventListener);
    }

    /**
     * Passed to requestPermissions in requestStorageAndPhotoMv and matched in
     * onRequestPermissionsResult to tell storage requests apart.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 0x0B;

    /**
     * Codes for the Handler: MSG_START_HOMEPAGE opens the web home page, MSG_NET_READY is posted
     * after a successful recheck, and MSG_AUTO_SWITCH_CITY is only logged.
     */
    public static final int MSG_AUTO_SWITCH_CITY = 0xD0;
    public static final int MSG_NET_READY = 0xD1;//网络联通
    public static final int MSG_START_HOMEPAGE = 0xD5;

    public static final String NEW_CHAT_MSG_KEY = "new_chat_msg";
}

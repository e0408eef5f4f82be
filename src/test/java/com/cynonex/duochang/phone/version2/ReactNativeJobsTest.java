package com.cynonex.duochang.phone.version2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cynonex.Common.room.bind.RoomBindManager;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.duochang.phone.MainActivity;
import com.cynonex.duochang.phone.activity.HomeActivity;
import com.cynonex.duochang.phone.activity.InitActivity;
import com.cynonex.duochang.phone.activity.PhotomvActivityTest;
import com.cynonex.duochang.phone.kmbox.KmBoxManager;
import com.cynonex.duochang.phone.kmbox.PreferenceStore;
import com.cynonex.duochang.phone.version2.jpush.JPushService;
import com.cynonex.duochang.phone.version2.jpush.PushActivity;
import com.cynonex.duochang.phone.version2.platform.wechat.WeChatManager;
import com.cynonex.duochang.phone.webview.CustomWebView;
import com.cynonex.duochang.phone.webview.MobileObject;
import com.cynonex.duochang.phone.webview.WebPage;
import com.cynonex.duochang.phone.wxapi.WXEntryActivity;
import com.evtalix.downloadmanager.activity.DownloadManagerActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import cn.jpush.android.api.JPushInterface;
import cynonex.data.common.core.settings.SettingsStore;
import standin.box.BoxServer;

/** The React Native part's jobs, each called through ScriptHost as the JavaScript app calls it. */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeJobsTest {
    private MainApplication app;
    private MainActivity activity;
    /**
     * Tests that reopen the script assign the new host here, so teardown closes whichever host is
     * current rather than the one setUp made.
     */
    private ScriptHost js;

    @Before
    public void setUp() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // setup() drives the activity through create, start and resume; the check on
        // MainApplication.topActivity relies on it being resumed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Passing the activity makes the host call onHostResume with it, so modules that request
        // permissions or start screens have a current activity.
        js = new ScriptHost(app, activity);
    }

    @After
    public void leaveTheRoom() throws Throwable {
        // Closing the script first lets the MDNS module drop its listeners while its React context
        // still exists.
        closeScript();
        // Wi-Fi is set off again because theStartOnWifiFindsTheBoxesOnTheLan turns it on.
        PhotomvActivityTest.onWifi(false);
        // The session is shared app state; binding tests leave a room bound in it.
        EvAppState.getInstance().getSession().unbind();
        // Releases the KmBoxManager singleton that the MDNS calls work through.
        KmBoxManager.getInstance(app).release();
    }

    /**
     * A fresh Answer reads settled == false until a module resolves, rejects or invokes it, so
     * tests can tell pending from answered.
     */
    private ScriptHost.Answer answer() {
        return new ScriptHost.Answer();
    }

    /**
     * The launcher opens the home screen (which checks the network), whose web page switches to the new
     * version: the script then runs in the MainActivity that opens.
     */
    private MainActivity switchFromTheHomeScreen() throws Throwable {
        ServerHost.setCloudUrl(CloudStandIn.start().url());
        InitActivity launcher = Robolectric.buildActivity(InitActivity.class).setup().get();
        // The home screen is built from the intent the launcher started, so it opens as it would
        // from a real start.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        // Takes the object registered under CustomWebView.JS_NAME and calls the button handler on
        // it as the page's script would.
        CustomWebView web = ((WebPage) home.get().getFrontPage()).getWebView();
        ((MobileObject) shadowOf(web.getWebView()).getJavascriptInterface(CustomWebView.JS_NAME)).switchNewVersionBtnClick();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        // The home screen is finished before MainActivity is created, as it is when the app leaves
        // it.
        home.pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The setUp host is closed before it is replaced, so only one script context is alive.
        closeScript();
        js = new ScriptHost(app, main);
        return main;
    }

    /** The script ends as it does (it unregisters its listeners), then its context goes. */
    private void closeScript() throws Throwable {
        js.call("MDNSModule", "unRegisterListener");
        js.close();
    }

    /** The activity the launcher opens. */
    private String launched() {
        // A new launcher is built on each call, so the result shows which version choice is stored
        // at that moment.
        InitActivity launcher = Robolectric.buildActivity(InitActivity.class).setup().get();
        return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The value is cast to Boolean, so this reads only Boolean static fields.
     */
    private static boolean getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return (Boolean) field.get(null);
    }

    @Test
    public void mainActivityShowsTheAppThroughTheReactHost() {
        // The React root view is found by its tag "rn_duochang" anywhere under the window's root.
        assertEquals("rn_duochang", activity.findViewById(android.R.id.content).getRootView()
                .findViewWithTag("rn_duochang").getTag());
        assertTrue(app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(VersionModule.class) != null);
        assertEquals(activity, MainApplication.topActivity);
    }

    @Test
    public void versionNameAndBuildNumber() throws Throwable {
        // Both getters answer before call returns, which is why the asserts follow without
        // waiting.
        ScriptHost.Answer version = answer();
        ScriptHost.Answer build = answer();
        js.call("VersionModule", "getVersion", version);
        js.call("VersionModule", "getBuildVersion", build);
        assertEquals("1.5.3", version.value);
        assertEquals("10503", build.value);
    }

    @Test
    public void agreeingToThePrivacyPolicyStoresItAndStartsTheSdks() throws Throwable {
        CloudStandIn.start();
        // Both flags are cleared so the application looks as if consent was never given and no SDK
        // was started, although this test checks only sInitDone afterwards.
        setStatic(MainApplication.class, "sInitDone", false);
        setStatic(MainApplication.class, "sThirdSdkDone", false);
        // An empty JPush registration ID before the call shows that push has not started yet.
        assertEquals("", JPushInterface.getRegistrationID(app));

        js.call("VersionModule", "agreePrivacyPolicy");

        assertTrue(SettingsStore.getInstance().getBoolean(MainApplication.KEY_PRIVACY_POLICY_AGREED, false));
        assertTrue(getStatic(MainApplication.class, "sInitDone"));
        assertFalse(JPushInterface.getRegistrationID(app).isEmpty());
    }

    @Test
    public void atStartTheSdksWaitForTheStoredConsent() throws Throwable {
        CloudStandIn.start();
        // Both flags are cleared before each onCreate, so the flags the test reads come from that
        // run alone.
        setStatic(MainApplication.class, "sInitDone", false);
        setStatic(MainApplication.class, "sThirdSdkDone", false);
        app.onCreate();
        // With no consent stored, onCreate leaves both flags false.
        assertFalse(getStatic(MainApplication.class, "sInitDone"));
        assertFalse(getStatic(MainApplication.class, "sThirdSdkDone"));

        SettingsStore.getInstance().putBoolean(MainApplication.KEY_PRIVACY_POLICY_AGREED, true);
        // The same onCreate sets both flags once the consent key is true.
        app.onCreate();
        assertTrue(getStatic(MainApplication.class, "sInitDone"));
        assertTrue(getStatic(MainApplication.class, "sThirdSdkDone"));
    }

    @Test
    public void permissionRequestsAreSettledByTheAnswer() throws Throwable {
        ShadowActivity shadow = shadowOf(activity);
        ScriptHost.Answer location = answer();
        js.call("PermissionModule", "requestLocationPermission", location);
        // The location request stays pending until the activity gets the permission result with
        // request code 1.
        assertFalse(location.settled);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        // The shadow grants both permissions before the result is delivered, so a later check of
        // the permission state agrees with the result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, shadow.getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(true, location.value);

        ScriptHost.Answer again = answer();
        // Location is already granted, so this request answers true at once; no permission result
        // is delivered for it.
        js.call("PermissionModule", "requestLocationPermission", again);
        assertEquals(true, again.value);

        ScriptHost.Answer camera = answer();
        js.call("PermissionModule", "requestCameraPermission", camera);
        // Camera uses request code 2, and a denied result answers false.
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, camera.value);

        ScriptHost.Answer storage = answer();
        js.call("PermissionModule", "requestStoragePermission", storage);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // An empty grant array, as Android delivers when a request is interrupted, still settles
        // the storage answer, and it settles it as false.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[0]);
        assertEquals(false, storage.value);

        ScriptHost.Answer notifications = answer();
        // With notifications turned off in the NotificationManager shadow, the request answers
        // false; no permission result is delivered for it.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        js.call("PermissionModule", "requestNotificationPermission", notifications);
        assertEquals(false, notifications.value);
    }

    @Test
    public void isABoxOnTheLocalNetwork() throws Throwable {
        BoxStandIn.start();
        ScriptHost.Answer here = answer();
        ScriptHost.Answer nobody = answer();
        js.call("RoomBindModule", "isLocalNetwork", "127.0.0.1", here);
        CloudStandIn.await(() -> here.settled);
        // The same host on port 1 is where the test expects no box, so this answer must be false.
        js.call("RoomBindModule", "isLocalNetwork", "127.0.0.1:1", nobody);
        CloudStandIn.await(() -> nobody.settled);
        assertEquals(true, here.value);
        assertEquals(false, nobody.value);
    }

    @Test
    public void twoLocalNetworkChecksAtOnceAnswerEachCaller() throws Throwable {
        BoxStandIn.start();
        ScriptHost.Answer nobody = answer();
        ScriptHost.Answer here = answer();
        // Both checks start before either one finishes, with the failing one first, so each Answer
        // must get its own result and not the other call's.
        js.call("RoomBindModule", "isLocalNetwork", "127.0.0.1:1", nobody);
        js.call("RoomBindModule", "isLocalNetwork", "127.0.0.1", here);
        CloudStandIn.await(() -> here.settled && nobody.settled);
        assertEquals(true, here.value);
        assertEquals(false, nobody.value);
    }

    /** The box row of the last list the script was sent. */
    private ReadableMap boxRow() {
        ReadableArray list = (ReadableArray) js.lastEvent("RefreshKmBoxListEvent");
        assertEquals(1, list.size());
        return list.getMap(0);
    }

    @Test
    public void theStartOnWifiFindsTheBoxesOnTheLan() throws Throwable {
        BoxStandIn.start();
        PhotomvActivityTest.onWifi(true);
        // The switch runs with Wi-Fi on, so the MainActivity it opens starts in the Wi-Fi state.
        switchFromTheHomeScreen();

        // init with "" starts the search; the list arrives later as an event.
        js.call("MDNSModule", "init", "");
        CloudStandIn.await(() -> js.lastEvent("RefreshKmBoxListEvent") != null);

        // The last search status shows that the search has ended and that no progress bar is
        // showing.
        assertEquals("{\"searching\":false,\"withProgressBar\":false}", js.lastEvent("RefreshSearchStatusEvent").toString());
        assertEquals("{\"name\":\"808包厢\",\"ip\":\"127.0.0.1\",\"bindCode\":\"" + BoxServer.DEFAULT_BIND_CODE
                + "\",\"deviceId\":\"box808\",\"isSelect\":\"0\",\"roombindingcode\":\"" + BoxServer.DEFAULT_BIND_CODE
                + "\"}", boxRow().toString());
    }

    @Test
    public void aBoxFromTheListIsBoundAndUnbound() throws Throwable {
        BoxStandIn.start();
        // Without init, the list is fetched by registering the listener (the method name is
        // spelled this way) and then requesting it.
        js.call("MDNSModule", "registerLisener");
        js.call("MDNSModule", "requestKmBoxList");
        CloudStandIn.await(() -> js.lastEvent("RefreshKmBoxListEvent") != null);

        js.call("MDNSModule", "bindKmBox", boxRow());
        // The bind finishes later; the re-sent list marks the row selected with isSelect "1".
        CloudStandIn.await(() -> "1".equals(boxRow().getString("isSelect")));
        assertEquals(BoxServer.DEFAULT_BIND_CODE, EvAppState.getInstance().getSession().getRoomBindingCode());
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertTrue(js.lastEvent("sendDismissKmboxListModalEvent") != null);

        // boxRow() now returns the row with isSelect "1", and binding an already selected row
        // unbinds it within the call, which is why no wait follows.
        js.call("MDNSModule", "bindKmBox", boxRow());
        assertFalse(EvAppState.getInstance().getSession().isRoomBound());
        assertEquals("0", boxRow().getString("isSelect"));
        // The unbind also clears the bind code of the saved box.
        assertEquals("", PreferenceStore.getSavedBox(app).get("bindCode"));
    }

    @Test
    public void theStartBindsTheRoomLastBoundAgain() throws Throwable {
        BoxStandIn.start();
        // The preferences are written after the switch and before init, so init is the step that
        // reads them.
        switchFromTheHomeScreen();
        // What ConnectManager kept of the room bound before the app was closed.
        app.getSharedPreferences("last_device", Context.MODE_PRIVATE).edit().putString("device_id", "808")
                .putString("binding_code", BoxServer.DEFAULT_BIND_CODE).putString("box_address", "127.0.0.1").commit();

        js.call("MDNSModule", "init", "");
        CloudStandIn.await(() -> EvAppState.getInstance().getSession().isRoomBound() && !RoomBindManager.getInstance().isBinding());
        assertEquals("808包厢", EvAppState.getInstance().getSession().getDeviceName());
    }

    @Test
    public void theLauncherOpensTheVersionLastSwitchedTo() throws Throwable {
        // The switch stores the chosen version, so the launcher now opens MainActivity.
        MainActivity main = switchFromTheHomeScreen();
        assertEquals(MainActivity.class.getName(), launched());

        // Switching back starts HomeActivity, finishes MainActivity and stores the choice again.
        js.call("MDNSModule", "switchOldVersion", "");
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(HomeActivity.class.getName(), launched());
    }

    @Test
    public void openTheDownloadManager() throws Throwable {
        // The device name comes in URL-encoded; the chip and user IDs are passed on unchanged.
        js.call("DownloadManagerModule", "open", "chip-1", "KTV%20Room%201", "user-9");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadManagerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("chip-1", started.getStringExtra("chip_id"));
        // "%20" is decoded, so the extra holds "KTV Room 1".
        assertEquals("KTV Room 1", started.getStringExtra("device_name"));
        assertEquals("user-9", started.getStringExtra("user_id"));
    }

    @Test
    public void aPushMessageIsHandedToTheScript() throws Throwable {
        js.call("PushModule", "handlePushMsg", "{\"page\":\"song\"}");
        // The raw payload becomes the string value of "msg", which is why its quotes appear
        // escaped in the event's JSON.
        assertEquals("{\"msg\":\"{\\\"page\\\":\\\"song\\\"}\"}", js.lastEvent("onReceivePushMsg").toString());
    }

    @Test
    public void anOpenedNotificationReachesTheScript() throws Throwable {
        // The notification's JSON is carried as the intent's data; its n_extras field is the part
        // the script receives.
        Intent open = new Intent(app, PushActivity.class).setData(Uri.parse(
                "{\"msg_id\":\"m1\",\"rom_type\":1,\"n_title\":\"t\",\"n_content\":\"c\",\"n_extras\":\"{page:1}\"}"));
        PushActivity push = Robolectric.buildActivity(PushActivity.class, open).setup().get();

        assertEquals(MainActivity.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
        ScriptHost.Answer stored = answer();
        // PushActivity stores n_extras under "push_content", and the script can read it back
        // through CommonModule.
        js.call("CommonModule", "getAppStorageItem", "push_content", stored);
        assertEquals("{page:1}", stored.value);
        assertEquals("{\"msg\":\"{page:1}\"}", js.lastEvent("onReceivePushMsg").toString());
        // The manifest must resolve the JPush user-service action to JPushService.
        Intent service = new Intent("cn.jiguang.user.service.action").setPackage(app.getPackageName());
        assertEquals(JPushService.class.getName(),
                app.getPackageManager().resolveService(service, 0).serviceInfo.name);
    }

    @Test
    public void weChatLoginPayAndShareGoToTheOpenSdk() throws Throwable {
        js.call("WeChatModule", "init", "");
        assertTrue(WeChatManager.getInstance().getApi() != null);
        ScriptHost.Answer installed = answer();
        js.call("WeChatModule", "isWXAppInstalled", installed);
        // Robolectric has no WeChat app installed, so the check answers false.
        assertEquals(false, installed.value);

        // A null request ID fails at once with errCode -1, and the failure goes out as a login
        // event.
        js.call("WeChatModule", "login", (Object) null);
        assertEquals("{\"result\":false,\"code\":\"\",\"errCode\":-1,\"errStr\":\"reqId不能为空\",\"reqId\":\"\"}",
                js.lastEvent("WechatLoginCodeEvent").toString());

        // Without the WeChat app the OpenSDK refuses each request; the answers come back through WXEntryActivity.
        js.call("WeChatModule", "login", "req-1");
        js.call("WeChatModule", "pay", "wx-app", "partner", "prepay-1", "nonce", "1700000000", "sign");
        js.call("WeChatModule", "shareToSession", "Room 1", "Sing with me", "http://127.0.0.1/s/1");
        js.call("WeChatModule", "shareToTimeline", "Room 1", "Sing with me", "http://127.0.0.1/s/1");
        // Each of the four requests (login, pay and the two shares) logs one "sendReq failed"
        // under the OpenSDK's tag, which gives the count of 4.
        int refused = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            refused += item.msg.startsWith("sendReq failed") ? 1 : 0;
        }
        assertEquals(4, refused);

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "c0de";
        // The login response's state is the request ID, and it comes back as reqId.
        auth.state = "req-1";
        // The response goes to the live script as a login event, and the entry activity then
        // finishes.
        entry.onResp(auth);
        assertEquals("{\"result\":true,\"code\":\"c0de\",\"errCode\":0,\"errStr\":null,\"reqId\":\"req-1\"}",
                js.lastEvent("WechatLoginCodeEvent").toString());
        assertTrue(entry.isFinishing());

        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        // A share response with a non-zero errCode emits the share result and shows the failure
        // toast.
        share.errCode = -2;
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(share);
        assertEquals("{\"errCode\":-2,\"errStr\":null}", js.lastEvent("WeChatShareResultEvent").toString());
        assertEquals("微信分享失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMessageOpenedFromWeChatWaitsForTheScript() throws Throwable {
        // With the script closed, no React context is alive when the message arrives.
        closeScript();
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage();
        req.message.messageExt = "{page:2}";
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onReq(req);

        assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        // Nothing was emitted to the closed host, so the message did not reach a script.
        assertNull(js.lastEvent("onReceivePushMsg"));
        // The message's messageExt was stored, so a script opened later can read it under
        // "push_content".
        js = new ScriptHost(app, activity);
        ScriptHost.Answer stored = answer();
        js.call("CommonModule", "getAppStorageItem", "push_content", stored);
        assertEquals("{page:2}", stored.value);
    }

    @Test
    public void aliyunLogConfigAndAdd() throws Throwable {
        // The project name "app" given here is also the one addLog names, and it sets the log
        // file's name.
        js.call("AliyunModule", "config", "app", "cn-hangzhou.log.aliyuncs.com", "ktv", "id", "secret", "");
        WritableMap log = Arguments.createMap();
        log.putString("event", "bind");
        log.putDouble("rate", 2.5);
        log.putBoolean("ok", true);
        WritableMap device = Arguments.createMap();
        device.putString("id", "box-1");
        log.putMap("device", device);
        js.call("AliyunModule", "addLog", "app", log);

        File file = new File(app.getFilesDir(), "aliyun_logs_app.dat");
        // Every value is written as a string: the double 2.5 becomes "2", the boolean becomes
        // "true" and the nested map becomes escaped JSON.
        assertEquals("{\"event\":\"bind\",\"rate\":\"2\",\"ok\":\"true\",\"device\":\"{\\\"id\\\":\\\"box-1\\\"}\"}",
                Files.readAllLines(file.toPath()).get(0));
    }

    @Test
    public void mapQueriesAnswerEmptyResults() throws Throwable {
        ScriptHost.Answer distance = answer();
        ScriptHost.Answer tips = answer();
        ScriptHost.Answer location = answer();
        // All three queries take empty maps and answer before call returns with empty results:
        // distance 0, no tips and a location with zero coordinates.
        js.call("AMapModule", "getDistance", Arguments.createMap(), Arguments.createMap(), distance);
        js.call("AMapModule", "searchTips", Arguments.createMap(), tips);
        js.call("AMapModule", "getOnceLocationInfo", Arguments.createMap(), location);
        assertEquals(0, distance.value);
        assertEquals("{\"count\":0,\"tips\":[]}", tips.value.toString());
        assertTrue(location.value.toString().startsWith("{\"errorCode\":0,\"errorInfo\":\"\",\"location\":{\"latitude\":0,"));
    }

    @Test
    public void quickMd5InstallNeedsItsNativeLibrary() throws Throwable {
        // install is a synchronous method, so call returns its Boolean result directly, and here
        // that result is false.
        assertFalse((Boolean) js.call("QuickMd5", "install"));
    }
}

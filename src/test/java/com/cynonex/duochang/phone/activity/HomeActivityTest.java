/*
 * Starts HomeActivity the way the launcher does and checks its tab bar, the page stack of each
 * tab, the unread badge, the results and messages the screen receives, and the polling of the
 * bound room. startHome points ServerHost at CloudStandIn, lets InitActivity start, and builds the
 * home screen from the intent it started; every controller is kept in started and closed in
 * @After. cell() and bar() reach tabs by their tab index, and assertFront checks that the front
 * page, its tab index, the bar's checked tab and the page's visibility agree. cell() is public and
 * is used by the queue page test as well.
 */
package com.cynonex.duochang.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.cynonex.Common.Operation.UserInfoOperation.FriendOperOperation;
import com.cynonex.Common.Operation.UserInfoOperation.NewAddFriendCountOperation;
import com.cynonex.Common.Ops;
import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperationTest;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptType;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import standin.box.Room;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.duochang.phone.MyKme.KmeHome.KmeHomePage;
import com.cynonex.duochang.phone.MyKme.Screens;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.Song.Selected.SelectedSongPage;
import com.cynonex.duochang.phone.qrcode.QrcodeScanPage;
import com.cynonex.duochang.phone.utils.MessageCenter;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.cynonex.duochang.phone.utils.notice.PreferenceUtils;
import com.cynonex.duochang.phone.view.bottomview.BottomTabView;
import com.cynonex.duochang.phone.view.bottomview.BottomTabView2;
import com.cynonex.duochang.phone.webview.WebPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen as the launcher opens it: its tabs, the badge, pages stacked in a tab, the
 * scanner's result, the actions sent to it. (Left out of the test build until HomeActivity builds.)
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final List<ActivityController<HomeActivity>> started = new ArrayList<ActivityController<HomeActivity>>();

    /** The launcher starts; the home screen it opens is set up from the launcher's intent. */
    HomeActivity startHome() throws Exception {
        ServerHost.setCloudUrl(CloudStandIn.start().url());
        InitActivity launcher = Robolectric.buildActivity(InitActivity.class).setup().get();
        // The intent the launcher started, with whatever extras it set, is the one HomeActivity is
        // built with.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        started.add(home);
        return home.get();
    }

    @After
    public void closeHome() {
        for (ActivityController<HomeActivity> home : started) {
            home.pause().stop().destroy();
        }
    }

    static BottomTabView2 bar(HomeActivity home) {
        return (BottomTabView2) home.findViewById(R.id.home_tab_bar);
    }

    public static BottomTabView cell(HomeActivity home, int tab) {
        BottomTabView2 bar = bar(home);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Tabs are matched by getTabIndex, not by child position; a bar with no child for that
            // index fails the test with an AssertionError.
            if (((BottomTabView) bar.getChildAt(i)).getTabIndex() == tab) {
                return (BottomTabView) bar.getChildAt(i);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    static void assertFront(HomeActivity home, Class<?> pageClass, int tab) {
        PageItem front = home.getFrontPage();
        // assertSame on the class demands that exact class, not a subclass.
        assertSame(pageClass, front.getClass());
        assertEquals(tab, front.getTabIndex());
        // The bar's checked tab must follow the front page, so a switch that changes only one of
        // them fails here.
        assertEquals(tab, bar(home).getCheckedTab());
        assertEquals(View.VISIBLE, front.getView().getVisibility());
    }

    @Test
    public void tabsShowTheirRootPagesAndKeepTheirStacks() throws Exception {
        HomeActivity home = startHome();
        // The first page shown is the web page on tab 5.
        assertFront(home, WebPage.class, 5);
        PageItem web = home.getFrontPage();

        cell(home, 10).performClick();
        assertFront(home, KmeHomePage.class, 10);
        cell(home, 11).performClick();
        assertFront(home, WebPage.class, 11);
        cell(home, 12).performClick();
        assertFront(home, SelectedSongPage.class, 12);

        // Back on tab 5 the same web page object is in front, and four pages exist, one root for
        // each of the four tabs visited.
        cell(home, 5).performClick();
        assertSame(web, home.getFrontPage());
        assertEquals(4, home.getPageCount());
    }

    @Test
    public void friendRequestsWaitingAtTheCloudShowTheBadge() throws Exception {
        CloudStandIn.start();
        // Two users on the cloud: me, who receives the request, and a friend who sends it.
        String me = Ops.newUser("home-me");
        NewAddFriendCountOperation.NewAddFriendCountParam asker = new NewAddFriendCountOperation.NewAddFriendCountParam();
        asker.customerId = Ops.newUser("home-friend");
        Ops.run(NewAddFriendCountOperation.getInstance(), asker); // the stand-in takes the friend as the one who asks
        FriendOperOperation.FriendOperParam ask = new FriendOperOperation.FriendOperParam();
        // The request is addressed to me.
        ask.friendId = me;
        ask.operType = "0";
        Ops.run(FriendOperOperation.getInstance(), ask);
        // The request exists before the home screen starts, so the screen's first load of the
        // badge has to find it.
        EvAppState.getInstance().getProfile().setUserId(me);
        EvAppState.getInstance().getSession().setLoginState(true, false);

        HomeActivity home = startHome();
        View tip = cell(home, 10).findViewById(R.id.tip_view);
        // The badge is set from the cloud's answer after start, so the test waits for it.
        CloudStandIn.await(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals("1", PreferenceUtils.getNoticeInfo(home).unreadCount);
        // Logged out again so later tests start without a login.
        EvAppState.getInstance().getSession().setLoginState(false, false);
    }

    @Test
    public void pageStartedIntoATabStacksThereAndBackReturns() throws Exception {
        HomeActivity home = startHome();
        PageItem web = home.getFrontPage();

        // The way ThemeUtils.openBindRoom opens the bind page: into the tab in front.
        ThemeUtils.openBindRoom(home);
        // The scan page is pushed onto tab 5, the tab in front, over its web page.
        assertFront(home, QrcodeScanPage.class, 5);

        cell(home, 10).performClick();
        cell(home, 5).performClick();
        // Leaving tab 5 and coming back keeps the pushed page in front.
        assertFront(home, QrcodeScanPage.class, 5);

        home.onBackPressed();
        assertSame(web, home.getFrontPage());
        // Two pages remain: tab 5's web page and tab 10's root page, opened by the tab switch;
        // back removed the scan page.
        assertEquals(2, home.getPageCount());
    }

    @Test
    public void unreadBadgeFollowsTheNoticeStore() throws Exception {
        HomeActivity home = startHome();
        View tip = cell(home, 10).findViewById(R.id.tip_view);
        // With no notice stored the badge is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, tip.getVisibility());

        PreferenceUtils.setNewFriendNotice(home, "3");
        // The badge changes on the call itself, with no looper idle or await.
        assertEquals(View.VISIBLE, tip.getVisibility());
        PreferenceUtils.setNewFriendNotice(home, "0");
        assertEquals(View.INVISIBLE, tip.getVisibility());
    }

    static String lastScript(PageItem webPage) {
        // The script most recently evaluated in the web page's inner web view.
        return shadowOf(((WebPage) webPage).getWebView().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void scannerBindResultClosesTheBindPageAndTellsThePage() throws Exception {
        HomeActivity home = startHome();
        PageItem web = home.getFrontPage();
        ThemeUtils.openBindRoom(home);
        home.findViewById(R.id.home_bind_scan).performClick();
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        // The scan button starts the capture activity for a result.
        assertEquals("com.cynonex.duochang.phone.qrcode.CaptureQrCodeActivity", scan.getComponent().getClassName());

        Intent result = new Intent().putExtra("QRCODETYPE", 0).putExtra("ROOM_IS_BINDED", true).putExtra("BINDTYPE", 2);
        // A bind result closes the bind page, leaving the web page alone in the stack, and reports
        // success to it through showToast with the bind_room_success string.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, result);
        assertSame(web, home.getFrontPage());
        assertEquals(1, home.getPageCount());
        assertTrue(lastScript(web), lastScript(web).startsWith("showToast(\"success\",\"" + home.getString(R.string.bind_room_success)));

        // A code the app does not handle goes to the page, its address URL-encoded.
        result = new Intent().putExtra("QRCODETYPE", 40).putExtra("url", "http://x/a b");
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("handleQrcode(40,\"http%3A%2F%2Fx%2Fa+b\")", lastScript(web));
    }

    @Test
    public void tappingTheHomeTabAgainUnwindsItAndShowsTheStartPage() throws Exception {
        HomeActivity home = startHome();
        PageItem web = home.getFrontPage();
        // A new web address set after start, which the home page has not loaded yet.
        ServerHost.setWebUrl("http://127.0.0.1:8300/other/");
        ThemeUtils.openBindRoom(home);

        // Tapping tab 5 while it is already in front pops the bind page and has the web page load
        // the address now set in ServerHost.
        cell(home, 5).performClick();
        assertSame(web, home.getFrontPage());
        assertEquals("http://127.0.0.1:8300/other/",
                shadowOf(((WebPage) web).getWebView().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void coinsAReplyGrantsAreToasted() throws Exception {
        startHome();
        String name = Screens.newAccount("coins", "secret1");
        // The cloud adds a grant of 5 coins to its next reply, which is the login's reply, and the
        // home screen shows it as a toast.
        CloudStandIn.start().grantWithNextReply(5);
        Screens.logIn(name, "secret1");
        Screens.toast("获得5金币");
    }

    @Test
    public void exitActionFinishesTheHomeScreen() throws Exception {
        HomeActivity home = startHome();
        Message msg = new Message();
        // A message with what 242 and obj HomeActivity, sent through MessageCenter; the finishing
        // check follows at once, with no looper idle.
        msg.what = 242;
        msg.obj = "HomeActivity";
        MessageCenter.getInstance().sendMessage(msg);
        assertTrue(home.isFinishing());
    }

    @Test
    public void photoPermissionGrantedOpensThePhotoMv() throws Exception {
        HomeActivity home = startHome();
        // The permission result is delivered directly, as if read access had been granted.
        home.onRequestPermissionsResult(HomeActivity.REQUEST_READ_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PhotomvActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookLoginAndShareOpenFacebooksScreen() throws Exception {
        // INTERNET is granted before the home screen starts; each call below is checked only by
        // the class of the activity it starts next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        HomeActivity home = startHome();

        home.loginWithFacebook();
        assertEquals("com.facebook.FacebookActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Map<String, String> message = new HashMap<String, String>();
        message.put("shareUrl", "http://127.0.0.1:8300/work/1");
        home.shareToFacebook(message);
        assertEquals("com.facebook.FacebookActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBoundRoomsStateIsPolledWhileTheHomeScreenIsOpen() throws Exception {
        Room room = BoxStandIn.bound().room;
        // The song is ordered before the home screen starts, so the first poll already sees it.
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, "2001");
        startHome();
        CloudStandIn.await(() -> "歌2001".equals(StbSyncUtil.getCurrentSongName()) && "1".equals(StbSyncUtil.getSelectedNum()));

        // The box changes behind the phone's back; the next poll, a minute on, brings it.
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, "2002");
        room.micVolume = 15;
        // Moves the main looper's clock 61 seconds on, just past the minute between polls, so the
        // scheduled poll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // All three values must come in together: the next song, the mic volume set on the room,
        // and the count of selected songs.
        CloudStandIn.await(() -> "歌2002".equals(StbSyncUtil.getNextSongName()) && "15".equals(StbSyncUtil.getMicVol())
                && "2".equals(StbSyncUtil.getSelectedNum()));
        EvAppState.getInstance().getSession().unbind();
        // Unbinding and stopping the poll keep it from running on into later tests; @After only
        // closes the activities.
        StbSyncUtil.stopPolling();
    }
}

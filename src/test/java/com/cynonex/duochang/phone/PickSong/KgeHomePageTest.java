package com.cynonex.duochang.phone.PickSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.duochang.phone.Home.KgeHomePage;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.PickSong.Hot.SongHotPage;
import com.cynonex.duochang.phone.PickSong.Singer.SingerType.SingerTypePage;
import com.cynonex.duochang.phone.PickSong.Special.SpecialSong.SpecialSongPage;
import com.cynonex.duochang.phone.Stb.MicrophonePage;
import com.cynonex.duochang.phone.activity.HomeActivity;
import com.cynonex.duochang.phone.activity.InitActivity;
import com.cynonex.duochang.phone.qrcode.QrcodeScanPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.box.BoxServer;

/**
 * The pick-song home (KgeHomePage), opened as a page in the home screen's pick-song tab: its hot
 * songs, song lists and banners from the cloud, its entries, ordering from it, and the room's
 * tabs when the room is worked over the LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class KgeHomePageTest {

    private ActivityController<HomeActivity> controller = null;

    private HomeActivity home() throws Exception {
        ServerHost.setCloudUrl(CloudStandIn.start().url());
        EvAppState.getInstance().getSession().clearRoomBinding();
        EvAppState.getInstance().getProfile().clear();
        InitActivity launcher = Robolectric.buildActivity(InitActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(HomeActivity.class, next).setup();
        return controller.get();
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EvAppState.getInstance().getSession().clearRoomBinding();
    }

    private static KgeHomePage open(HomeActivity home) throws Exception {
        KgeHomePage page = (KgeHomePage) home.startPage(KgeHomePage.class, new BasePage.BasePageParams(5));
        PickSongPages.idle();
        return page;
    }

    private static View shown(PageItem page, String text) {
        return PickSongPages.find(page.getView(), TextView.class, t -> text.equals(t.getText().toString()));
    }

    private static View tile(PageItem page, String text, Class<?> type) {
        return (View) PickSongPages.find(page.getView(), TextView.class,
                t -> text.equals(t.getText().toString()) && type.isInstance(t.getParent())).getParent();
    }

    private static int hotRows(PageItem page) {
        PickSongPages.idle();
        int[] count = {0};
        PickSongPages.find(page.getView(), SongRowView.class, r -> ++count[0] < 0);
        return count[0];
    }

    private static void tap(View view) {
        view.performClick();
        PickSongPages.idle();
    }

    @Test
    public void homeListsTheCloudsSongsAndItsEntriesOpenTheirPages() throws Exception {
        HomeActivity home = home();
        KgeHomePage page = open(home);
        PickSongPages.await(() -> hotRows(page) == 6 && shown(page, "毕业季") != null);
        assertNotNull(shown(page, "绑定包厢"));
        assertNull(shown(page, "包厢活动"));     // a banner of type 6 is not shown here
        assertNull(shown(page, "麦克风"));       // offered with a room only

        tap(tile(page, "毕业季", FrameLayout.class));     // a banner
        assertEquals("2", ((SpecialSongPage) home.getFrontPage()).params.listId);
        home.onBackPressed();
        tap(tile(page, "经典永流传", LinearLayout.class));     // a song list
        assertSame(SpecialSongPage.class, home.getFrontPage().getClass());
        home.onBackPressed();
        tap(shown(page, "歌手"));
        assertSame(SingerTypePage.class, home.getFrontPage().getClass());
        home.onBackPressed();
        tap(lastMore(page));                     // the hot songs' more
        assertSame(SongHotPage.class, home.getFrontPage().getClass());
        home.onBackPressed();
        tap(shown(page, "收藏"));                // not logged in: the login page first
        assertSame(UserLoginPage.class, home.getFrontPage().getClass());
        home.onBackPressed();
        assertSame(page, home.getFrontPage());

        tap(orderButton(page));
        assertEquals("请先绑定包厢", ShadowToast.getTextOfLatestToast());
        assertSame(QrcodeScanPage.class, home.getFrontPage().getClass());
    }

    private static TextView lastMore(PageItem page) {
        TextView[] last = {null};
        PickSongPages.find(page.getView(), TextView.class, t -> {
            if ("更多".equals(t.getText().toString())) {
                last[0] = t;
            }
            return false;
        });
        return last[0];
    }

    private static View orderButton(PageItem page) {
        return PickSongPages.find(PickSongPages.find(page.getView(), SongRowView.class, r -> true), ImageButton.class, b -> true);
    }

    @Test
    public void withABoundRoomHotSongsAreOrderedAndTheMicrophoneIsSet() throws Exception {
        HomeActivity home = home();
        BoxServer box = BoxStandIn.bound();
        KgeHomePage page = open(home);
        PickSongPages.await(() -> hotRows(page) == 6);
        assertNull(shown(page, "绑定包厢"));
        assertNotNull(PickSongPages.find(page.getView(), TextView.class,
                t -> t.getText().toString().startsWith("已绑定包厢")));

        tap(orderButton(page));
        PickSongPages.await(() -> !box.room.queueIds().isEmpty());
        assertEquals("1013", box.room.queueIds().get(0));     // the hottest
        PickSongPages.await(() -> "点歌成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        tap(shown(page, "麦克风"));
        MicrophonePage mic = (MicrophonePage) home.getFrontPage();
        tap(shown(mic, "唱将"));
        PickSongPages.await(() -> box.room.micEffect == 2);
    }

    @Test
    public void backTwiceLeavesTheApp() throws Exception {
        HomeActivity home = home();
        open(home);
        home.onBackPressed();
        assertEquals(home.getString(com.cynonex.duochang.phone.R.string.exit_app_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aRoomWorkedOverTheLanShowsItsPickAndRemoteTabs() throws Exception {
        HomeActivity home = home();
        BoxStandIn.bound();
        assertTrue(BoxStandIn.startLan());
        try {
            KgeHomePage page = open(home);
            assertNull(shown(page, "绑定包厢"));
            View remote = shown(page, "遥控");
            assertNotNull(shown(page, "点歌"));
            tap(remote);
            assertNotNull(PickSongPages.find(page.getView(), EditText.class, e -> true));     // the remote's text box
        } finally {
            BoxStandIn.stopLan();
        }
    }
}

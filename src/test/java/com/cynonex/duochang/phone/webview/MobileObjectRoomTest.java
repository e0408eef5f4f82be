package com.cynonex.duochang.phone.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptType;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperationTest;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.EvIntentAction;
import com.cynonex.duochang.phone.MyKme.Screens;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.activity.PhotomvActivity;
import com.cynonex.duochang.phone.qrcode.CaptureQrCodeActivity;
import com.cynonex.duochang.phone.qrcode.QrcodeScanPage;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.evtalix.downloadmanager.activity.DownloadManagerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.box.BoxServer;
import standin.box.Room;

/** The web page's bridge working the room: the queue and the sung list, the remote, binding on the LAN, the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MobileObjectRoomTest {

    private WebFront web;

    @Before
    public void openThePage() throws Exception {
        // Each test opens its own page, so no page state carries over between tests.
        web = WebFront.open();
    }

    @After
    public void closeThePage() throws Exception {
        web.close();
        BoxStandIn.stopLan();
    }

    private static String text(int resId) {
        // Toast texts are compared against the app's own string resources.
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private static Room ordered(String... songIds) throws Exception {
        // Binds a room first; with no IDs the result is a bound, empty room.
        Room room = BoxStandIn.bound().room;
        for (String id : songIds) {
            // Songs are added one by one in the given order, so the queue starts in that order.
            StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, id);
        }
        return room;
    }

    private static String ids(JSONObject list) throws Exception {
        // Joins the "id" of each record in "r" with commas; an empty list gives "".
        JSONArray r = list.getJSONArray("r");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < r.length(); i++) {
            ids.append(i == 0 ? "" : ",").append(r.getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }

    // MARK: the queue and the sung list

    @Test
    public void theOrderListTopsASong() throws Exception {
        Room room = ordered("1001", "1002", "1003");
        assertEquals("1001,1002,1003", ids(web.result("page_orderList", () -> web.mobile.onPageStart("page_orderList"))));
        // Topping 1003 places it second and not first, because 1001 is the song being sung; the
        // page's list and the room's queue must agree.
        assertEquals("1001,1003,1002", ids(web.result("page_orderList", () -> web.mobile.selectedViewTopSong("1003", "8"))));
        assertEquals(Arrays.asList("1001", "1003", "1002"), room.queueIds());
    }

    @Test
    public void theOrderListDeletesASong() throws Exception {
        Room room = ordered("1001", "1002", "1003");
        web.result("page_orderList", () -> web.mobile.onPageStart("page_orderList"));
        // Deleting 1002 leaves the other two songs in their order.
        assertEquals("1001,1003", ids(web.result("page_orderList", () -> web.mobile.selectedViewDelSong("1002", "8", "吻别"))));
        assertEquals(Arrays.asList("1001", "1003"), room.queueIds());
    }

    @Test
    public void theOrderListSkipsTheSongBeingSung() throws Exception {
        Room room = ordered("1001", "1002");
        web.result("page_orderList", () -> web.mobile.onPageStart("page_orderList"));
        // Cutting takes the song being sung out of the queue and into the sung list.
        assertEquals("1002", ids(web.result("page_orderList", () -> web.mobile.selectedViewCutSong(""))));
        assertEquals(Arrays.asList("1001"), room.sungIds());
    }

    @Test
    public void aSungSongIsOrderedAgainAndTopped() throws Exception {
        Room room = ordered("1001", "1002");
        // This is the same command the other tests use to finish the current song; the room
        // updates later, hence the wait.
        web.mobile.controlOperation("10", "2", "control");
        CloudStandIn.await(() -> room.sungIds().size() == 1);
        JSONObject sung = web.result("page_sungList", () -> web.mobile.onPageStart("page_sungList"));
        assertEquals("1001", ids(sung));
        // The sung record is passed back to the page bridge as a JSON string, as the page would
        // send it.
        String record = sung.getJSONArray("r").getJSONObject(0).toString();

        JSONArray toast = web.toast(() -> web.mobile.songSungViewAddSong(record));
        assertEquals(text(R.string.order_song_success), toast.getString(1));
        // Ordering a sung song again appends it after the song being sung.
        assertEquals(Arrays.asList("1002", "1001"), room.queueIds());
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, "1003");
        web.toast(() -> web.mobile.songSungViewTopSong(record));
        // 1001 already sits right after the song being sung, so topping it leaves the order as it
        // is.
        assertEquals(Arrays.asList("1002", "1001", "1003"), room.queueIds());
    }

    @Test
    public void theSungListGivesItsNextPage() throws Exception {
        String[] songs = new String[25];
        for (int i = 0; i < songs.length; i++) {
            songs[i] = String.valueOf(1001 + i);
        }
        Room room = ordered(songs);
        for (int i = 0; i < songs.length; i++) {
            // Each song is finished only after the previous one has reached the sung list, so the
            // commands never overlap.
            web.mobile.controlOperation("10", "2", "control");
            // A copy of the count is made because the lambda needs an effectively final value.
            int sung = i + 1;
            CloudStandIn.await(() -> room.sungIds().size() == sung);
        }
        JSONObject first = web.result("page_sungList", () -> web.mobile.onPageStart("page_sungList"));
        assertEquals(20, first.getJSONArray("r").length());
        // The first page holds 20 of the 25 sung songs, and total gives the full count.
        assertEquals(25, first.getInt("total"));
        JSONObject next = web.result("page_sungList", () -> web.mobile.requestSungNextPageData());
        // The next page starts at position 20 and holds the remaining 5.
        assertEquals(20, next.getInt("startpos"));
        assertEquals(5, next.getJSONArray("r").length());
    }

    @Test
    public void songsOrderedByTheirIdAloneHaveTheBoxsNames() throws Exception {
        ordered();
        for (String id : new String[]{"1007", "1008", "1010"}) {
            // Ordering by ID alone leaves the song names to come from the box.
            web.toast(() -> web.mobile.controlOperation("40", id, "song_order"));
        }
        JSONObject first = web.result("page_orderList", () -> web.mobile.onPageStart("page_orderList")).getJSONArray("r").getJSONObject(0);
        assertEquals("忘情水 刘德华", first.getString("songname") + " " + first.getString("singername"));
        web.mobile.controlOperation("10", "2", "control");   // sung: the box's status is asked again
        // After the first song is finished, the current and next song names come from the box's
        // status for the two remaining orders.
        CloudStandIn.await(() -> "冰雨".equals(StbSyncUtil.getCurrentSongName()) && "红豆".equals(StbSyncUtil.getNextSongName()));
    }

    // MARK: the queue over the LAN

    /** The room bound from the page on the LAN, once the app tells its pages that the LAN link is up. */
    private Room boundOnTheLan() throws Exception {
        Room room = BoxStandIn.start().room;
        // This property is set before binding, as every LAN test here does.
        System.setProperty("robolectric.bindRealServices", "true");
        AtomicBoolean up = new AtomicBoolean();
        // The receiver is registered before the bind starts, so the status broadcast cannot come
        // and go before the test listens for it.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                up.set(true);
            }
        }, new IntentFilter(EvIntentAction.ACTION_UPDATE_STATUS));
        web.mobile.bindRoomBylocal(CODE);
        CloudStandIn.await(up::get);
        return room;
    }

    @Test
    public void overTheLanTheOrderListRestsOnTheBoxsQueue() throws Exception {
        Room room = boundOnTheLan();
        for (String id : new String[]{"1001", "1002", "1004"}) {
            web.toast(() -> web.mobile.controlOperation("40", id, "song_order"));
        }
        assertEquals("1001,1002,1004", ids(web.result("page_orderList", () -> web.mobile.onPageStart("page_orderList"))));
        // Over the LAN, topping also puts 1004 right after the song being sung.
        assertEquals("1001,1004,1002", ids(web.result("page_orderList", () -> web.mobile.selectedViewTopSong("1004", "8"))));
        assertEquals("1001,1004", ids(web.result("page_orderList", () -> web.mobile.selectedViewDelSong("1002", "8", "让我欢喜让我忧"))));
        assertEquals("1004", ids(web.result("page_orderList", () -> web.mobile.selectedViewCutSong(""))));
        // After the cut, only 1004 is left in the box's queue.
        assertEquals(Arrays.asList("1004"), room.queueIds());
    }

    @Test
    public void overTheLanBlessingsAndMagicFacesReachTheBox() throws Exception {
        Room room = boundOnTheLan();
        // The danmu command sends the text as a blessing.
        assertEquals(text(R.string.send_blessing_success), web.toast(() -> web.mobile.controlOperation("0", "生日快乐", "danmu")).getString(1));
        // Emoji 2 arrives at the box as the magic face the room records.
        assertEquals(text(R.string.Send_Magic_Success), web.toast(() -> web.mobile.sendEmoji(2)).getString(1));
        assertEquals(Arrays.asList("生日快乐"), room.blessings);
        assertEquals(Arrays.asList("爱心"), room.magicFaces);
    }

    // MARK: the remote

    @Test
    public void remoteCommandsWorkTheRoom() throws Exception {
        Room room = ordered("1001");
        web.mobile.controlOperation("10", "4", "control");
        web.mobile.controlOperation("20", "1", "control");
        // The two commands are checked only together, by the room's original flag and a mic volume
        // of 11.
        CloudStandIn.await(() -> room.original && room.micVolume == 11);
        assertEquals(text(R.string.order_song_success),
                web.toast(() -> web.mobile.controlOperation("40", "1005", "song_order")).getString(1));
        assertEquals(Arrays.asList("1001", "1005"), room.queueIds());
        JSONArray toast = web.toast(() -> web.mobile.controlOperation("0", "生日快乐", "danmu"));
        assertEquals(text(R.string.send_blessing_success), toast.getString(1));
        assertEquals(Arrays.asList("生日快乐"), room.blessings);
    }

    // MARK: binding on the LAN, connecting the box

    private static final String CODE = BoxServer.DEFAULT_BIND_CODE;

    @Test
    public void aBindByTheBoxsCodeOnTheLanStartsTheLanLink() throws Exception {
        BoxStandIn.start();
        System.setProperty("robolectric.bindRealServices", "true");
        // The page is told that the bind succeeded within the call, while the LAN link comes up
        // later.
        JSONArray bound = web.call("onBindResult", () -> web.mobile.bindRoomBylocal(CODE));
        assertTrue(bound.getBoolean(0));
        assertTrue(web.mobile.isBoxBinded());
        CloudStandIn.await(() -> web.mobile.isOfflineStb());
    }

    @Test
    public void aBindNeedingAuthWaitsForThePagesAuth() throws Exception {
        BoxStandIn.start();
        System.setProperty("robolectric.bindRealServices", "true");
        // The page is asked to authorise, with roomid set to the code, and no bind happens until
        // it answers.
        JSONObject ask = web.result("bindAuth", () -> web.mobile.bindRoomBylocalNeedAuth(CODE));
        assertEquals(CODE, ask.getString("roomid"));
        assertFalse(web.mobile.isBoxBinded());
        // The page's bindAuth finishes the bind and reports it through onBindResult.
        assertTrue(web.call("onBindResult", () -> web.mobile.bindAuth(CODE)).getBoolean(0));
        CloudStandIn.await(() -> web.mobile.isOfflineStb());
    }

    @Test
    public void unbindingLeavesTheRoomAndItsLanLink() throws Exception {
        BoxStandIn.start();
        System.setProperty("robolectric.bindRealServices", "true");
        web.mobile.bindRoomBylocal(CODE);
        CloudStandIn.await(() -> web.mobile.isOfflineStb());
        // A stored bind_type lets the test show that unbinding removes it.
        RuntimeEnvironment.getApplication().getSharedPreferences("bind", Context.MODE_PRIVATE).edit().putInt("bind_type", 1).commit();

        web.mobile.unBindRoomBylocal();
        // Unbinding ends both the binding and the LAN link.
        CloudStandIn.await(() -> !web.mobile.isBoxBinded() && !web.mobile.isOfflineStb());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("bind", Context.MODE_PRIVATE).contains("bind_type"));
    }

    @Test
    public void theBoxIsConnectedOnTheLanAndDisconnected() throws Exception {
        // The room is bound first, so the dialog connects a box that is already bound.
        Room room = ordered();
        System.setProperty("robolectric.bindRealServices", "true");
        web.mobile.showConnectDeviceDialog();
        CloudStandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog's confirm button is found by its text and clicked.
        WebFront.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text(R.string.confirm)).performClick();
        CloudStandIn.await(() -> web.mobile.isOfflineStb());
        // 1001 is not in the queue yet; it reaches the room only over the LAN link that was just
        // connected.
        web.mobile.selectedViewTopSong("1001", "8");
        CloudStandIn.await(() -> room.queueIds().contains("1001"));   // the order went over the LAN

        web.mobile.disconnectDevice();
        CloudStandIn.await(() -> !web.mobile.isOfflineStb());
        // Disconnecting drops only the LAN link, and the binding stays.
        assertTrue(web.mobile.isBoxBinded());
    }

    // MARK: the big screen

    @Test
    public void aPictureGoesToTheBigScreen() throws Exception {
        Room room = ordered();
        // The network mode is set before the picture is sent.
        NetState.getInstance().setNetworkMode(NetState.NetworkMode.IM_INTERNAL);
        web.mobile.sendPicture(true);
        // The picker is started for a result with typeSelection 2.
        Intent picker = web.startedForResult(ImagePickerActivity.class).intent;
        assertEquals(2, picker.getIntExtra("typeSelection", 0));
        // The picked image is delivered to the home activity as the picker's result, and this
        // starts the upload.
        JSONArray toast = web.toast(() -> shadowOf(web.home).receiveResult(picker, Activity.RESULT_OK, Screens.pickedImage()));
        assertEquals(text(R.string.upload_pic_success_hint), toast.getString(1));
        // The room records where the picture came from, and that path lies under the app's files
        // folder.
        assertTrue(room.pictures.get(0).contains("/files/"));
    }

    @Test
    public void anEmojiGoesToTheBigScreen() throws Exception {
        Room room = ordered();
        JSONArray toast = web.toast(() -> web.mobile.sendEmoji(2));
        assertEquals(text(R.string.Send_Magic_Success), toast.getString(1));
        assertEquals(Arrays.asList("爱心"), room.magicFaces);
    }

    // MARK: the screens the page opens

    @Test
    public void theScannerOpensForItsResult() throws Exception {
        web.mobile.scanBtnClick();
        // The scanner opens with ThemeUtils.REQUEST_SCAN as its request code.
        assertEquals(ThemeUtils.REQUEST_SCAN, web.startedForResult(CaptureQrCodeActivity.class).requestCode);
    }

    @Test
    public void theBindViewOpensInTheTab() throws Exception {
        web.mobile.showBindView();
        // The switch to the bind view finishes later, so the test waits until the front page is a
        // QrcodeScanPage.
        CloudStandIn.await(() -> web.home.getFrontPage() instanceof QrcodeScanPage);
        assertEquals(5, web.home.getFrontPage().getTabIndex());
    }

    @Test
    public void theDownloadManagerOpensForTheDeviceAndUser() throws Exception {
        // The chip and user IDs are passed on unchanged as the download manager's extras.
        web.mobile.showDownloadManager("chip-7", "10086");
        Intent next = web.started(DownloadManagerActivity.class);
        assertEquals("chip-7", next.getStringExtra("chip_id"));
        assertEquals("10086", next.getStringExtra("user_id"));
    }

    @Test
    public void thePhotoPickerOpensForThePagesSong() throws Exception {
        // The storage permission is granted first; the photo screen then opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The song is given as a JSON string, and its names become PhotomvActivity's extras.
        web.mobile.getLoacalPhoto("{\"songid\":\"1018\",\"songName\":\"海阔天空\",\"singerName\":\"Beyond\"}");
        Intent mv = web.started(PhotomvActivity.class);
        assertEquals("海阔天空", mv.getStringExtra("songname"));
        assertEquals("Beyond", mv.getStringExtra("singername"));
    }

    @Test
    public void aWorkIsSharedAndFacebookSignInOpens() throws Exception {
        // INTERNET is granted before the share, which opens FacebookActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        web.mobile.userWorkShare("http://127.0.0.1:8300/work/1", "https://127.0.0.1/a.jpg", "海阔天空", "Beyond", "92");
        assertEquals("com.facebook.FacebookActivity", shadowOf(web.home).getNextStartedActivity().getComponent().getClassName());
        // A Facebook third-party login opens the same Facebook activity.
        web.mobile.thirdLogin("facebook");
        assertEquals("com.facebook.FacebookActivity", shadowOf(web.home).getNextStartedActivity().getComponent().getClassName());
    }
}

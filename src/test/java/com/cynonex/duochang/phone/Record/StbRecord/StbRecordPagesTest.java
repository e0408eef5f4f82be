/*
 * Puts one recording on the box and opens the recordings list in the home tab, then checks the
 * list, the 我的 filter, and publishing from the edit page. openWithARecording binds the box, can
 * log in, adds song 1004 and runs the record start and stop interactions before opening the list,
 * so each test starts with one row titled 歌1004. It also sets the home and box fields that later
 * helpers and assertions read, so it must run first in every test. Message counts from the box and
 * the cloud are read before and after each action to see whether a request went out.
 */
package com.cynonex.duochang.phone.Record.StbRecord;

import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam.InteractionType;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptType;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperationTest;
import com.cynonex.Common.Ops;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.duochang.phone.MyKme.Member.UserLoginPage;
import com.cynonex.duochang.phone.PickSong.PickSongPages;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import standin.box.BoxServer;

/**
 * The box's recordings (no route leads to them: the list opens as a page in the home screen's
 * tab): listed all and mine, one edited and published with a cover picked from the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class StbRecordPagesTest {

    /**
     * Set by openWithARecording and read by edit and the assertions, so both are null until it
     * runs.
     */
    private HomeActivity home;
    private BoxServer box;

    @After
    public void close() {
        PickSongPages.close();
        // close() does not clear the profile, so a login made by these tests is undone here.
        EvAppState.getInstance().getProfile().clear();
    }

    /** The home screen with the room bound, a song sung and recorded on the box, and the list open. */
    private StbRecordListPage openWithARecording(boolean loggedIn) throws Exception {
        home = PickSongPages.host();
        box = BoxStandIn.bound();
        if (loggedIn) {
            logIn(newAccount("rec", "secret1"), "secret1");
        }
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, "1004");
        Ops.run(InteractionOperation.getInstance(), new InteractionOperationParam(InteractionType.RecordMV_Start_All));
        // The list is opened only after the stop, so it loads with the finished recording whose
        // title the wait below looks for.
        Ops.run(InteractionOperation.getInstance(), new InteractionOperationParam(InteractionType.RecordMV_Stop));
        StbRecordListPage page = PickSongPages.open(home, StbRecordListPage.class, null);
        PickSongPages.await(() -> shown(page.getView(), "歌1004") != null);
        return page;
    }

    private static TextView shown(View root, String text) {
        // Exact match on shown TextViews, found breadth first; null until the text is on screen,
        // so it also serves as a wait condition.
        return PickSongPages.find(root, TextView.class, t -> text.equals(t.getText().toString()));
    }

    private static void tap(View view) {
        view.performClick();
        PickSongPages.idle();
    }

    /** The row's save button opens the edit page. */
    private StbRecordEditPage edit(StbRecordListPage page) throws Exception {
        // Relies on the row's save button being the first visible ImageButton found breadth first
        // in the list's view.
        tap(PickSongPages.find(page.getView(), ImageButton.class, b -> b.getVisibility() == View.VISIBLE));
        assertTrue(home.getFrontPage() instanceof StbRecordEditPage);
        return (StbRecordEditPage) home.getFrontPage();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // drawn for a look at it
    public void allTheBoxsRecordingsAreListed() throws Exception {
        StbRecordListPage page = openWithARecording(false);
        assertEquals(1, PickSongPages.rows(page, 0));
        PickSongPages.save(home.getWindow().getDecorView(), "records.png");
        // With no login, the row's credit line ends with 来自手机用户.
        assertNotNull(PickSongPages.find(page.getView(), TextView.class, t -> t.getText().toString().endsWith("来自手机用户")));
    }

    @Test
    public void mineAsksForLoginThenListsTheUsersRecordings() throws Exception {
        StbRecordListPage page = openWithARecording(false);
        // The tap goes to the 我的 label's parent, the view that takes the click.
        tap((View) shown(page.getView(), "我的").getParent());
        assertTrue(home.getFrontPage() instanceof UserLoginPage);
        home.getFrontPage().close();
        PickSongPages.idle();
        assertSame(page, home.getFrontPage());
        // Taken after the login page is closed, as the baseline for the logged-in tap.
        int asked = box.received("E426");

        logIn(newAccount("rec", "secret1"), "secret1");
        tap((View) shown(page.getView(), "我的").getParent());
        // Waits for exactly one more E426 at the box and one row; the box's log must then hold a
        // line starting with "<- " that names E426 with type=1.
        PickSongPages.await(() -> box.received("E426") == asked + 1 && PickSongPages.rows(page, 0) == 1);
        assertTrue(box.log().stream().anyMatch(l -> l.startsWith("<- ") && l.contains("E426") && l.contains("type=1")));
        assertNotNull(shown(page.getView(), "歌1004"));
    }

    /** The cover sheet's album choice, and the picker's answer: a picture cropped into the file the page named. */
    private void pickCover(StbRecordEditPage edit) throws Exception {
        tap(edit.findViewById(R.id.cover));
        // The cover sheet is a PopupWindow, read back as the latest one the application's shadow
        // saw.
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(shown(sheet.getContentView(), "从手机照片选择"));
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 120, 200));
        // The picker never runs: a 640 by 640 JPEG is written straight to the path the page put in
        // the ClipSaveFile extra, then RESULT_OK is returned as the picker would.
        try (FileOutputStream out = new FileOutputStream(picker.intent.getStringExtra("ClipSaveFile"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        PickSongPages.idle();
    }

    @Test
    public void aRecordingIsPublishedWithACoverFromThePhone() throws Exception {
        StbRecordListPage page = openWithARecording(true);
        StbRecordEditPage edit = edit(page);
        pickCover(edit);
        ((EditText) edit.findViewById(R.id.desc)).setText("好听");
        // Baseline for publishing; exactly one more D378 is expected once the page returns to the
        // list.
        int published = CloudStandIn.received("D378");
        tap(edit.getTopView().getRightButton());
        PickSongPages.await(() -> home.getFrontPage() == page);
        assertEquals(published + 1, CloudStandIn.received("D378"));

        EvNetPacket mine = new EvNetPacket();     // the user's recordings on the cloud, as "my recordings" asks (uncached)
        mine.msgId = "D508";
        mine.sendBodyAttrs.put("customerid", EvAppState.getInstance().getProfile().getUserId());
        mine.sendBodyAttrs.put("startpos", "1");
        mine.sendBodyAttrs.put("requestnum", "10");
        // Sent through BoxStandIn.send; the reply must list the one recording, song 1004, with a
        // cover URL ending in .jpg like the picture written for the picker.
        EvNetPacket reply = BoxStandIn.send(mine);
        assertEquals(1, reply.recvRecords.size());
        assertEquals("1004", reply.recvRecords.get(0).getString("songid"));
        assertTrue(reply.recvRecords.get(0).getString("coverurl").endsWith(".jpg"));
    }

    @Test
    public void aRecordingTheBoxNoLongerHasIsNotPublished() throws Exception {
        StbRecordListPage page = openWithARecording(true);
        StbRecordEditPage edit = edit(page);
        // Resetting the room after the edit page opens removes the recording from the box, so
        // publishing must end with the toast, stay on the edit page and send no D378.
        box.room.reset();
        int published = CloudStandIn.received("D378");
        tap(edit.getTopView().getRightButton());
        PickSongPages.await(() -> "录音不存在".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertSame(edit, home.getFrontPage());
        assertEquals(published, CloudStandIn.received("D378"));
    }
}

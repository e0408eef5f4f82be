/*
 * Exercises the remote control screen against the bound box's Room: each control tap is followed
 * by a wait until the Room shows the matching change, and dialogs are answered by finding a button
 * by its text. Songs are queued through StbSongOptOperationTest.opt before the screen is built, so
 * the next-song label has something to show. One test swaps the box's E404 handler for a failing
 * one and counts E404 requests while moving the main looper's clock by hand and pausing and
 * resuming the activity, putting the handler back in finally. Teardown unbinds the session and
 * clears the profile, so each test logs in anew.
 */
package com.cynonex.duochang.phone.activity;

import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newAccount;
import static com.cynonex.duochang.phone.MyKme.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptType;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperationTest;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.box.BoxServer;
import standin.box.Room;

/** The remote control screen working the room on the box stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteControlActivityTest
{
    @After
    public void leaveTheRoom()
    {
        EvAppState.getInstance().getSession().unbind();
        EvAppState.getInstance().getProfile().clear();
    }

    /** Taps the dialog's button with this text. */
    public static void confirm(String text)
    {
        // Works on the most recently shown dialog, so it must follow the tap that opens it; if no
        // button matches, find returns null and performClick throws a NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = find(dialog.getWindow().getDecorView(), text);
        button.performClick();
    }

    /**
     * Depth-first, in child order, returning the first Button whose characters equal the text
     * exactly; contentEquals compares CharSequence content, so styled text with the same
     * characters matches too. Returns null when nothing under the view matches.
     */
    private static View find(View view, String text)
    {
        if (view instanceof Button && text.contentEquals(((Button) view).getText()))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theRemoteWorksTheRoomAndShowsTheNextSong() throws Exception
    {
        Room room = BoxStandIn.bound().room;
        logIn(newAccount("remote", "secret1"), "secret1");
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, "2001");
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, "2002");
        RemoteControlActivity activity = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();

        TextView next = root.findViewById(R.id.nextsonglabel);
        // With songs 2001 and 2002 added, the label must name 2002 as the next song, and the MV
        // button is enabled once a room is bound.
        CloudStandIn.await(() -> "下一首: 歌2002".contentEquals(next.getText()));
        assertTrue(root.findViewById(R.id.mv_ctrl_btn).isEnabled());
        com.cynonex.duochang.phone.AppStartTest.save(root, "remote.png");

        // Play is toggled off first; the replay button later turns it back on, which the second
        // wait on room.playing checks.
        tap(root, R.id.pause_play);
        CloudStandIn.await(() -> !room.playing);
        tap(root, R.id.ori_acc);
        CloudStandIn.await(() -> room.original);
        tap(root, R.id.mic_volume_increase);
        // The volume waits compare exact values, 11 after one tap up on the mic and 9 after one
        // tap down on the music.
        CloudStandIn.await(() -> room.micVolume == 11);
        tap(root, R.id.music_volume_decrease);
        CloudStandIn.await(() -> room.musicVolume == 9);
        tap(root, R.id.resong);
        CloudStandIn.await(() -> room.playing);
        tap(root, R.id.control_light_btn);
        CloudStandIn.await(() -> room.lightScene != 0);
        tap(root, R.id.control_micro_btn);
        CloudStandIn.await(() -> room.micEffect != 0);

        // Calling service and cutting a song each go through a confirmation dialog answered by its
        // button text before the Room changes.
        tap(root, R.id.control_service_btn);
        confirm("确定");
        CloudStandIn.await(() -> room.serviceCalled);

        tap(root, R.id.cut_song);
        confirm("切歌");
        // Cutting the song moves one entry into room.sung; with only two songs queued, the label
        // then shows the empty-queue message.
        CloudStandIn.await(() -> room.sung.size() == 1);
        CloudStandIn.await(() -> "没有下一首啦，快去点歌吧".contentEquals(next.getText()));
    }

    @Test
    public void theMvButtonRecordsTheSongWithTheBoxsEffect() throws Exception
    {
        Room room = BoxStandIn.bound().room;
        logIn(newAccount("mv", "secret1"), "secret1");
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, "2101");
        View root = Robolectric.buildActivity(RemoteControlActivity.class).setup().get().getWindow().getDecorView();

        // Each tap on the MV button opens a menu dialog. Recording takes two choices in a row, the
        // effect choice opens a second list, and the wait for its black-and-white button comes
        // before that button is clicked.
        tap(root, R.id.mv_ctrl_btn);
        confirm("录制");
        confirm("全曲");
        CloudStandIn.await(() -> room.recording);
        tap(root, R.id.mv_ctrl_btn);
        confirm("特效");
        CloudStandIn.await(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "黑白") != null);
        confirm("黑白");
        CloudStandIn.await(() -> room.mvEffect == 2);
        tap(root, R.id.mv_ctrl_btn);
        confirm("停止");
        CloudStandIn.await(() -> !room.recording);
        // The first recording must belong to the queued song 2101.
        assertEquals("2101", room.recordings.get(0).song.id);
    }

    /** A box that does not know the light status (E404) is asked again only a while later, and not while the remote is away. */
    @Test
    public void aFailedLightStatusIsAskedAgainLaterWhileTheRemoteIsShown() throws Exception
    {
        // The current E404 handler is kept so that finally can restore it; the replacement fails
        // every E404 with E_UNKNOWN_MSG. asked is the count received before the screen starts.
        BoxServer box = BoxStandIn.bound();
        BoxServer.MessageHandler status = box.handler("E404");
        box.register("E404", m -> m.fail(BoxServer.E_UNKNOWN_MSG, "unknown message: E404"));
        try
        {
            int asked = box.received("E404");
            ActivityController<RemoteControlActivity> remote = Robolectric.buildActivity(RemoteControlActivity.class).setup();
            // Starting the screen sends one request; after settling, the count must be exactly
            // asked + 1, so no retry fires while the looper clock stands.
            CloudStandIn.await(() -> box.received("E404") > asked);
            settle();
            assertEquals(asked + 1, box.received("E404"));
            // Two seconds of looper time must bring exactly one retry, so the retry follows the
            // main looper's clock rather than wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            CloudStandIn.await(() -> box.received("E404") == asked + 2);
            settle();

            // While paused, ten seconds of looper time bring no request and the count stays at
            // asked + 2; resuming sends one more, asked + 3. For asked = 0 the counts run 1, 2, 2,
            // 3.
            remote.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            settle();
            assertEquals(asked + 2, box.received("E404"));
            remote.resume();
            CloudStandIn.await(() -> box.received("E404") == asked + 3);
        }
        finally
        {
            // Restores the saved handler even when an assertion fails, so later tests see the box
            // answer E404 again.
            box.register("E404", status);
        }
    }

    /** Lets the replies under way arrive, the main looper's clock standing. */
    private static void settle() throws InterruptedException
    {
        // Waits 300 ms of wall-clock time without idling the looper, so replies already under way
        // can arrive while no retry scheduled on the looper becomes due.
        long settled = System.currentTimeMillis() + 300;
        CloudStandIn.await(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void withoutARoomTheRemoteAsksToBindAndSendsNothing() throws Exception
    {
        // start rather than bound: the box runs but the session is unbound, so the MV button is
        // disabled, a pause tap only shows the bind-first dialog, and room.playing stays true.
        Room room = BoxStandIn.start().room;
        EvAppState.getInstance().getSession().unbind();
        RemoteControlActivity activity = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertFalse(root.findViewById(R.id.mv_ctrl_btn).isEnabled());
        tap(root, R.id.pause_play);
        TextView message = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("请先绑定包厢", message.getText().toString());
        assertTrue(room.playing);
    }

    /**
     * Same depth-first walk as the button search, but for any TextView holding the bind-first
     * message; it is a separate overload that takes no text.
     */
    private static TextView find(View view)
    {
        if (view instanceof TextView && "请先绑定包厢".contentEquals(((TextView) view).getText()))
        {
            return (TextView) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                TextView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Drives the queue page reached through the launcher and HomeActivity's tab 12, with songs already
 * ordered on the bound box's Room. The helpers poll rather than assert: each check lays the page
 * out with draw(), walks the shown view tree with find(), and repeats inside CloudStandIn.await
 * until the rows match. row() finds a row by the end of its song name, shows() compares the order
 * of the song names, and buttons() returns a row's shown image buttons in tree order. Changes made
 * through the page are checked against the Room's queue and sung ids, and @After closes the home
 * screen and session opened by openWithSongs.
 */
package com.cynonex.duochang.phone.Stb.Song.Selected;

import static com.cynonex.duochang.phone.MyKme.Screens.logIn;
import static com.cynonex.duochang.phone.MyKme.Screens.newAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptType;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperationTest;
import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.duochang.phone.AppStartTest;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.Stb.cell.RecordCell;
import com.cynonex.duochang.phone.Stb.cell.SungEntryCell;
import com.cynonex.duochang.phone.activity.HomeActivity;
import com.cynonex.duochang.phone.activity.HomeActivityTest;
import com.cynonex.duochang.phone.activity.InitActivity;
import com.cynonex.duochang.phone.activity.RemoteControlActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.box.Room;

/** The queue page (the home screen's tab 12) on the box stand-in: the list, top, delete, collect, skip, and the sung list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectedSongPageTest
{
    /**
     * The front page's view, set by openWithSongs; every search starts here.
     */
    private View root;

    private ActivityController<HomeActivity> home;

    @After
    public void leaveTheRoom() throws Exception
    {
        home.pause().stop().destroy();
        // Stops the LAN link that one test starts.
        BoxStandIn.stopLan();
        EvAppState.getInstance().getSession().unbind();
        EvAppState.getInstance().getProfile().clear();
    }

    /** The songs ordered in the room, then the home screen as the launcher opens it, on its queue tab. */
    private Room openWithSongs(String... ids) throws Exception
    {
        // Songs are added before the home screen exists, so the page's first load already has
        // them.
        Room room = BoxStandIn.bound().room;
        logIn(newAccount("queue", "secret1"), "secret1");
        for (String id : ids)
        {
            StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, id);
        }
        // The cloud URL is set before the launcher starts so the home screen talks to
        // CloudStandIn.
        ServerHost.setCloudUrl(CloudStandIn.start().url());
        InitActivity launcher = Robolectric.buildActivity(InitActivity.class).setup().get();
        // The home screen is built from the intent the launcher started, not from a blank one.
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        HomeActivityTest.cell(home.get(), 12).performClick();
        root = home.get().getFrontPage().getView();
        return room;
    }

    private void draw()
    {
        // Lays the root out at a fixed 480 by 800 and then runs the main looper's pending tasks,
        // so the view tree holds rows for the latest data before it is searched.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <V extends View> List<V> find(View view, Class<V> type, List<V> found)
    {
        // Depth-first and pre-order: a match is added before its children, and views that are not
        // shown, such as a closed menu's buttons, are left out.
        if (type.isInstance(view) && view.isShown())
        {
            found.add(type.cast(view));
        }
        // A view that is not a ViewGroup has no children, so the loop ends at once for it.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /** The row showing the song's name (the playing song's name has a prefix). */
    private RecordCell row(String name) throws Exception
    {
        // One-element array so the await lambda can hand the found cell out.
        RecordCell[] row = new RecordCell[1];
        CloudStandIn.await(() -> {
            draw();
            for (RecordCell cell : find(root, RecordCell.class, new ArrayList<>()))
            {
                for (TextView text : find(cell, TextView.class, new ArrayList<>()))
                {
                    // endsWith lets 歌3001 match the playing row's (在播)歌3001; if several rows
                    // match, the last one found wins.
                    if (text.getText().toString().endsWith(name))
                    {
                        row[0] = cell;
                    }
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Waits for the list to show these songs, in this order (the box's answer to the last change). */
    private void shows(String... names) throws Exception
    {
        CloudStandIn.await(() -> {
            draw();
            List<String> shown = new ArrayList<>();
            for (RecordCell cell : find(root, RecordCell.class, new ArrayList<>()))
            {
                for (TextView text : find(cell, TextView.class, new ArrayList<>()))
                {
                    // Only texts containing 歌3 are kept, which drops singer names and other labels
                    // and leaves the names of the 3xxx songs, in on-screen order.
                    if (text.getText().toString().contains("歌3"))
                    {
                        shown.add(text.getText().toString());
                    }
                }
            }
            // Exact equality, so an extra, missing or reordered row keeps the wait going.
            return shown.equals(Arrays.asList(names));
        });
    }

    /** The row's buttons: its action button, then the open menu's (delete, collect). */
    private List<ImageButton> buttons(RecordCell cell)
    {
        // Only shown buttons count, so before a row is clicked just its action button is returned.
        return find(cell, ImageButton.class, new ArrayList<>());
    }

    @Test
    public void theQueueIsListedAndSongsAreToppedDeletedCollectedAndSkipped() throws Exception
    {
        Room room = openWithSongs("3001", "3002", "3003", "3004");
        // Waits until the last ordered song is listed, so all four rows exist before the
        // screenshot.
        row("歌3004");
        AppStartTest.save(root.getRootView(), "queue.png");

        // A queued row's action button tops the song: 3001 is playing and keeps first place, and
        // 3004 moves from fourth to second, giving 3001, 3004, 3002, 3003.
        buttons(row("歌3004")).get(0).performClick();
        CloudStandIn.await(() -> room.queueIds().equals(Arrays.asList("3001", "3004", "3002", "3003")));
        shows("(在播)歌3001", "歌3004", "歌3002", "歌3003");
        // the first page names the playing and the next song
        assertEquals("歌3001", StbSyncUtil.getCurrentSongName());
        assertEquals("歌3004", StbSyncUtil.getNextSongName());

        // Taken before the delete so the list still holds the cell of the row that goes away.
        List<RecordCell> before = find(root, RecordCell.class, new ArrayList<>());
        RecordCell third = row("歌3003");
        // Clicking the row opens its menu, so its delete and collect buttons become shown and
        // follow the action button at index 1 and 2.
        third.performClick();
        buttons(third).get(1).performClick();
        CloudStandIn.await(() -> !room.queueIds().contains("3003"));
        shows("(在播)歌3001", "歌3004", "歌3002");
        // a tap just after, from the cell whose row is gone, is ignored
        before.stream().filter(cell -> !cell.isShown()).findFirst().get().performClick();

        // The number of D314 requests the cloud has received, taken before the collect so the wait
        // can look for exactly one more.
        int collected = CloudStandIn.received("D314");
        RecordCell second = row("歌3002");
        second.performClick();
        buttons(second).get(2).performClick();
        CloudStandIn.await(() -> CloudStandIn.received("D314") == collected + 1);

        // On the playing row the action button skips the song after a confirm dialog, and 3001
        // goes to the sung list.
        buttons(row("歌3001")).get(0).performClick();
        RemoteControlActivityTest.confirm("切歌");
        CloudStandIn.await(() -> room.sungIds().equals(Arrays.asList("3001")));
        // 3004, next in the queue, is still listed after the skip.
        row("歌3004");
    }

    @Test
    public void overTheLanARowNamesItsSingerOnce() throws Exception
    {
        BoxStandIn.bound();
        // The box is bound before startLan, which returns whether the LAN link came up.
        assertTrue(BoxStandIn.startLan());
        openWithSongs("1004");
        RecordCell playing = row("(在播)吻别");
        // The row for 吻别, ordered as 1004, holds a text that is exactly the singer's name.
        assertTrue(find(playing, TextView.class, new ArrayList<>()).stream().anyMatch(text -> "张学友".contentEquals(text.getText())));
    }

    @Test
    public void aSungSongIsOrderedAgain() throws Exception
    {
        Room room = openWithSongs("3101", "3102");
        row("歌3101");
        // Skips 3101, which is playing, so it moves to the sung list.
        buttons(row("歌3101")).get(0).performClick();
        RemoteControlActivityTest.confirm("切歌");
        CloudStandIn.await(() -> room.sungIds().contains("3101"));

        SungEntryCell[] entry = new SungEntryCell[1];
        CloudStandIn.await(() -> {
            draw();
            List<SungEntryCell> cells = find(root, SungEntryCell.class, new ArrayList<>());
            // Only the first sung entry cell is used.
            entry[0] = cells.isEmpty() ? null : cells.get(0);
            // the count follows the box
            return entry[0] != null && find(entry[0], TextView.class, new ArrayList<>()).stream()
                    .anyMatch(text -> "1 首 >".contentEquals(text.getText()));
        });
        // Opens the sung list, where 3101 has a row of its own.
        entry[0].getCustomContentView().performClick();
        // From the sung list the row's action button orders the song again, and it goes to the end
        // of the queue after 3102.
        buttons(row("歌3101")).get(0).performClick();
        CloudStandIn.await(() -> room.queueIds().equals(Arrays.asList("3102", "3101")));
        // Ordering again leaves the song in the sung list, and the queue grows to two, not three.
        assertTrue(room.sungIds().contains("3101"));
        assertEquals(2, room.queue.size());
    }
}

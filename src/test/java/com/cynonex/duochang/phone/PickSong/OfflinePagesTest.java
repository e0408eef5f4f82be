/*
 * Drives the pages that read the box's own library with the LAN link marked up. LanPage hosts the
 * LAN panel. Each test opens a page into the home screen through PickSongPages, waits for its
 * rows, taps a view, then checks the box's queue or the local song history. The before-step passes
 * false as OperationUtils.init's first flag and the after-step passes true again, then closes the
 * home screen, so every test starts in LAN mode and its home screen and room binding are gone
 * afterwards.
 */
package com.cynonex.duochang.phone.PickSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ImageButton;

import com.cynonex.Common.Operation.OperationUtils;
import com.cynonex.Common.db.SongHistoryDao;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.duochang.phone.PickSong.Offline.SearchOfflinePage;
import com.cynonex.duochang.phone.PickSong.Offline.SingerListOfflinePage;
import com.cynonex.duochang.phone.PickSong.Offline.SongListPage;
import com.cynonex.duochang.phone.PickSong.PickSongHome.PickSongLanView;
import com.cynonex.duochang.phone.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.box.BoxServer;

/**
 * The room worked over the LAN (the box's own library): the LAN pick-song panel with its song
 * types, the box's song lists, singers and search, from the offline database.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePagesTest {

    /** A page that shows the LAN panel, as the home page's KTV tab shows it. */
    public static class LanPage extends BasePage {
        /**
         * Built in onCreate and used in onResume, so the page must be created before it is resumed
         * or this is still null.
         */
        PickSongLanView panel;

        @Override
        protected void onCreate(PageEnterParams params) {
            super.onCreate(params);
            panel = new PickSongLanView(this);
            setContentView(panel.getView());
        }

        @Override
        protected void onResume(PageResumeParam param) {
            super.onResume(param);
            // The panel is told of each resume of its page, with false as its one argument.
            panel.onResume(false);
        }
    }

    @Before
    public void theLanLinkIsUp() {
        OperationUtils.init(false, true);     // as the LAN link does when it connects
    }

    @After
    public void theLanLinkIsDown() {
        // Passes true again as the first flag, undoing the before-step so later tests do not run
        // with the LAN setting.
        OperationUtils.init(true, true);
        // Destroys the home screen built by host(), if a test built one, and unbinds the session.
        PickSongPages.close();
    }

    private static Button button(BasePage page, String text) {
        // Uses contentEquals because getText returns a CharSequence; find skips views that are not
        // shown, so this is null until the button is on screen, which lets it serve as a wait
        // condition.
        return PickSongPages.find(page.getView(), Button.class, b -> text.contentEquals(b.getText()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // drawn for a look at it
    public void songTypeOfThePanelListsTheBoxsSongsAndOneIsOrdered() throws Exception {
        HomeActivity host = PickSongPages.host();
        BoxServer box = BoxStandIn.bound();
        LanPage lan = PickSongPages.open(host, LanPage.class, null);
        // The type buttons appear only after the panel has loaded, so the test waits before
        // drawing or tapping.
        PickSongPages.await(() -> button(lan, "粤语") != null);
        // Writes a PNG of the whole window to target/screens; the native graphics mode set on this
        // test is what lets Robolectric draw real pixels.
        PickSongPages.save(host.getWindow().getDecorView(), "lan.png");

        button(lan, "粤语").performClick();
        // The tap starts a SongListPage in the same host, so the front page is read straight after
        // the click.
        SongListPage songs = (SongListPage) host.getFrontPage();
        PickSongPages.await(() -> PickSongPages.rows(songs, 0) == 6);
        assertEquals("每天爱你多一些", ((SongRowView) PickSongPages.table(songs).getCellAt(0, 0)).mainLabel.getText().toString());

        // Order buttons carry their row index as the tag, so tag 1 in the cell at section 0, row 1
        // is the second song's button; that song is id 1018, named 海阔天空.
        PickSongPages.find(PickSongPages.table(songs).getCellAt(0, 1), ImageButton.class,
                b -> Integer.valueOf(1).equals(b.getTag())).performClick();
        // The order reaches the box asynchronously, so the queue is polled before its first id is
        // read.
        PickSongPages.await(() -> !box.room.queueIds().isEmpty());
        assertEquals("1018", box.room.queueIds().get(0));
        assertEquals("海阔天空", SongHistoryDao.getInstance().getAll().get(0).name);     // now an often-sung song
    }

    @Test
    public void allSingersComeByInitialAndASingerOpensTheirSongs() throws Exception {
        HomeActivity host = PickSongPages.host();
        SingerListOfflinePage singers = PickSongPages.open(host, SingerListOfflinePage.class,
                new SingerListOfflinePage.SingerListParam(PickSongPages.TAB, "所有歌星", "5", true));
        // The list starts with no sections; waiting for one means the singers, grouped by initial,
        // have arrived.
        PickSongPages.await(() -> PickSongPages.table(singers).getDataSource().numberOfSections(PickSongPages.table(singers)) > 0);
        assertEquals("B", ((android.widget.TextView) PickSongPages.table(singers).getDataSource()
                .viewForHeader(PickSongPages.table(singers), 0)).getText().toString());     // Beyond first
        assertEquals("Beyond", PickSongPages.text(singers, 0, 0));

        // tapRow scrolls the row into view if its cell is not built yet, then clicks it; the
        // singer's song page becomes the front page and must fill with three rows.
        PickSongPages.tapRow(PickSongPages.table(singers), 0, 0);
        SongListPage songs = (SongListPage) host.getFrontPage();
        PickSongPages.await(() -> PickSongPages.rows(songs, 0) == 3);
    }

    @Test
    public void searchFindsTheBoxsSingersAndSongsAndOneIsOrdered() throws Exception {
        HomeActivity host = PickSongPages.host();
        BoxServer box = BoxStandIn.bound();
        SearchOfflinePage search = PickSongPages.open(host, SearchOfflinePage.class,
                new SearchOfflinePage.SearchOfflineParam(PickSongPages.TAB, "张学友", 0, true));
        // Section 0 holds matching singers and section 1 the songs; waiting on isLoading as well
        // keeps the counts from being read mid-load.
        PickSongPages.await(() -> !search.isLoading() && PickSongPages.rows(search, 1) == 3);
        assertEquals(1, PickSongPages.rows(search, 0));
        assertEquals("张学友", PickSongPages.text(search, 0, 0));
        assertTrue(((SongRowView) PickSongPages.table(search).getCellAt(1, 0)).mainLabel.getText().toString().contains("吻别"));

        // Here the tag is 0 because the song is row 0 of the song section.
        PickSongPages.find(PickSongPages.table(search).getCellAt(1, 0), ImageButton.class,
                b -> Integer.valueOf(0).equals(b.getTag())).performClick();
        PickSongPages.await(() -> !box.room.queueIds().isEmpty());
        assertEquals("吻别", SongHistoryDao.getInstance().getAll().get(0).name);     // now an often-sung song
    }
}

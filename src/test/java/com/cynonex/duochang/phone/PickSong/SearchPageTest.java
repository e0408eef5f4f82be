/*
 * Types into the search page and reads two tables from it. The suggestion table is the first shown
 * EvTableView that is not a RefreshTableView, and the results table is the RefreshTableView. type
 * clicks the EditText, sets its text and runs the main looper. tapSearch clicks the button
 * labelled 搜索, and the tests wait on the page's resultMode before reading results. One test
 * reopens the page to find the earlier query in the history section. The other orders a found song
 * to the bound box and opens a singer's song page.
 */
package com.cynonex.duochang.phone.PickSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cynonex.CommonUI.view.RefreshTableView;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.duochang.phone.PickSong.Search.SearchPage;
import com.cynonex.duochang.phone.PickSong.Singer.SingerSong.SingerSongPage;
import com.cynonex.duochang.phone.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.box.BoxServer;

/** The search page: quick suggestions while typing, results (singers and songs), the history, ordering. */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {

    @After
    public void leaveTheRoom() {
        PickSongPages.close();
    }

    private static EvTableView quickTable(SearchPage page) {
        // RefreshTableView is excluded by type, so the results table is never returned here; the
        // result is null when no other table is shown.
        return PickSongPages.find(page.getView(), EvTableView.class, t -> !(t instanceof RefreshTableView));
    }

    private static RefreshTableView results(SearchPage page) {
        return PickSongPages.find(page.getView(), RefreshTableView.class, t -> true);
    }

    private static int rows(EvTableView table, int section) {
        // Like PickSongPages.rows but on a given table, so both tables of one page can be counted;
        // a missing section counts as 0, which lets waits poll before data arrives.
        return table.getDataSource().numberOfSections(table) > section ? table.getDataSource().numberOfRows(table, section) : 0;
    }

    private static void type(SearchPage page, String text) {
        EditText edit = PickSongPages.find(page.getView(), EditText.class, e -> true);
        // The click comes before setText, as a user's tap would, and the idle runs work posted by
        // the text change before the caller goes on.
        edit.performClick();
        edit.setText(text);
        PickSongPages.idle();
    }

    private static void tapSearch(SearchPage page) {
        PickSongPages.find(page.getView(), Button.class, b -> "搜索".contentEquals(b.getText())).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // drawn for a look at it; the box stand-in is not used here
    public void typingSuggestsThenSearchShowsSingersAndSongsAndIsRemembered() throws Exception {
        HomeActivity host = PickSongPages.host();
        SearchPage page = PickSongPages.open(host, SearchPage.class, new SearchPage.SearchPageArgs(PickSongPages.TAB));
        type(page, "王");
        // One character is enough to bring up suggestions, the first being the singer 王菲.
        PickSongPages.await(() -> rows(quickTable(page), 0) > 0);
        assertEquals("王菲", quickTable(page).getCellAt(0, 0).getCenterMainLabel().getText().toString());

        tapSearch(page);
        // After this search resultMode turns 3, and the results table then has a singer section
        // and a song section.
        PickSongPages.await(() -> page.resultMode == 3);
        RefreshTableView results = results(page);
        assertEquals(1, rows(results, 0));     // 王菲
        assertEquals(3, rows(results, 1));     // her songs
        PickSongPages.save(host.getWindow().getDecorView(), "search.png");

        // Closing and reopening builds a new page; the query 王 must be kept in section 1 of its
        // suggestion table, which is read right after opening, with no wait.
        page.close();
        SearchPage again = PickSongPages.open(host, SearchPage.class, new SearchPage.SearchPageArgs(PickSongPages.TAB));
        assertEquals(1, rows(quickTable(again), 1));     // the history
        assertEquals("王", quickTable(again).getCellAt(1, 0).getCenterMainLabel().getText().toString());
    }

    @Test
    public void songFoundIsOrderedAndSingerOpensTheirSongs() throws Exception {
        HomeActivity host = PickSongPages.host();
        BoxServer box = BoxStandIn.bound();
        PickSongPages.login();
        SearchPage page = PickSongPages.open(host, SearchPage.class, new SearchPage.SearchPageArgs(PickSongPages.TAB));
        type(page, "吻别");
        tapSearch(page);
        // A search for a song title ends at resultMode 2, where section 0 of the results holds
        // songs, so tag 0 is the first song's order button and the box queues id 1004.
        PickSongPages.await(() -> page.resultMode == 2);
        ImageButton order = PickSongPages.find(results(page).getCellAt(0, 0), ImageButton.class,
                b -> Integer.valueOf(0).equals(b.getTag()));
        order.performClick();
        PickSongPages.await(() -> !box.room.queueIds().isEmpty());
        assertEquals("1004", box.room.queueIds().get(0));

        // Searching again on the same page brings back singer-and-song results, and tapping the
        // singer row starts SingerSongPage in the host.
        type(page, "张学友");
        tapSearch(page);
        PickSongPages.await(() -> page.resultMode == 3);
        PickSongPages.tapRow(results(page), 0, 0);
        assertTrue(host.getFrontPage() instanceof SingerSongPage);
    }
}

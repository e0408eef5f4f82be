/*
 * Seeds the local song history with two songs, opens the history page and checks that ordering,
 * topping and deleting rows change both the table and SongHistoryDao. The sung helper writes one
 * entry with a chosen order time. The test relies on the later time listing first. After each tap,
 * the steps wait for the box or the DAO before reading the table, because those updates arrive
 * after the tap returns.
 */
package com.cynonex.duochang.phone.PickSong;

import static org.junit.Assert.assertEquals;

import android.widget.ImageButton;

import com.cynonex.Common.db.SongHistoryDao;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.box.BoxServer;

/** The often-sung songs: ordered again from the history (it comes first), deleted from it. */
@RunWith(RobolectricTestRunner.class)
public class OrderedHistoryPageTest {

    @After
    public void leaveTheRoom() {
        PickSongPages.close();
    }

    /**
     * Only id, name and orderTime vary; a larger orderTime lists nearer the top, so 忘情水 at time 2
     * comes before 朋友 at time 1.
     */
    private static void sung(String id, String name, long time) {
        RequestParams.HistorySong song = new RequestParams.HistorySong();
        song.id = id;
        song.name = name;
        song.singer = "歌手";
        song.type = 1;
        song.orderTime = time;
        SongHistoryDao.getInstance().save(song);
    }

    @Test
    public void songOrderedAgainComesFirstAndADeletedOneGoes() throws Exception {
        HomeActivity host = PickSongPages.host();
        BoxServer box = BoxStandIn.bound();
        PickSongPages.login();
        sung("1001", "朋友", 1);
        sung("1007", "忘情水", 2);
        OrderedHistoryPage page = PickSongPages.open(host, OrderedHistoryPage.class,
                new OrderedHistoryPage.PageParam(PickSongPages.TAB));
        // The history rows are in section 1 of the table.
        PickSongPages.await(() -> PickSongPages.rows(page, 1) == 2);
        assertEquals("忘情水", ((SongRowView) PickSongPages.table(page).getCellAt(1, 0)).mainLabel.getText().toString());

        // Tag 1 is the order button of the second row, the older song 1001.
        PickSongPages.find(PickSongPages.table(page).getCellAt(1, 1), ImageButton.class,
                b -> Integer.valueOf(1).equals(b.getTag())).performClick();
        PickSongPages.await(() -> !box.room.queueIds().isEmpty());
        assertEquals("1001", box.room.queueIds().get(0));
        PickSongPages.await(() -> PickSongPages.table(page).isAllowUserInteraction());     // the box's answer taken
        // Ordering again writes the song back into the history, so 1001 becomes the DAO's first
        // entry and then the page's first row.
        PickSongPages.await(() -> "1001".equals(SongHistoryDao.getInstance().getAll().get(0).id));
        PickSongPages.await(() -> "朋友".contentEquals(((SongRowView) PickSongPages.table(page).getCellAt(1, 0)).mainLabel.getText()));

        PickSongPages.tapRow(PickSongPages.table(page), 1, 1);     // the other one's menu: sing it next
        // The menu's buttons are told apart by the drawable resource they were created from, read
        // through Robolectric's shadow; the top icon brings 1007 back to the head of the history.
        PickSongPages.find(PickSongPages.table(page).getCellAt(1, 1), ImageButton.class,
                b -> R.drawable.cell_hidden_menu_top == Shadows.shadowOf(b.getDrawable()).getCreatedFromResId()).performClick();
        PickSongPages.await(() -> "1007".equals(SongHistoryDao.getInstance().getAll().get(0).id));
        PickSongPages.await(() -> "忘情水".contentEquals(((SongRowView) PickSongPages.table(page).getCellAt(1, 0)).mainLabel.getText()));

        PickSongPages.tapRow(PickSongPages.table(page), 1, 1);
        // The delete icon removes row 1, now 1001, from both the table and the DAO, leaving only
        // 1007.
        PickSongPages.find(PickSongPages.table(page).getCellAt(1, 1), ImageButton.class,
                b -> R.drawable.cell_hidden_menu_delete == Shadows.shadowOf(b.getDrawable()).getCreatedFromResId()).performClick();
        PickSongPages.await(() -> PickSongPages.rows(page, 1) == 1);
        assertEquals(1, SongHistoryDao.getInstance().getAll().size());
        assertEquals("1007", SongHistoryDao.getInstance().getAll().get(0).id);
    }
}

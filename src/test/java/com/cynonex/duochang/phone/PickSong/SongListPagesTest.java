package com.cynonex.duochang.phone.PickSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.PickSong.Hot.SongHotPage;
import com.cynonex.duochang.phone.PickSong.Private.PrivateSongPage;
import com.cynonex.duochang.phone.PickSong.Rank.RankSong.RankSongPage;

import org.robolectric.shadows.ShadowToast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.box.BoxServer;

/** The online song lists: load, order to the box, top, collect. */
@RunWith(RobolectricTestRunner.class)
public class SongListPagesTest {

    @After
    public void leaveTheRoom() {
        EvAppState.getInstance().getSession().unbind();
    }

    private static ImageButton orderButton(SongListPage page, int row) {
        return PickSongPages.find(page.tableView.getCellAt(0, row), ImageButton.class, b -> Integer.valueOf(row).equals(b.getTag()));
    }

    /** The row's menu button with this icon. */
    private static ImageButton menuButton(SongListPage page, int row, int iconRes) {
        PickSongPages.tapRow(page.tableView, 0, row);
        return PickSongPages.find(page.tableView.getCellAt(0, row), ImageButton.class,
                b -> iconRes == org.robolectric.Shadows.shadowOf(b.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void hotSongIsOrderedToTheBox() throws Exception {
        PickSongPages.HostActivity host = PickSongPages.host();
        BoxServer box = BoxStandIn.bound();
        SongHotPage page = PickSongPages.open(host, SongHotPage.class, null);
        PickSongPages.await(() -> page.data.getSongCount() > 0);
        assertEquals("月亮代表我的心", page.data.getSongName(0));   // the hottest first

        orderButton(page, 0).performClick();
        PickSongPages.await(() -> !box.room.queueIds().isEmpty());
        assertEquals("1013", box.room.queueIds().get(0));
        assertTrue(page.data.getSongCount() >= 20);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // drawn for a look at it
    public void songListIsDrawn() throws Exception {
        PickSongPages.HostActivity host = PickSongPages.host();
        RankSongPage page = PickSongPages.open(host, RankSongPage.class, null);
        PickSongPages.await(() -> page.data.getSongCount() > 0);
        PickSongPages.tapRow(page.tableView, 0, 1);     // a row's menu open
        PickSongPages.save(host.getWindow().getDecorView(), "songlist.png");
    }

    @Test
    public void orderWithoutARoomAsksToBind() throws Exception {
        PickSongPages.HostActivity host = PickSongPages.host();
        SongHotPage page = PickSongPages.open(host, SongHotPage.class, null);
        PickSongPages.await(() -> page.data.getSongCount() > 0);
        orderButton(page, 0).performClick();
        assertEquals("请先绑定包厢", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void songIsToppedAndCollectedFromItsMenuAndTakenOutOfTheCollection() throws Exception {
        PickSongPages.HostActivity host = PickSongPages.host();
        BoxServer box = BoxStandIn.bound();
        PickSongPages.login();
        SongHotPage hot = PickSongPages.open(host, SongHotPage.class, null);
        PickSongPages.await(() -> hot.data.getSongCount() > 2);
        orderButton(hot, 0).performClick();
        orderButton(hot, 2).performClick();
        PickSongPages.await(() -> box.room.queueIds().size() == 2);

        menuButton(hot, 2, R.drawable.cell_hidden_menu_top).performClick();
        PickSongPages.await(() -> "顶歌成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        menuButton(hot, 1, R.drawable.cell_hidden_menu_collect).performClick();
        PickSongPages.await(() -> "收藏成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        SongListPage.SongListParams params = new SongListPage.SongListParams(PickSongPages.TAB);
        params.listId = "0";
        PrivateSongPage mine = PickSongPages.open(host, PrivateSongPage.class, params);
        PickSongPages.await(() -> mine.data.getSongCount() == 1);
        assertEquals(hot.data.getSongId(1), mine.data.getSongId(0));
        menuButton(mine, 0, R.drawable.cell_hidden_menu_delete).performClick();
        PickSongPages.await(() -> mine.data.getSongCount() == 0);
        mine.close();
        PrivateSongPage again = PickSongPages.open(host, PrivateSongPage.class, params);
        PickSongPages.await(() -> !again.isLoading());
        assertEquals(0, again.data.getSongCount());
    }

    @Test
    public void rankingNumbersItsSongs() throws Exception {
        PickSongPages.HostActivity host = PickSongPages.host();
        SongListPage.SongListParams params = new SongListPage.SongListParams(PickSongPages.TAB);
        params.listId = "2";     // 粤语
        RankSongPage page = PickSongPages.open(host, RankSongPage.class, params);
        PickSongPages.await(() -> page.data.getSongCount() > 0);
        assertEquals(6, page.data.getSongCount());
        assertEquals("01", ((SongRowView) page.tableView.getCellAt(0, 0)).indexText.getText().toString());
    }
}

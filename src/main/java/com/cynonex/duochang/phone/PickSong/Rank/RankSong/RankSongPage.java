/*
 * A ranking page built on SongListPage: it supplies the week-period ranking state for the kind in
 * listId, the ranking model over that state, one-based row numbers and a fallback title when none
 * is passed.
 */
package com.cynonex.duochang.phone.PickSong.Rank.RankSong;

import com.cynonex.duochang.phone.PickSong.ButtonFactory;
import com.cynonex.duochang.phone.PickSong.CommonSongModel;
import com.cynonex.duochang.phone.PickSong.HotSongData;
import com.cynonex.duochang.phone.PickSong.SongListPage;

/**
 * A ranking: the songs of a kind (listId, a song type; none: all songs) this week, numbered.
 */
public class RankSongPage extends SongListPage {
    static final String PERIOD_WEEK = "week";

    @Override
    protected HotSongData createData(SongListParams params) {
        return new RankSongState(params.listId, PERIOD_WEEK);
    }

    @Override
    protected CommonSongModel createModel(HotSongData data) {
        return new RankSongModel(data);
    }

    @Override
    protected String getIndexText(int row) {
        return ButtonFactory.getIndexText(row + 1);
    }

    @Override
    protected String getPageTitle() {
        String title = super.getPageTitle();
        return null == title ? "排行榜" : title;
    }
}

/*
 * Shows the hot-song list: the shared song list page does the work, this page supplies a
 * HotSongModel over its data and falls back to the title 热门歌曲 when the base page gives none.
 */
package com.cynonex.duochang.phone.PickSong.Hot;

import com.cynonex.duochang.phone.PickSong.CommonSongModel;
import com.cynonex.duochang.phone.PickSong.HotSongData;
import com.cynonex.duochang.phone.PickSong.SongListPage;

/**
 * The latest hot songs.
 */
public class SongHotPage extends SongListPage {
    @Override
    protected CommonSongModel createModel(HotSongData data) {
        return new HotSongModel(data);
    }

    @Override
    protected String getPageTitle() {
        String title = super.getPageTitle();
        return null == title ? "热门歌曲" : title;
    }
}

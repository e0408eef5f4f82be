package com.cynonex.duochang.phone.PickSong.Special.SpecialSong;

import com.cynonex.duochang.phone.PickSong.CommonSongModel;
import com.cynonex.duochang.phone.PickSong.HotSongData;
import com.cynonex.duochang.phone.PickSong.SongListPage;

/**
 * A song list's songs: a topic's (listId), or one of its sub-topics' (listId the topic, id the
 * sub-topic). The title is the list's name as the cloud gives it, else the one it was opened with.
 */
public class SpecialSongPage extends SongListPage {
    @Override
    protected HotSongData createData(SongListParams params) {
        return new SpecialSongData(params.listId, params.id);
    }

    @Override
    protected CommonSongModel createModel(HotSongData data) {
        return new SpecialSongModel(data);
    }

    @Override
    protected void onLoaded(boolean success) {
        super.onLoaded(success);
        refreshTitle();
    }

    @Override
    protected String getPageTitle() {
        String title = null == data ? null : ((SpecialSongData) data).getTitle();
        return null == title ? super.getPageTitle() : title;
    }
}

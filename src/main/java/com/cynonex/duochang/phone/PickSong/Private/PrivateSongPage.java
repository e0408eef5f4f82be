package com.cynonex.duochang.phone.PickSong.Private;

import com.cynonex.duochang.phone.PickSong.CommonSongModel;
import com.cynonex.duochang.phone.PickSong.HotSongData;
import com.cynonex.duochang.phone.PickSong.SongListPage;

/**
 * The user's collection (私藏, listId the collection, "0" the user's own): its songs, ordered like
 * any list's; a row's menu takes the song out of the collection.
 */
public class PrivateSongPage extends SongListPage {
    @Override
    protected HotSongData createData(SongListParams params) {
        params.editable = true;
        HotSongData data = new HotSongData();
        data.collectionTypeId = params.listId;
        return data;
    }

    @Override
    protected CommonSongModel createModel(HotSongData data) {
        return new PrivateSongModel(data);
    }

    @Override
    protected void onOptResult(boolean success, CommonSongModel.SongOptInfo info) {
        if (success && null != info && info.optType == CommonSongModel.SongOptType.Opt_CollectSong_Del
                && selectedRow >= 0 && selectedRow < data.getSongCount()) {
            data.songList.remove(selectedRow);
            tableView.reloadData();
        }
        super.onOptResult(success, info);
    }

    @Override
    protected String getPageTitle() {
        String title = super.getPageTitle();
        return null == title ? "收藏" : title;
    }
}

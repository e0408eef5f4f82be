package com.cynonex.duochang.phone.Stb.Song.Selected;

import com.cynonex.Common.model.SongInfo;
import com.cynonex.duochang.phone.Stb.StbUiHelper;

import java.util.ArrayList;

/**
 * The page of the room's queue on screen: its songs, where the page starts in the queue, the
 * queue's length and the sung count, and whether the list shows all songs or the user's own.
 * SelectedSongModel writes it from the box's answers; the view reads it.
 */
public class SelectedSongData {
    private static final int PAGE_SIZE = 15;

    public final ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
    public boolean empty = false;
    /** The page's first position in the queue (0: the song being sung). */
    public int startPos = 0;
    public String timestamp = "0";
    public int totalNum = 0;
    public String sungNum = null;
    public StbUiHelper.FilterType filterType = StbUiHelper.FilterType.FILTER_ALL;

    public SelectedSongData(StbUiHelper.FilterType filterType) {
        this.filterType = filterType;
    }

    public int getPageSize() {
        return PAGE_SIZE;
    }

    public int getCount() {
        return songs.size();
    }

    public SongInfo getSong(int i) {
        return i < 0 || i >= songs.size() ? null : songs.get(i);
    }

    public String getSongId(int i) {
        SongInfo song = getSong(i);
        return song == null ? null : song.songId;
    }

    /** The id of the order that put the song in the queue. */
    public String getOrderId(int i) {
        SongInfo song = getSong(i);
        return song == null ? null : song.flowId;
    }

    /** How many songs of the queue come after this page. */
    public int getNextPageCount() {
        return Math.max(0, totalNum - startPos - songs.size());
    }

    public boolean isLastPage() {
        return getNextPageCount() == 0;
    }

    public void clear() {
        songs.clear();
        empty = false;
        startPos = 0;
        timestamp = "0";
        totalNum = 0;
    }
}

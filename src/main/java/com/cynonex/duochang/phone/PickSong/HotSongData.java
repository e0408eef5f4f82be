package com.cynonex.duochang.phone.PickSong;

import com.cynonex.Common.model.SongInfo;

import java.util.ArrayList;

/**
 * The songs of a song list page as its model loads them, page after page, and what the list was
 * asked for: a singer's songs (queryKey), a collection (collectionTypeId), a PK match (matchId).
 */
public class HotSongData {
    public final ArrayList<SongInfo> songList = new ArrayList<SongInfo>();
    /** The last page loaded was short: there is no more to load. */
    public boolean isLastPage = false;
    public String pkMatchHeaderUrl = null;
    /** Handed to the list operation and back with its result. */
    public Object requestTag = null;
    public String queryKey = null;
    public String collectionTypeId = null;
    public String matchId = null;
    public boolean talentMode = false;

    public int getSongCount() {
        return songList.size();
    }

    public SongInfo getSong(int index) {
        return index >= 0 && index < songList.size() ? songList.get(index) : null;
    }

    public String getSongId(int index) {
        SongInfo song = getSong(index);
        return song == null ? null : song.songId;
    }

    public String getSongName(int index) {
        SongInfo song = getSong(index);
        return song == null ? null : song.songName;
    }

    public String getArtist(int index) {
        SongInfo song = getSong(index);
        return song == null ? null : song.singerName;
    }

    public String getKp(int index) {
        SongInfo song = getSong(index);
        return song == null ? null : song.kp;
    }

    /** The song's picture: the PK match's header picture when the list is a match's. */
    public String getPic(int index) {
        return isPkMode() ? pkMatchHeaderUrl : null;
    }

    /** What a report of an order carries beside the song: its kp and whether it was forced to normal. */
    public String getExtraData(int index, boolean forced) {
        return "kp=" + (forced ? "0" : getKp(index));
    }

    public String getQueryKey() {
        return queryKey;
    }

    public String getCollectionTypeId() {
        return collectionTypeId;
    }

    public String getMatchId() {
        return matchId;
    }

    public boolean isPkMode() {
        return matchId != null;
    }

    public boolean isTalentMode() {
        return talentMode;
    }
}

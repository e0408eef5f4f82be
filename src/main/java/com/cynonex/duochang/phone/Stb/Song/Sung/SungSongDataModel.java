package com.cynonex.duochang.phone.Stb.Song.Sung;

import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.StringUtils;

import java.util.ArrayList;

/**
 * The songs already sung in the room, as far as they are loaded: SungSongModel adds the box's
 * pages, SungSongView shows them.
 */
public class SungSongDataModel {
    public final ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
    public String timestamp = "0";
    /** Where the oldest loaded page starts in the box's list. */
    public int startPos = 0;

    public void clearSongs() {
        songs.clear();
    }

    public SongInfo getSong(int i) {
        return i < 0 || i >= songs.size() ? null : songs.get(i);
    }

    /** The song's kp as an order sends it: "0" (a normal song) when it has none. */
    public String getKp(String kp) {
        return StringUtils.isEmpty(kp) ? "0" : kp;
    }
}

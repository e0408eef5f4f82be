package com.cynonex.duochang.phone.fullsong;

/**
 * A song file on the phone: its name, artist, album, length (ms), its path and its lyrics' path
 * (null when there are none).
 */
public class LocalSongInfo {
    public String name = null;
    public String artist = null;
    public String album = null;
    public long duration = 0;
    public String audioPath = null;
    public String lyricPath = null;
}

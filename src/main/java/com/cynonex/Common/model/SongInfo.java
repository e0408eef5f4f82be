package com.cynonex.Common.model;

/**
 * One song as the song lists, the box's queue and the offline database give it.
 */
public class SongInfo {
    public String songId = null;
    public String songName = null;
    public String singerName = null;
    public String singerId = null;
    public String alias = null;
    public String kp = null;
    public boolean isExist = true;
    public String description = null;
    public String pkUrl = null;
    public String pkText = null;
    public boolean pkEnabled = false;
    public String active = null;
    public String songUserId = null;
    public int itemIndex = -1;
    public boolean isNormalKind = true;
    public int sch = -2;
    public String flowId = null;
    public int sr = -1;
    public String shareCode = null;
    public String scores = null;
    public String type = null;
    public String videoId = null;
    public String fileType = null;
    public String vShareCode = null;
    public boolean skipFailReport = false;

    @Override
    public String toString() {
        return "SongInfo{" + songId + "," + songName + "," + singerName + "," + kp + "}";
    }
}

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
    /** The kind of song as the box's LAN list numbers it (2, 3: scored). */
    public int songType = 0;

    // A song sent from the phone to the box (kp 13, 14: not normal) tells how its transfer goes in
    // sch: waiting (-1), the percent done (0 to 99), done (100), or why it failed (below -1).

    public boolean isTransferDone() {
        return !isNormalKind && sch >= 100;
    }

    public boolean isTransferring() {
        return !isNormalKind && sch >= 0 && sch < 100;
    }

    public boolean isWaitingTransfer() {
        return !isNormalKind && sch == -1;
    }

    public boolean isTransferFailed() {
        return !isNormalKind && sch < -1;
    }

    @Override
    public String toString() {
        return "SongInfo{" + songId + "," + songName + "," + singerName + "," + kp + "}";
    }
}

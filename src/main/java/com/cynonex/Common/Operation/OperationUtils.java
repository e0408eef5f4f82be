package com.cynonex.Common.Operation;

import com.cynonex.Common.Operation.SearchOperation.SongSearchOperation;
import com.cynonex.Common.Operation.SearchOperation.SongSearchOperationByNet;
import com.cynonex.Common.Operation.SearchOperation.SongSearchOperationFromDB;
import com.cynonex.Common.Operation.SingerOperation.SingerOfflineDB.SingerOfflineOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOnlineDB.SingerOnlineOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.offline.CommonSongOfflineOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.online.CommonSongOnlineOperation;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOffLine.SongTypeOfflineOperation;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOnLine.SongTypeOnlineOperation;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperation;

/**
 * Helpers for the operations' parameter matching, and the choice of the song library the song
 * operations read: the cloud's (online) or the box's own database (offline, the room worked over
 * the LAN link).
 */
public class OperationUtils {

    private static volatile boolean sOnline = true;
    private static volatile boolean sCacheEnabled = true;

    /** Sets whether the operations go online and whether they may answer from their caches. */
    public static void init(boolean online, boolean cacheEnabled) {
        sOnline = online;
        sCacheEnabled = cacheEnabled;
        CommonSongOperation.setInstance(online ? new CommonSongOnlineOperation() : new CommonSongOfflineOperation());
        SongSearchOperation.setInstance(online ? new SongSearchOperationByNet() : new SongSearchOperationFromDB());
        SingerOperation.setInstance(online ? new SingerOnlineOperation() : new SingerOfflineOperation());
        SongTypeOperation.setInstance(online ? new SongTypeOnlineOperation() : new SongTypeOfflineOperation());
    }

    /** Null-safe equality; two nulls are equal. */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

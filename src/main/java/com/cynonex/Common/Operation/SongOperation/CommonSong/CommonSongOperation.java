/*
 * Holds the replaceable shared instance of the common song-list request. getInstance builds the
 * online network implementation unless setInstance has already installed another subclass.
 */
package com.cynonex.Common.Operation.SongOperation.CommonSong;

import com.cynonex.Common.Operation.SongOperation.CommonSong.online.CommonSongOnlineOperation;
import com.cynonex.EvUtils.EvSDKRequest;

/**
 * 类描述：公共歌曲操作
 */
public class CommonSongOperation extends EvSDKRequest {
    public static final boolean DEBUG = false;
    /**
     * 供getInstance使用
     */
    private static CommonSongOperation instance = null;

    public static CommonSongOperation getInstance() {
        if (instance == null) {
            instance = new CommonSongOnlineOperation();
        }
        return instance;
    }

    public static void setInstance(CommonSongOperation instance) {
        CommonSongOperation.instance = instance;
    }
}

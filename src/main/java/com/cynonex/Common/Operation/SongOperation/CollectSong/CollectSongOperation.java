/*
 * Keeps one replaceable, process-wide request object for fetching the user's collected-song list,
 * along with the nested observer, parameter and result types that the request uses. getInstance
 * creates the network-backed subclass CollectSongDCOperation on first use, and setInstance lets
 * callers install a different implementation. The parameter carries the customer, the collection
 * type, a zero-based start position, a count and an opaque extraData.
 */
package com.cynonex.Common.Operation.SongOperation.CollectSong;

import com.cynonex.Common.Operation.SongOperation.CollectSong.DC.CollectSongDCOperation;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.ArrayList;

/**
 * 我的收藏歌曲列表获取
 */
public class CollectSongOperation extends EvSDKRequest {
    /**
     * 供getInstance使用
     */
    private static CollectSongOperation instance = null;

    /**
     * Creates a CollectSongDCOperation only while no instance is held. If setInstance has run, its
     * value is returned instead; passing null to setInstance makes the next call build a fresh DC
     * instance.
     */
    public static CollectSongOperation getInstance() {
        if (instance == null) {
            instance = new CollectSongDCOperation();
        }
        return instance;
    }

    public static void setInstance(CollectSongOperation instance) {
        CollectSongOperation.instance = instance;
    }

    // /////////////////////////////////////////////////////////////////////////////////////
    // CollectSongOperationObserver

    public static class CollectSongOperationObserver extends OperationObserver {
    }

    // /////////////////////////////////////////////////////////////////////////////////////
    // CollectSongOperationParam

    public static class CollectSongOperationParam extends OperationParam {
        public String customerId = null;
        public String collectionTypeId = null;
        /**
         * Zero-based position; the DC subclass sends startPos + 1, so 0 goes out as "1".
         */
        public int startPos = 0;
        public int requestNum = 0;
        public Object extraData = null;
    }

    // /////////////////////////////////////////////////////////////////////////////////////
    // CollectSongOperationResult

    public static class CollectSongOperationResult extends OperationResult {
        /**
         * Stays -1 until a reply is mapped; the DC receiver treats 0 as success.
         */
        public int errorCode = -1;
        public String errorMsg = null;
        public String innerErrorCode = null;

        public int total = 0; // 歌曲总数
        public ArrayList<SongInfo> songList = null; // 曲库列表
        public String pkMatchHeaderUrl = null;
    }

}

/*
 * Base type for song search, with its param, result and observer types. getInstance creates the
 * network search on first use. setInstance can install another search, such as the database one.
 */
package com.cynonex.Common.Operation.SearchOperation;

import com.cynonex.Common.model.SongInfo;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.ArrayList;

public abstract class SongSearchOperation extends EvSDKRequest {
    private static SongSearchOperation instance = null;

    public static SongSearchOperation getInstance() {
        if (instance == null) {
            instance = new SongSearchOperationByNet();
        }

        return instance;
    }

    public static void setInstance(SongSearchOperation request) {
        instance = request;
    }

    // 搜索操作参数
    public static class SongSearchOperationParam extends OperationParam {
        public String searchKey = null;
        public int offset = 0;
        /**
         * Twenty songs per page unless the caller sets another size.
         */
        public int pageSize = 20;
        /**
         * When true, the network search adds a "supportfullsongdb" value taken from
         * SongConfigUtils.
         */
        public boolean supportFullSongDb = true;
    }

    // 搜索操作结果
    public static class SongSearchOperationResult extends OperationResult {
        public int totalCount = 0;
        /**
         * Stays null on failure. It is set only when a search succeeds.
         */
        public ArrayList<SongInfo> songs = null;
        public int errorCode = 0;
        public String errorMsg = "";
        public String innerErrorCode = null;
        public String pkMatchHeaderUrl = null;
    }

    // 搜索操作观察者
    public static class SongSearchOperationObserver extends OperationObserver {
    }

}

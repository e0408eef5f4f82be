/*
 * Defines the request, result and observer types and the operation enum for adding a song to a
 * customer's collection or removing it, and holds one shared operation object. getInstance creates
 * the DC variant on first use unless setInstance has already installed another subclass.
 */
package com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt;

import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.DC.CollectSongOptDCOperation;
import com.cynonex.EvUtils.EvSDKRequest;

/**
 * @brief 收藏歌曲相关操作
 */
public class CollectSongOptOperation extends EvSDKRequest {
    public static class CollectSongOptOperationParam extends OperationParam {

        public String customerId = null;
        public CollectOptType optType = CollectOptType.CollectOptType_None;
        public String songId = null;
        public Object extraData = null;
    }

    public static class CollectSongOptOperationResult extends OperationResult {
        /**
         * Starts at -1 until a reply fills it; the DC subclass counts only 0 as success.
         */
        public int errorCode = -1;
        public String errorMessage = null;
        public String innerErrorCode = null;
    }

    public static class CollectSongOptOperationObserver extends OperationObserver {
    }

    public enum CollectOptType {
        CollectOptType_Add,       // 收藏单曲
        CollectOptType_Del,          // 取消收藏单曲
        /**
         * Default value of optType; the DC subclass sends no opertype attribute for it.
         */
        CollectOptType_None
    }

    private static CollectSongOptOperation instance;

    public static CollectSongOptOperation getInstance() {
        if (instance == null) {
            instance = new CollectSongOptDCOperation();
        }

        return instance;
    }

    public static void setInstance(CollectSongOptOperation cSongOptOperation) {
        instance = cSongOptOperation;
    }
}

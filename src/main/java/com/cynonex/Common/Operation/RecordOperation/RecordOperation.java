/*
 * Holds the shared entry point and data types for fetching sound records. getInstance creates a
 * RecordDCOperation on its first call, and setInstance replaces the shared object that later
 * callers get.
 */
package com.cynonex.Common.Operation.RecordOperation;

import com.cynonex.Common.Operation.RecordOperation.DC.RecordDCOperation;
import com.cynonex.Common.model.RecordManager.RecordItem;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.ArrayList;

public class RecordOperation extends EvSDKRequest {
    private static RecordOperation instance = null;

    public static RecordOperation getInstance() {
        if (instance == null) {
            instance = new RecordDCOperation();
        }

        return instance;
    }

    public static void setInstance(RecordOperation request) {
        instance = request;
    }

    public static class RecordOperationParam extends OperationParam {
        public String customerId = null; // 用户id
        public boolean publicOnly = true; // 是否只获取公开的歌曲
        /**
         * The record offset is zero-based here, and the network operation sends it as one-based.
         */
        public int offset = 0; // 起始位置
        public int pageSize = 0; // 数量
        public boolean neverExpire = false; // 永不过期
    }

    public static class RecordOperationResult extends OperationResult {
        public ArrayList<RecordItem> records = new ArrayList<RecordItem>();
        /**
         * Stays -1 until a reply fills it in. The network operation treats only 0 as success.
         */
        public int errorCode = -1;
        public String errorMsg = null;
        public String innerErrorCode = null;
        /**
         * Stays 0 when the reply carries no count.
         */
        public int totalCount = 0;
        public String picUrlHead = null; // 专辑图片地址前缀
        public String replayUrl = null; // 录音回放地址
        public String commPlayUrl = null; // 公用播放地址
    }
}

/*
 * Declares the record-change kinds, their param and result types, and a shared instance.
 * getInstance creates a RecordOptDCOperation on first use, and setInstance swaps it out.
 */
package com.cynonex.Common.Operation.RecordOptOperation;

import com.cynonex.Common.Operation.RecordOptOperation.DC.RecordOptDCOperation;
import com.cynonex.EvUtils.EvSDKRequest;

public class RecordOptOperation extends EvSDKRequest {
    public enum RecordOptType {
        RecordOptType_Delete, RecordOptType_None
    }

    public static class RecordOptOperationParam extends OperationParam {
        /**
         * A param left at None fails without sending anything.
         */
        public RecordOptType optType = RecordOptType.RecordOptType_None;
        public String customerId = null; // 用户id
        public String soundRecordIds = null; // 录音id列表
    }

    public static class RecordOptOperationResult extends OperationResult {
        /**
         * Stays -1 until a reply sets it. Only 0 is treated as success.
         */
        public int errorCode = -1;
        public String errorMsg = null;
        public String innerErrorCode = null;
    }

    private static RecordOptOperation instance = null;

    public static RecordOptOperation getInstance() {
        if (instance == null) {
            instance = new RecordOptDCOperation();
        }

        return instance;
    }

    public static void setInstance(RecordOptOperation request) {
        instance = request;
    }
}

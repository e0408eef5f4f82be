/*
 * Sends record-change requests to the server and reports success or failure from the reply's error
 * code. onStart stores the param in packet.userInfo, and the shared listener reads it back to call
 * notifyFinish. Only the delete type is sent; any other type finishes as Failed at once.
 */
package com.cynonex.Common.Operation.RecordOptOperation.DC;

import com.cynonex.Common.Operation.RecordOptOperation.RecordOptOperation;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

public class RecordOptDCOperation extends RecordOptOperation {
    private static final String requestMsgId = "D514";
    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            OperationParam param = (OperationParam) packet.userInfo;
            if (param == null) {
                return;
            }

            // The reply has no body to parse; only the error fields are copied.
            RecordOptOperationResult result = (RecordOptOperationResult) createResult();

            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;

            // The result is Success only when errorCode is 0.
            if (result.errorCode != 0) {
                result.resultType = ResultType.Failed;
            }
            else {
                result.resultType = ResultType.Success;

            }

            notifyFinish(param, result);
        }
    };

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        RecordOptOperationParam param = (RecordOptOperationParam) event.param;

        EvNetPacket packet = new EvNetPacket();
        // The param is set before the switch so the listener can always recover it.
        packet.userInfo = event.param;
        // Only Delete has a message; any other type fails at once without sending.
        switch (param.optType) {
            case RecordOptType_Delete:
                packet.msgId = requestMsgId;
                packet.retMsgId = "D515";
                packet.sendBodyAttrs.put("customerid", param.customerId);
                // The id list string is passed through as given.
                packet.sendBodyAttrs.put("soundrecordidlst", param.soundRecordIds);
                break;

            default:
                notifyFinish(event.param, createResult(ResultType.Failed));
                return;
        }
        // The listener is attached only on the send path. The default branch returns before
        // reaching here.
        packet.listener = recvListener;

        EvNetProxy.getInstance().send(packet);
    }
}

/*
 * Handles the reply to one file-id upload request: it drops the task's pending id from the owner,
 * builds a result from the packet's error fields and reports it under the same task id.
 */
package com.cynonex.EvSDK.operation.pri;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

/**
 * Turns a P515 reply into an EvFileIdUploadDCResult and finishes the task carried in packet.userInfo.
 */
class FileIdUploadRecvListener implements IOnNetRecvListener
{
    final EvFileIdUploadDC owner;

    FileIdUploadRecvListener(EvFileIdUploadDC owner)
    {
        this.owner = owner;
    }

    @Override
    public void onRecv(EvNetPacket packet)
    {
        // userInfo must be the OperationEvent sent with the request; any other type fails this
        // cast.
        OperationEvent event = (OperationEvent) packet.userInfo;
        owner.mIdsMap.remove(event.taskId);
        EvFileIdUploadDC.EvFileIdUploadDCResult result = (EvFileIdUploadDC.EvFileIdUploadDCResult) owner.createResult();
        // The inner error code is copied on success and failure alike; only a nonzero errorCode
        // marks the result Failed.
        result.logicErrorCode = packet.mInnerErrorCode;
        if (packet.errorCode != 0)
        {
            result.resultType = ResultType.Failed;
            result.logicErrorMessage = packet.errorMsg;
        }
        else
        {
            result.resultType = ResultType.Success;
        }
        owner.notifyFinish(event.taskId, result);
    }
}

/*
 * Handles the reply to one file-server lookup: it drops the task's pending id from the owner,
 * builds a result from the packet's error fields and body attributes, and reports it under the
 * same task id.
 */
package com.cynonex.EvSDK.operation.pri;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

/**
 * Turns a P513 reply into an EvFileServerGetterResult (the file server's address in "fileserverurl") and
 * finishes the task carried in packet.userInfo.
 */
class FileServerGetterRecvListener implements IOnNetRecvListener
{
    final EvFileServerGetter owner;

    FileServerGetterRecvListener(EvFileServerGetter owner)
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
        EvFileServerGetter.EvFileServerGetterResult result = (EvFileServerGetter.EvFileServerGetterResult) owner.createResult();
        result.logicErrorCode = packet.mInnerErrorCode;
        // A nonzero errorCode marks failure and carries the packet's message, while the inner
        // error code is copied either way.
        if (packet.errorCode != 0)
        {
            result.resultType = ResultType.Failed;
            result.logicErrorMessage = packet.errorMsg;
        }
        else
        {
            result.resultType = ResultType.Success;
            // The address is read only on success; a failed result leaves serverUrl unset.
            result.serverUrl = packet.recvBodyAttrs.get("fileserverurl");
        }
        owner.notifyFinish(event.taskId, result);
    }
}

/*
 * Completes an auto-register task from its network reply. On error the result is Failed with the
 * server's message. On success it carries the returned user id, which is also stored through
 * InnerUserLoginState.setUserId.
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

class EvSDKUserAutoRegisterRecvListener implements IOnNetRecvListener
{
    final EvSDKUserAutoRegister owner;

    EvSDKUserAutoRegisterRecvListener(EvSDKUserAutoRegister owner)
    {
        this.owner = owner;
    }

    @Override
    public void onRecv(EvNetPacket packet)
    {
        OperationEvent event = (OperationEvent) packet.userInfo;

        EvSDKUserAutoRegister.EvSDKUserAutoRegisterResult result = (EvSDKUserAutoRegister.EvSDKUserAutoRegisterResult) owner.createResult();
        // The inner error code is copied whether or not the request failed.
        result.logicErrorCode = packet.mInnerErrorCode;

        if (packet.errorCode != 0)
        {
            result.resultType = ResultType.Failed;
            result.logicErrorMessage = packet.errorMsg;
        }
        else
        {
            result.resultType = ResultType.Success;
            
            // The id is stored in InnerUserLoginState before notifyFinish runs, so code reacting
            // to completion already sees the updated id.
            result.userId = packet.recvBodyAttrs.get("userid");
            
            // 更新用户ID
            InnerUserLoginState.setUserId(result.userId);
        }

        // Runs on both branches with the taskId from the event attached at send time.
        owner.notifyFinish(event.taskId, result);
    }
}

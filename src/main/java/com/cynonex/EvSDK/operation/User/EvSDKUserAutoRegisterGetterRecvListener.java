/*
 * Turns the reply to the auto-register query into a result and completes the matching task on its
 * owner. A nonzero errorCode gives Failed with the packet's errorMsg. Otherwise the result is
 * Success, with the flag parsed from "userisautoregister".
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

class EvSDKUserAutoRegisterGetterRecvListener implements IOnNetRecvListener
{
    final EvSDKUserAutoRegisterGetter owner;

    EvSDKUserAutoRegisterGetterRecvListener(EvSDKUserAutoRegisterGetter owner)
    {
        this.owner = owner;
    }

    @Override
    public void onRecv(EvNetPacket packet)
    {
        OperationEvent event = (OperationEvent) packet.userInfo;

        EvSDKUserAutoRegisterGetter.EvSDKUserAutoRegisterGetterResult result = (EvSDKUserAutoRegisterGetter.EvSDKUserAutoRegisterGetterResult) owner.createResult();
        // The inner error code is copied on both the success and the failure path.
        result.logicErrorCode = packet.mInnerErrorCode;

        if (packet.errorCode != 0)
        {
            result.resultType = ResultType.Failed;
            result.logicErrorMessage = packet.errorMsg;
        }
        else
        {
            result.resultType = ResultType.Success;

            // If the value is missing or not an integer, parsing throws, the exception is
            // swallowed and the value stays 0. Only a parsed nonzero value such as "1" or "-1"
            // yields true.
            int isAutoRegister = 0;
            try
            {
                isAutoRegister = Integer.valueOf(packet.recvBodyAttrs.get("userisautoregister"));
            }
            catch (Exception e)
            {
            }

            if (isAutoRegister == 0)
            {
                result.userIsAutoRegister = false;
            }
            else
            {
                result.userIsAutoRegister = true;
            }
        }

        // Reached on every path, so each reply finishes its task exactly once.
        owner.notifyFinish(event.taskId, result);
    }
}

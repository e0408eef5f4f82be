/*
 * Logs out the user id given in the param by sending it as message P510 and waiting for reply
 * P511. onStart builds the packet and attaches the event and the shared listener, and EvNetProxy
 * routes the reply back. The listener marks the result failed or succeeded from errorCode. In both
 * cases it then clears the stored user id in InnerUserLoginState before notifying the event's
 * callback.
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;

/**
 * 用户登出操作
 */
public class EvSDKUserLogout extends EvSDKOperation {

    /**
     * 操作结果
     */
    public static class EvSDKUserLogoutResult extends EvSDKOperationResult {

    }

    /**
     * 操作参数
     */
    public static class EvSDKUserLogoutParam extends EvSDKOperationParam {
        public String userId; // 用户标识
    }

    private static EvSDKUserLogout mInstance = null;

    public static EvSDKUserLogout getInstance() {
        if (null == mInstance) {
            mInstance = new EvSDKUserLogout();
        }
        return mInstance;
    }

    @Override
    protected void onStart(OperationEvent userInfo) {
        super.onStart(userInfo);

        // The id to log out comes from the param, not from EvSDKUserLoginState, so the caller
        // chooses which user is sent.
        EvSDKUserLogoutParam param = (EvSDKUserLogoutParam) userInfo.param;

        // 填充协议包体内容
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P510";
        packet.retMsgId = "P511";
        packet.sendBodyAttrs.put("userid", param.userId);

        packet.userInfo = userInfo;
        packet.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(packet);
    }

    // 协议层返回回调
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            OperationEvent userInfo = (OperationEvent) packet.userInfo;

            EvSDKUserLogoutResult result = (EvSDKUserLogoutResult) createResult();
            result.logicErrorCode = packet.mInnerErrorCode;
            // This branch only sets the status and message. The id clearing below runs after it
            // whatever the server answered, so even a failed logout leaves an empty user id.
            if (packet.errorCode != 0) {
                result.resultType = OperationResult.ResultType.Failed;
                result.logicErrorMessage = packet.errorMsg;
            } else {
                result.resultType = OperationResult.ResultType.Success;

            }

            // 清空userId
            InnerUserLoginState.setUserId("");

            notifyFinish(userInfo.callback, result);
        }
    };
    
    private static final String TAG = EvSDKUserLogout.class.getSimpleName();
}

/*
 * Changes a user's password by sending the user id with the old and new passwords as message P516
 * and waiting for reply P517. onStart fills the packet from the param and attaches the event and
 * the shared listener before EvNetProxy sends it. The listener converts the reply's errorCode into
 * a Failed or Success result and returns it through the event's callback. No reply body field is
 * read, and the stored login state is left unchanged.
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
 * 用户密码修改操作
 */
public class EvSDKUserPasswordChange extends EvSDKOperation {

    /**
     * 操作结果
     */
    public static class EvSDKUserPasswordChangeResult extends EvSDKOperationResult {

    }

    /**
     * 操作参数
     */
    public static class EvSDKUserPasswordChangeParam extends EvSDKOperationParam {
        public String userId; // 用户标识
        public String userPasswordOld; // 原始密码
        public String userPassword; // 新的密码
    }

    private static EvSDKUserPasswordChange mInstance = null;
    public static EvSDKUserPasswordChange getInstance(){
        if (null == mInstance) {
            mInstance = new EvSDKUserPasswordChange();
        }
        return mInstance;
    }

    @Override
    protected void onStart(OperationEvent userInfo) {
        super.onStart(userInfo);

        // A null param throws NullPointerException at the first field read below.
        EvSDKUserPasswordChangeParam param = (EvSDKUserPasswordChangeParam) userInfo.param;

        // 填充协议包体内容
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P516";
        packet.retMsgId = "P517";
        packet.sendBodyAttrs.put("userid", param.userId);
        packet.sendBodyAttrs.put("userpasswordold", param.userPasswordOld);
        packet.sendBodyAttrs.put("userpassword", param.userPassword);

        packet.userInfo = userInfo;
        // One listener serves all requests from this instance. Each reply finds its caller through
        // the event stored on the packet just before.
        packet.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(packet);
    }

    // 协议层返回回调
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        public void onRecv(EvNetPacket packet) {
            OperationEvent userInfo = (OperationEvent) packet.userInfo;

            EvSDKUserPasswordChangeResult result = (EvSDKUserPasswordChangeResult) createResult();
            // Copied before the branch, so the inner code reaches the caller whether or not
            // errorCode is zero.
            result.logicErrorCode = packet.mInnerErrorCode;
            if (packet.errorCode != 0) {
                result.resultType = OperationResult.ResultType.Failed;
                result.logicErrorMessage = packet.errorMsg;
            } else {
                result.resultType = OperationResult.ResultType.Success;

            }

            notifyFinish(userInfo.callback, result);
        }
    };

    private static final String TAG = EvSDKUserPasswordChange.class.getSimpleName();
}

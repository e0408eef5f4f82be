/*
 * Logs a user in with name, phone number and password through one network request and reply.
 * onStart reads an EvSDKUserLoginParam from the event, fills an EvNetPacket with message id P508,
 * expects reply P509, and hands the packet to EvNetProxy. The packet also carries the event and
 * the listener, so the reply comes back to this instance. The listener turns the reply into an
 * EvSDKUserLoginResult, records the returned user id in InnerUserLoginState on success, and passes
 * the result to the event's callback through notifyFinish.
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
import com.cynonex.EvUtils.Logger;

/**
 * 用户登录操作
 */
public class EvSDKUserLogin extends EvSDKOperation {

    /**
     * 操作结果
     */
    public static class EvSDKUserLoginResult extends EvSDKOperationResult {
        /** 用户标识 */
        public String userId; // 用户标识
    }

    /**
     * 操作参数
     */
    public static class EvSDKUserLoginParam extends EvSDKOperationParam {
        public String userName; // 用户名
        public String userPhoneNumber; // 用户手机号码
        public String userPassword; // 密码
    }

    /**
     * Created on the first getInstance call and returned by later calls, so callers share one
     * listener.
     */
    private static EvSDKUserLogin mInstance = null;

    public static EvSDKUserLogin getInstance() {
        if (null == mInstance) {
            mInstance = new EvSDKUserLogin();
        }
        return mInstance;
    }

    @Override
    protected void onStart(OperationEvent userInfo) {
        super.onStart(userInfo);

        // The cast throws ClassCastException if the event carries another operation's param type.
        EvSDKUserLoginParam param = (EvSDKUserLoginParam) userInfo.param;

        Logger.info(TAG, "param:" + param.userName);

        // 填充协议包体内容
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P508";
        packet.retMsgId = "P509";
        packet.sendBodyAttrs.put("username", param.userName);
        packet.sendBodyAttrs.put("userphonenumber", param.userPhoneNumber);
        packet.sendBodyAttrs.put("userpassword", param.userPassword);

        // Storing the event on the packet is how onRecv later finds the caller's callback, because
        // the shared listener has no other way to tell requests apart.
        packet.userInfo = userInfo;
        packet.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(packet);
    }

    // 协议层返回回调
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            OperationEvent userInfo = (OperationEvent) packet.userInfo;

            EvSDKUserLoginResult result = (EvSDKUserLoginResult) createResult();
            // The inner error code is copied in both branches; only a nonzero errorCode marks the
            // result failed.
            result.logicErrorCode = packet.mInnerErrorCode;
            if (packet.errorCode != 0) {
                result.resultType = OperationResult.ResultType.Failed;
                result.logicErrorMessage = packet.errorMsg;
            } else {
                result.resultType = OperationResult.ResultType.Success;
                result.userId = packet.recvBodyAttrs.get("userid");
                InnerUserLoginState.setUserId(result.userId);
            }

            notifyFinish(userInfo.callback, result);
        }
    };
    
    private static final String TAG = EvSDKUserLogin.class.getSimpleName();
}

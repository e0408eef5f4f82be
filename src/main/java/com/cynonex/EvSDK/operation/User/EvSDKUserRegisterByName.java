/*
 * Registers a new user by name. onStart sends the username, nickname and password from the param
 * as P500 and expects a P501 reply. On success the listener reads the assigned userid from the
 * reply body. It stores that id in the result and passes it to InnerUserLoginState.setUserId
 * before notifying the callback. On failure only the error fields are filled.
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.data.User.EvSDKUserDetailInfo;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.Logger;

/**
 * 用户注册（通过用户名注册）
 */
public class EvSDKUserRegisterByName extends EvSDKOperation {

    /**
     * Lazily created shared instance, returned by every getInstance call.
     */
    private static EvSDKUserRegisterByName mInstance = null;
    private static final String TAG = EvSDKUserRegisterByName.class.getSimpleName();

    /**
     * 单例方法
     */
    public static EvSDKUserRegisterByName getInstance() {
        if (null == mInstance) {
            mInstance = new EvSDKUserRegisterByName();
        }
        return mInstance;
    }

    /**
     * 入参类
     */
    public static class EvSDKUserRegisterByNameParam extends EvSDKOperationParam {
        public EvSDKUserDetailInfo userDetailInfo;  // 用户信息
        public String userPassword; // 密码
    }

    /**
     * 结果类
     */
    public static class EvSDKUserRegisterByNameResult extends EvSDKOperationResult {

        /**
         * Filled only on success, from the reply body's "userid" attribute.
         */
        public String userId; // 分配的用户ID

    }

    /**
     * Shared by all requests; the event travels in netPacket.userInfo.
     */
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket netPacket) {
            OperationEvent evt = (OperationEvent) netPacket.userInfo;

            EvSDKUserRegisterByNameResult result = (EvSDKUserRegisterByNameResult) createResult();

            result.logicErrorCode = netPacket.mInnerErrorCode;
            // Any non-zero errorCode is a failure, and in that case userId and the login state are
            // left untouched.
            if (netPacket.errorCode != 0) {
                result.logicErrorMessage = netPacket.errorMsg;
                result.resultType = ResultType.Failed;
            } else {
                result.resultType = ResultType.Success;
                // 需要更新登录态
                result.userId = netPacket.recvBodyAttrs.get("userid");
                // This runs before notifyFinish, so the callback already sees the new user id
                // stored.
                InnerUserLoginState.setUserId(result.userId);
            }

            notifyFinish(evt.callback, result);
        }
    };

    @Override
    protected void onStart(OperationEvent evt) {

        super.onStart(evt);

        // Callers must pass EvSDKUserRegisterByNameParam, or this cast throws.
        EvSDKUserRegisterByNameParam param = (EvSDKUserRegisterByNameParam) evt.param;

        // param.userDetailInfo and its userInfo must be non-null, or a NullPointerException is
        // thrown here before anything is sent.
        Logger.info(TAG, "param:" + param.userDetailInfo.userInfo.userName);

        EvNetPacket netPacket = new EvNetPacket();
        netPacket.msgId = "P500";
        netPacket.retMsgId = "P501";

        netPacket.sendBodyAttrs.put("username", param.userDetailInfo.userInfo.userName);
        netPacket.sendBodyAttrs.put("usernickname", param.userDetailInfo.userInfo.userNickName);
        // The password goes only into the request body; the log line above records just the user
        // name.
        netPacket.sendBodyAttrs.put("userpassword", param.userPassword);

        // Both fields must be set before send so that the reply reaches mOnRecvListener with its
        // event.
        netPacket.userInfo = evt;
        netPacket.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(netPacket);
    }
}

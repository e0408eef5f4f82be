/*
 * Logs a user in with third-party SNS credentials by sending request P538 and reading reply P539.
 * onStart copies the access info into the packet and sends it with the operation event attached.
 * The shared listener builds the result. On success it records the returned user id in
 * InnerUserLoginState and reports whether the server created a new user. Callers see the outcome
 * only through the callback stored in the event.
 */
package com.cynonex.EvSDK.operation.User.SNS;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.data.User.EvSDKUserSNSAccessInfo;
import com.cynonex.EvSDK.operation.User.InnerUserLoginState;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvSDK.operation.common.EvSDKUserUtil;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;

/**
 * 第三方账号登录，协议号 P538 / P539
 */
public class EvSDKUserSNSLoginKmi extends EvSDKOperation {

    private static EvSDKUserSNSLoginKmi mInstance = null;
    private static final String TAG = EvSDKUserSNSLoginKmi.class.getSimpleName();

    public static EvSDKUserSNSLoginKmi getInstance() {
        if (mInstance == null) {
            mInstance = new EvSDKUserSNSLoginKmi();
        }
        return mInstance;
    }

    public static class EvSDKUserSNSLoginKmiParam extends EvSDKOperationParam {
        /**
         * Final and pre-created, so callers fill in its fields rather than replacing the object.
         */
        public final EvSDKUserSNSAccessInfo snsAccessInfo = new EvSDKUserSNSAccessInfo();
    }

    public static class EvSDKUserSNSLoginKmiResult extends EvSDKOperationResult {
        /**
         * 返回登录成功的用户ID
         */
        public String userId;
        /**
         * 用户是否是新创建
         */
        public boolean userNewlyCreated;
    }

    @Override
    protected void onStart(EvSDKRequest.OperationEvent event) {
        super.onStart(event);
        EvSDKUserSNSLoginKmiParam param = (EvSDKUserSNSLoginKmiParam) event.param;
        Logger.i0(TAG, "param:" + param.snsAccessInfo.snsAppId);

        // 发送网络协议包
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P538";
        packet.retMsgId = "P539";
        // Converts the SNS type enum to the code string that is sent as snstype.
        String strSnsType = EvSDKUserUtil.getUserSNSTypeToInt(param.snsAccessInfo.snsType);
        packet.sendBodyAttrs.put("snstype", strSnsType);
        packet.sendBodyAttrs.put("snsappid", param.snsAccessInfo.snsAppId);
        packet.sendBodyAttrs.put("snsuserid", param.snsAccessInfo.snsUserId);
        packet.sendBodyAttrs.put("snsaccesstoken", param.snsAccessInfo.snsAccessToken);
        packet.sendBodyAttrs.put("snsnickname", param.snsAccessInfo.snsNickName);
        // The event rides along in the packet because mOnRecvListener is shared by every request
        // and has no other way to find the caller's callback.
        packet.userInfo = event;
        packet.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(packet);
    }

    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket packet) {
            EvSDKRequest.OperationEvent event = (EvSDKRequest.OperationEvent) packet.userInfo;

            EvSDKUserSNSLoginKmiResult result = (EvSDKUserSNSLoginKmiResult) createResult();
            // The inner error code is copied whether or not the request failed; the branch below
            // depends only on errorCode.
            result.logicErrorCode = packet.mInnerErrorCode;
            if (0 != packet.errorCode) {
                result.resultType = EvSDKRequest.OperationResult.ResultType.Failed;
                result.logicErrorMessage = packet.errorMsg;
            } else {
                result.resultType = EvSDKRequest.OperationResult.ResultType.Success;
                // Read as the raw string from the reply body; this same value is then stored as
                // the logged-in user id.
                result.userId = packet.recvBodyAttrs.get("userid");
                // 用户ID缓存
                InnerUserLoginState.setUserId(result.userId);
                int usernewlycreated;
                try {
                    // A missing or non-numeric flag makes Integer.valueOf throw and is treated as
                    // 0, so the user is reported as existing rather than new.
                    usernewlycreated = Integer.valueOf(packet.recvBodyAttrs.get("usernewlycreated"));
                } catch (Exception exception) {
                    usernewlycreated = 0;
                }
                // Any nonzero value counts as newly created; for example, "1" gives true and "0"
                // gives false.
                if (0 == usernewlycreated) {
                    result.userNewlyCreated = false;
                } else {
                    result.userNewlyCreated = true;
                }
            }
            // Runs on both branches, so the callback fires once per reply whether the login failed
            // or succeeded.
            notifyFinish(event.callback, result);
        }

    };

}

/*
 * Binds a phone number to a user with a verification code. onStart sends the userid, code and
 * number as P528 and expects a P529 reply. The listener turns that reply into a result for the
 * event's callback. On success it also drops that user's cached detail info in
 * EvSDKUserDetailInfoGetter, so a later detail fetch does not return the old data. It takes the
 * userId from the original param, which comes back through the packet's userInfo.
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.Logger;

/**
 * 手机绑定
 */
public class EvSDKUserPhoneBind extends EvSDKOperation {
    /**
     * Lazily created shared instance; every bind request runs through this one object.
     */
    private static EvSDKUserPhoneBind mInstance = null;
    private static final String TAG = EvSDKUserPhoneBind.class.getSimpleName();

    /**
     * 单例方法
     */
    public static EvSDKUserPhoneBind getInstance() {
        if (null == mInstance) {
            mInstance = new EvSDKUserPhoneBind();
        }
        return mInstance;
    }

    /**
     * 入参类
     */
    public static class EvSDKUserPhoneBindParam extends EvSDKOperationParam {
        public String userPhoneNumber;  // 待验证手机号
        public String phoneValidateCode; // 验证码
        public String userId;  // 绑定手机的user ID
    }

    /**
     * 结果类
     */
    public static class EvSDKUserPhoneBindResult extends EvSDKOperationResult {

    }


    /**
     * Shared by all requests; per-request data comes only from netPacket.userInfo.
     */
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket netPacket) {
            OperationEvent evt = (OperationEvent) netPacket.userInfo;

            // The cast requires createResult to return EvSDKUserPhoneBindResult.
            EvSDKUserPhoneBindResult result = (EvSDKUserPhoneBindResult) createResult();

            result.logicErrorCode = netPacket.mInnerErrorCode;
            // Any non-zero errorCode is a failure, and a failed bind leaves the detail cache
            // untouched.
            if (netPacket.errorCode != 0) {
                result.resultType = ResultType.Failed;
                result.logicErrorMessage = netPacket.errorMsg;
            } else {
                // The cache is cleared before notifyFinish, so the callback already sees the stale
                // entry gone.
                result.resultType = ResultType.Success;
                // 清除该用户的个人信息cache
                EvSDKUserDetailInfoGetter.getInstance().clearIdCache(((EvSDKUserPhoneBindParam) evt.param).userId);
            }

            notifyFinish(evt.callback, result);
        }
    };

    @Override
    protected void onStart(OperationEvent evt) {
        super.onStart(evt);

        // The same param object is cast again in the listener to get userId, so it must stay this
        // type.
        EvSDKUserPhoneBindParam param = (EvSDKUserPhoneBindParam) evt.param;

        // Only userId is logged here; the phone number and the code are not.
        Logger.info(TAG, "param:" + param.userId);

        EvNetPacket netPacket = new EvNetPacket();
        netPacket.msgId = "P528";
        netPacket.retMsgId = "P529";

        netPacket.sendBodyAttrs.put("userid", param.userId);
        netPacket.sendBodyAttrs.put("phonevalidatecode", param.phoneValidateCode);
        netPacket.sendBodyAttrs.put("userphonenumber", param.userPhoneNumber);

        // Both fields must be set before send, because onRecv depends on them.
        netPacket.userInfo = evt;
        netPacket.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(netPacket);
    }
}

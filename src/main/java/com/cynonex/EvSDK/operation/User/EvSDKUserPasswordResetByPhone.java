/*
 * Resets a password using a phone number, a validation code and the new password, and leaves the
 * user logged in on success. The request is sent as message P532, and the reply is P533. onStart
 * logs the phone number, fills the packet, and sends it through EvNetProxy with the event and the
 * shared listener attached. If errorCode is zero, the listener reads userid from the reply and
 * records it in InnerUserLoginState, as the login operations do. Otherwise it copies the error
 * message. The result then goes to the event's callback through notifyFinish.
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
 * 用户重置密码（手机校验方式）操作
 */
public class EvSDKUserPasswordResetByPhone extends EvSDKOperation {

    /**
     * 操作结果
     */
    public static class EvSDKUserPasswordResetByPhoneResult extends EvSDKOperationResult {
        // 用户标识
        public String userId;
    }

    /**
     * 操作参数
     */
    public static class EvSDKUserPasswordResetByPhoneParam extends EvSDKOperationParam {
        public String userPhoneNumber; // 用户手机号码
        public String phoneValidateCode; // 校验码
        public String userPassword; // 新的密码
    }

    private static EvSDKUserPasswordResetByPhone mInstance = null;

    /**
     * The first call constructs the instance, and later calls return the same one.
     */
    public static EvSDKUserPasswordResetByPhone getInstance(){
        if (null == mInstance) {
            mInstance = new EvSDKUserPasswordResetByPhone();
        }
        return mInstance;
    }

    @Override
    protected void onStart(OperationEvent userInfo) {
        super.onStart(userInfo);

        EvSDKUserPasswordResetByPhoneParam param = (EvSDKUserPasswordResetByPhoneParam) userInfo.param;

        Logger.info(TAG, "param:" + param.userPhoneNumber);

        // 填充协议包体内容
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P532";
        packet.retMsgId = "P533";
        packet.sendBodyAttrs.put("userphonenumber", param.userPhoneNumber);
        packet.sendBodyAttrs.put("phonevalidatecode", param.phoneValidateCode);
        packet.sendBodyAttrs.put("userpassword", param.userPassword);

        packet.userInfo = userInfo;
        packet.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(packet);
    }

    // 协议层返回回调
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        public void onRecv(EvNetPacket packet) {
            OperationEvent userInfo = (OperationEvent) packet.userInfo;

            EvSDKUserPasswordResetByPhoneResult result = (EvSDKUserPasswordResetByPhoneResult) createResult();
            result.logicErrorCode = packet.mInnerErrorCode;
            // Only errorCode decides the outcome; mInnerErrorCode is passed through unchanged for
            // the caller to inspect.
            if (packet.errorCode != 0) {
                result.resultType = OperationResult.ResultType.Failed;
                result.logicErrorMessage = packet.errorMsg;
            } else {
                result.resultType = OperationResult.ResultType.Success;
                result.userId = packet.recvBodyAttrs.get("userid"); // 重置密码后用户直接登录
                // The id is stored exactly as it comes from recvBodyAttrs with no check, so an
                // empty or missing value is stored too.
                InnerUserLoginState.setUserId(result.userId);
            }

            notifyFinish(userInfo.callback, result);
        }
    };

    private static final String TAG = EvSDKUserPasswordResetByPhone.class.getSimpleName();
}

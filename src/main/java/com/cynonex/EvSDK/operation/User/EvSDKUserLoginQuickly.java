/*
 * Logs a user in with a phone number and a one-time validation code, and reports whether the
 * server created a new user. onStart packs the two params into message P548, expects reply P549,
 * and sends the packet through EvNetProxy with the event and listener attached. If errorCode is
 * zero, the listener stores the returned user id in InnerUserLoginState and reads the
 * usernewlycreated flag. Otherwise it copies the error message. Either way the result goes to the
 * event's callback through notifyFinish.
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
 * 手机快速登录操作
 */
public class EvSDKUserLoginQuickly extends EvSDKOperation {

    /**
     * 操作结果
     */
    public static class EvSDKUserLoginQuicklyResult extends EvSDKOperationResult {
        /** 用户标识 */
        public String userId; // 用户标识
        /** 是否重新生成用户标识 */
        public boolean userNewlyCreated; // boolean 是否重新生成用户标识
    }

    /**
     * 操作参数
     */
    public static class EvSDKUserLoginQuicklyParam extends EvSDKOperationParam {
        public String userPhoneNumber; // 用户手机号
        public String phoneValidateCode; // 手机动态校验码
    }

    private static EvSDKUserLoginQuickly mInstance = null;

    public static EvSDKUserLoginQuickly getInstance() {
        if (null == mInstance) {
            mInstance = new EvSDKUserLoginQuickly();
        }
        return mInstance;
    }

    @Override
    protected void onStart(OperationEvent userInfo) {
        super.onStart(userInfo);

        // The cast requires an EvSDKUserLoginQuicklyParam, and a null param throws
        // NullPointerException at the field reads below.
        EvSDKUserLoginQuicklyParam param = (EvSDKUserLoginQuicklyParam) userInfo.param;
        // 填充协议包体内容
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P548";
        packet.retMsgId = "P549";
        packet.sendBodyAttrs.put("userphonenumber", param.userPhoneNumber);
        packet.sendBodyAttrs.put("phonevalidatecode", param.phoneValidateCode);

        packet.userInfo = userInfo;
        packet.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(packet);
    }

    // 协议层返回回调
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            OperationEvent userInfo = (OperationEvent) packet.userInfo;

            EvSDKUserLoginQuicklyResult result = (EvSDKUserLoginQuicklyResult) createResult();
            // Set before the branch, so the inner code reaches the caller on success as well as on
            // failure.
            result.logicErrorCode = packet.mInnerErrorCode;
            if (packet.errorCode != 0) {
                result.logicErrorMessage = packet.errorMsg;
                result.resultType = OperationResult.ResultType.Failed;
            } else {
                result.resultType = OperationResult.ResultType.Success;
                result.userId = packet.recvBodyAttrs.get("userid");
                InnerUserLoginState.setUserId(result.userId);

                // Starts at 0 so that a missing or non-numeric flag means not newly created. A
                // null value or text such as "yes" makes valueOf throw, the exception is
                // swallowed, and the value stays 0.
                int userNewlyCreatedDigit = 0;
                try {
                    userNewlyCreatedDigit = Integer.valueOf(packet.recvBodyAttrs
                            .get("usernewlycreated"));
                } catch (Exception e) {
                    // 无法解析时按未新建用户处理
                }

                // Any nonzero number counts as created: "1" or "2" give true, and "0" gives false.
                if (0 == userNewlyCreatedDigit) {
                    result.userNewlyCreated = false;
                } else {
                    result.userNewlyCreated = true;
                }
            }

            notifyFinish(userInfo.callback, result);
        }
    };
    
    private static final String TAG = EvSDKUserLoginQuickly.class.getSimpleName();
}

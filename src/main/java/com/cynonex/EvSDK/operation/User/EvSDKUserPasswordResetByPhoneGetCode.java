/*
 * Asks the server for a password-reset code for a phone number. getInstance hands out one shared
 * operation. onStart turns the param's phone number into a P530 packet that expects a P531 reply.
 * The shared listener maps the reply's error code into a result and hands it to the event's
 * callback. The OperationEvent travels in the packet's userInfo, so the listener finds its
 * callback without any per-request field on the singleton.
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
 * 通过手机号获取密码重置码
 */
public class EvSDKUserPasswordResetByPhoneGetCode extends EvSDKOperation {

    /**
     * Created lazily by the first getInstance call and then reused for every request.
     */
    private static EvSDKUserPasswordResetByPhoneGetCode mInstance = null;
    private static final String TAG = EvSDKUserPasswordResetByPhoneGetCode.class.getSimpleName();

    /**
     * 单例方法
     */
    public static EvSDKUserPasswordResetByPhoneGetCode getInstance() {
        // Only the first call builds the object, so every caller shares the same listener
        // instance.
        if (null == mInstance) {
            mInstance = new EvSDKUserPasswordResetByPhoneGetCode();
        }
        return mInstance;
    }

    /**
     * 入参类
     */
    public static class EvSDKUserPasswordResetByPhoneGetCodeParam extends EvSDKOperationParam {
        public String userPhoneNumber; // 手机号
    }

    /**
     * 结果类
     */
    public static class EvSDKUserPasswordResetByPhoneGetCodeResult extends EvSDKOperationResult {

    }

    /**
     * One listener serves every request; it keeps no state of its own and reads everything it
     * needs from the packet.
     */
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket netPacket) {
            // onStart stored the event here before sending, and this cast relies on that.
            OperationEvent evt = (OperationEvent) netPacket.userInfo;

            // The cast requires createResult to return this operation's own result type.
            EvSDKUserPasswordResetByPhoneGetCodeResult result = (EvSDKUserPasswordResetByPhoneGetCodeResult) createResult();

            // Copied on both success and failure, so callers can inspect it either way.
            result.logicErrorCode = netPacket.mInnerErrorCode;
            // Any non-zero errorCode counts as failure, and the server message is copied only in
            // that case.
            if (netPacket.errorCode != 0) {
                result.resultType = ResultType.Failed;
                result.logicErrorMessage = netPacket.errorMsg;
            } else {
                result.resultType = ResultType.Success;
            }

            notifyFinish(evt.callback, result);
        }
    };

    @Override
    protected void onStart(OperationEvent evt) {

        super.onStart(evt);

        // Callers must pass this operation's param class, or the cast throws ClassCastException.
        EvSDKUserPasswordResetByPhoneGetCodeParam param = (EvSDKUserPasswordResetByPhoneGetCodeParam) evt.param;

        Logger.info(TAG, "param:" + param.userPhoneNumber);

        EvNetPacket netPacket = new EvNetPacket();
        // msgId names the request, and retMsgId names the reply that will carry the answer back.
        netPacket.msgId = "P530";
        netPacket.retMsgId = "P531";

        netPacket.sendBodyAttrs.put("userphonenumber", param.userPhoneNumber);

        // userInfo and listener must be set before send, because the reply handling reads both of
        // them.
        netPacket.userInfo = evt;
        netPacket.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(netPacket);

    }


}

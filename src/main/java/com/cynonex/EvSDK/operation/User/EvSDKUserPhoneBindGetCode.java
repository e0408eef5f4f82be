/*
 * Requests a code for binding a phone number to a user. The userId and number go out as P526, and
 * a P527 reply is expected. Like the sibling operations, the listener maps a non-zero errorCode to
 * Failed. In addition it sorts failures for the caller: errorCode 701 becomes AlreadyBind and any
 * other non-zero code becomes Unknown. On success errorType is never assigned, so callers should
 * read it only when resultType is Failed.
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
 * 获取手机绑定码
 */
public class EvSDKUserPhoneBindGetCode extends EvSDKOperation {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static EvSDKUserPhoneBindGetCode mInstance = null;
    private static final String TAG = EvSDKUserPhoneBindGetCode.class.getSimpleName();

    /**
     * 单例方法
     */
    public static EvSDKUserPhoneBindGetCode getInstance() {
        if (null == mInstance) {
            mInstance = new EvSDKUserPhoneBindGetCode();
        }
        return mInstance;
    }

    /**
     * 入参类
     */
    public static class EvSDKUserPhoneBindGetCodeParam extends EvSDKOperationParam {
        public String userPhoneNumber; // 手机号
        public String userId; // 用户ID
    }

    /**
     * 结果类
     */
    public static class EvSDKUserPhoneBindGetCodeResult extends EvSDKOperationResult {

        /**
         * Assigned only on failure; the success path never sets it.
         */
        public EvSDKUserPhoneBindErrorType errorType; // 错误提示

    }

    /**
     * 绑定手机功能失败归类
     */
    public enum EvSDKUserPhoneBindErrorType{
        EvSDKUserPhoneBindErrorTypeUnknown, // 其它失败情况
        EvSDKUserPhoneBindErrorTypeAlreadyBind, // 手机已经绑定
    }

    /**
     * One listener for all requests; each request's event comes back through netPacket.userInfo.
     */
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket netPacket) {
            OperationEvent evt = (OperationEvent) netPacket.userInfo;

            // The cast requires createResult to produce EvSDKUserPhoneBindGetCodeResult.
            EvSDKUserPhoneBindGetCodeResult result = (EvSDKUserPhoneBindGetCodeResult) createResult();

            result.logicErrorCode = netPacket.mInnerErrorCode;
            // Read once into a local so the failure check and the 701 check use the same value.
            int errorCode = netPacket.errorCode;
            if (errorCode != 0) {
                result.resultType = ResultType.Failed;
                // For example, errorCode 701 gives AlreadyBind, while 702 or -1 gives Unknown.
                if(errorCode == 701){ // 手机已经绑定的错误码
                    result.errorType = EvSDKUserPhoneBindErrorType.EvSDKUserPhoneBindErrorTypeAlreadyBind;
                }else{
                    result.errorType = EvSDKUserPhoneBindErrorType.EvSDKUserPhoneBindErrorTypeUnknown;
                }
                // The server message is kept for both kinds of failure, not only for Unknown.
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

        // Callers must pass EvSDKUserPhoneBindGetCodeParam, or this cast throws.
        EvSDKUserPhoneBindGetCodeParam param = (EvSDKUserPhoneBindGetCodeParam) evt.param;

        Logger.info(TAG, "param:" + param.userId);

        EvNetPacket netPacket = new EvNetPacket();
        netPacket.msgId = "P526";
        netPacket.retMsgId = "P527";

        // Both values are sent as given, so a null userId or number is passed on to the body map
        // unchecked.
        netPacket.sendBodyAttrs.put("userid", param.userId);
        netPacket.sendBodyAttrs.put("userphonenumber", param.userPhoneNumber);

        // Set before send so the reply can reach this operation's listener and the original
        // callback.
        netPacket.userInfo = evt;
        netPacket.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(netPacket);

    }
}

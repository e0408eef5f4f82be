/*
 * Sends a phone number to the server as message P546 and reports only whether the P547 reply
 * succeeded. No reply body field is read, so the result carries only the status and error fields.
 * onStart builds the packet from the param, attaches the event and the shared listener, and
 * EvNetProxy delivers the reply to that listener. The listener builds the result and hands it to
 * the event's callback through notifyFinish. Unlike the login operations, it leaves
 * InnerUserLoginState untouched.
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
 * 请求快速登录的校验码操作
 */
public class EvSDKUserLoginQuicklyGetCode extends EvSDKOperation {

    /**
     * 操作结果
     */
    public static class EvSDKUserLoginQuicklyGetCodeResult extends EvSDKOperationResult {

    }

    /**
     * 操作参数
     */
    public static class EvSDKUserLoginQuicklyGetCodeParam extends EvSDKOperationParam {

        public String userPhoneNumber; // 用户手机号码
    }

    /**
     * Created on the first call and then reused. Its single listener can serve every request
     * because each packet carries its own event.
     */
    private static EvSDKUserLoginQuicklyGetCode mInstance = null;
    public static EvSDKUserLoginQuicklyGetCode getInstance(){
        if (null == mInstance) {
            mInstance = new EvSDKUserLoginQuicklyGetCode();
        }
        return mInstance;
    }

    // 开始请求
    protected void onStart(OperationEvent userInfo) {
        super.onStart(userInfo);

        EvSDKUserLoginQuicklyGetCodeParam param = (EvSDKUserLoginQuicklyGetCodeParam)(userInfo.param);

        Logger.info(TAG, "param:"+param.userPhoneNumber);

        // 填充协议包体内容
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P546";
        packet.retMsgId = "P547";
        packet.sendBodyAttrs.put("userphonenumber", param.userPhoneNumber);

        packet.userInfo = userInfo;
        packet.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(packet);
    }

    // 协议层返回回调
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        public void onRecv(EvNetPacket packet) {
            OperationEvent userInfo = (OperationEvent)(packet.userInfo);

            // The cast assumes createResult yields this operation's result type; otherwise it
            // throws ClassCastException.
            EvSDKUserLoginQuicklyGetCodeResult result = (EvSDKUserLoginQuicklyGetCodeResult)createResult();
            result.logicErrorCode = packet.mInnerErrorCode;
            if (packet.errorCode != 0){
                result.resultType = OperationResult.ResultType.Failed;
                result.logicErrorMessage = packet.errorMsg;
            }
            else{
                result.resultType = OperationResult.ResultType.Success;
            }

            notifyFinish(userInfo.callback, result);
        }
    };

    private static final String TAG = EvSDKUserLoginQuicklyGetCode.class.getSimpleName();
}

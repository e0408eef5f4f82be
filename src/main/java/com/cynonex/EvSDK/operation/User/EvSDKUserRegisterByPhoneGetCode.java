/*
 * Asks the server to send a registration verification code to a phone number. onStart puts the
 * number into a P502 packet, names P503 as the reply, attaches the operation event and sends the
 * packet through the network proxy. When the reply arrives, the listener builds a result and marks
 * it Success or Failed from the packet's error code. On failure it classifies the error, so
 * callers can tell an already registered number apart from other failures. On success the result
 * carries only its type and the inner error code.
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;

/**
 * 获取注册手机验证码
 *
 */
public class EvSDKUserRegisterByPhoneGetCode extends EvSDKOperation {

    //####################枚举定义#######################
    //错误类型
    public enum EvSDKUserRegisterByPhoneErrorType {
        EvSDKUserRegisterByPhoneErrorTypeUnknown,
        EvSDKUserRegisterByPhoneErrorTypeAlreadyRegister //手机号已经注册
    }

    //####################操作参数#######################
    public static class EvSDKUserRegisterByPhoneGetCodeParam extends EvSDKOperationParam {
        //用户手机号
        public String userPhoneNumber;
    }

    //####################返回结果#######################
    public static class EvSDKUserRegisterByPhoneGetCodeResult extends EvSDKOperationResult {
        //错误类型
        public EvSDKUserRegisterByPhoneErrorType errorType;
    }

    //####################方法定义#######################
    private static final String TAG = EvSDKUserRegisterByPhoneGetCode.class.getSimpleName();

    private static EvSDKUserRegisterByPhoneGetCode mInstance = null;

    /**
     * 单例
     * @return 返回实例对象
     */
    public static EvSDKUserRegisterByPhoneGetCode getInstance() {
        if(mInstance == null) {
            mInstance = new EvSDKUserRegisterByPhoneGetCode();
        }

        return mInstance;
    }

    /***************************重写父类方法************************/
    @Override
    protected void onStart(EvSDKRequest.OperationEvent operationEvent) {

        super.onStart(operationEvent);

        EvSDKUserRegisterByPhoneGetCodeParam param = (EvSDKUserRegisterByPhoneGetCodeParam)operationEvent.param;

        // Unlike the register operation, this one writes the phone number to the log in full.
        Logger.info(TAG, "param:" + param.userPhoneNumber);

        EvNetPacket evNetPacket = new EvNetPacket();
        evNetPacket.msgId = "P502";
        evNetPacket.retMsgId = "P503";
        evNetPacket.sendBodyAttrs.put("userphonenumber", param.userPhoneNumber);

        // The event rides on the packet so the shared listener below can reach this request's
        // callback.
        evNetPacket.userInfo = operationEvent;
        evNetPacket.listener = mOnRecvListener;

        EvNetProxy.getInstance().send(evNetPacket);
    }


    /***************************私有方法************************/
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket evNetPacket) {

            EvSDKRequest.OperationEvent operationEvent = (EvSDKRequest.OperationEvent)evNetPacket.userInfo;
            final EvSDKUserRegisterByPhoneGetCodeResult ret = (EvSDKUserRegisterByPhoneGetCodeResult)createResult();
            // The inner error code is copied whether or not the request failed.
            ret.logicErrorCode = evNetPacket.mInnerErrorCode;

            if(evNetPacket.errorCode != 0) {

                ret.resultType = EvSDKRequest.OperationResult.ResultType.Failed;
                ret.logicErrorMessage = evNetPacket.errorMsg;

                //分析返回错误类型
                if(evNetPacket.errorCode == 700) {
                    // Only a packet error code of exactly 700 maps to AlreadyRegister; any other
                    // nonzero code, for example 500, falls to Unknown.
                    ret.errorType = EvSDKUserRegisterByPhoneErrorType.EvSDKUserRegisterByPhoneErrorTypeAlreadyRegister;
                } else {
                    ret.errorType = EvSDKUserRegisterByPhoneErrorType.EvSDKUserRegisterByPhoneErrorTypeUnknown;
                }

            } else {

                // errorType is assigned only in the failure branch, so a success result leaves it
                // untouched.
                ret.resultType = EvSDKRequest.OperationResult.ResultType.Success;
            }

            notifyFinish(operationEvent.callback, ret);
        }
    };
}

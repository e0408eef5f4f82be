/*
 * Registers a user by phone number. onStart copies the verification code, phone number, nickname
 * and password from the param into a P504 packet, names P505 as the reply, and sends it through
 * the shared network proxy. The operation event travels in the packet's userInfo, so the receive
 * listener can find the caller's callback when the reply arrives. The listener turns the reply
 * into a register result. On success it stores the returned id as the logged-in user through
 * InnerUserLoginState before notifying the caller.
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.data.User.EvSDKUserDetailInfo;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;

/**
 * 注册（手机号注册）
 *
 */
public class EvSDKUserRegisterByPhone extends EvSDKOperation {

    //####################操作参数#######################
    public static class EvSDKUserRegisterByPhoneParam extends EvSDKOperationParam {
        //用户密码
        public String userPassword;

        //用户详细信息，手机号和用户昵称有效
        public final EvSDKUserDetailInfo userDetailInfo = new EvSDKUserDetailInfo();

        //手机验证码
        public String phoneValidateCode;
    }

    //####################返回结果#######################
    public static class EvSDKUserRegisterByPhoneResult extends EvSDKOperationResult {
        //注册成功获得的用户ID
        public String userId;
    }

    //####################方法定义#######################
    private static final String TAG = EvSDKUserRegisterByPhone.class.getSimpleName();

    /**
     * Created lazily by getInstance, so every request made through getInstance shares this one
     * object and its receive listener.
     */
    private static EvSDKUserRegisterByPhone mInstance = null;

    /**
     * 单例
     * @return 返回实例对象
     */
    public static EvSDKUserRegisterByPhone getInstance() {
        if(mInstance == null) {
            mInstance = new EvSDKUserRegisterByPhone();
        }

        return mInstance;
    }

    /***************************重写父类方法************************/
    @Override
    protected void onStart(EvSDKRequest.OperationEvent operationEvent) {

        super.onStart(operationEvent);

        // The cast requires callers to pass an EvSDKUserRegisterByPhoneParam. The nickname is read
        // from userDetailInfo's nested userInfo, so that object must be non-null here.
        EvSDKUserRegisterByPhoneParam param = (EvSDKUserRegisterByPhoneParam) operationEvent.param;

        //验证码不写入日志
        Logger.info(TAG, "param:***");

        EvNetPacket evNetPacket = new EvNetPacket();
        evNetPacket.msgId = "P504";
        evNetPacket.retMsgId = "P505";
        evNetPacket.sendBodyAttrs.put("phonevalidatecode", param.phoneValidateCode);
        evNetPacket.sendBodyAttrs.put("userphonenumber", param.userDetailInfo.userPhoneNumber);
        evNetPacket.sendBodyAttrs.put("usernickname", param.userDetailInfo.userInfo.userNickName);
        evNetPacket.sendBodyAttrs.put("userpassword", param.userPassword);

        // The event is stored on the packet so that onRecv can recover it and its callback;
        // without it, the reply could not be routed back to the caller.
        evNetPacket.userInfo = operationEvent;
        evNetPacket.listener = mOnRecvListener;

        EvNetProxy.getInstance().send(evNetPacket);
    }


    /***************************私有方法************************/
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket evNetPacket) {

            EvSDKRequest.OperationEvent operationEvent = (EvSDKRequest.OperationEvent)evNetPacket.userInfo;
            final EvSDKUserRegisterByPhoneResult ret = (EvSDKUserRegisterByPhoneResult)createResult();
            // The inner error code is copied on both paths, so a successful result also carries
            // whatever code the packet holds.
            ret.logicErrorCode = evNetPacket.mInnerErrorCode;

            if(evNetPacket.errorCode != 0) {

                ret.logicErrorMessage = evNetPacket.errorMsg;
                ret.resultType = EvSDKRequest.OperationResult.ResultType.Failed;
            } else {

                ret.resultType = EvSDKRequest.OperationResult.ResultType.Success;
				
				// The new id comes from the reply body's userid attribute. setUserId then makes it
				// the current login id, and the id that was current before becomes the last login
				// id.
				ret.userId = evNetPacket.recvBodyAttrs.get("userid");

                //保存为当前登录userID
                InnerUserLoginState.setUserId(ret.userId);

            }

            notifyFinish(operationEvent.callback, ret);

        }
    };

}

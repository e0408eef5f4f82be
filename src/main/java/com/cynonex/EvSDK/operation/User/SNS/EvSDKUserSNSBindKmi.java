/*
 * Binds a third-party SNS account to an existing user by sending request P540 with the SNS
 * credentials and the user id, then waiting for reply P541. onStart builds and sends the packet
 * and carries the operation event inside it, so the shared listener can later recover the caller's
 * callback. On reply, the listener turns the packet's error fields into a result. On success it
 * also drops the cached result of EvSDKUserSNSInfoGetter, so the next lookup asks the server
 * again.
 */
package com.cynonex.EvSDK.operation.User.SNS;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.data.User.EvSDKUserSNSAccessInfo;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvSDK.operation.common.EvSDKUserUtil;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;

/**
 * 绑定sns，协议号 P540 / P541
 */
public class EvSDKUserSNSBindKmi extends EvSDKOperation{

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static EvSDKUserSNSBindKmi mInstance = null;
    private static final String TAG = EvSDKUserSNSBindKmi.class.getSimpleName();

    public static EvSDKUserSNSBindKmi getInstance() {
        if (mInstance == null) {
            mInstance = new EvSDKUserSNSBindKmi();
        }
        return mInstance;
    }

    public static class EvSDKUserSNSBindKmiParam extends EvSDKOperationParam {
        public String userId;
        public final EvSDKUserSNSAccessInfo snsAccessInfo = new EvSDKUserSNSAccessInfo();
    }

    public static class EvSDKUserSNSBindKmiResult extends EvSDKOperationResult {
    }

    @Override
    protected void onStart(EvSDKRequest.OperationEvent event) {
        super.onStart(event);
        EvSDKUserSNSBindKmiParam param = (EvSDKUserSNSBindKmiParam) event.param;
        Logger.i0(TAG, "param:" + param.snsAccessInfo.snsAppId);

        // 发送网络协议包
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P540";
        packet.retMsgId = "P541";
        // Maps the SNS type enum to the code string that the server expects in the snstype
        // attribute.
        String strSnsType = EvSDKUserUtil.getUserSNSTypeToInt(param.snsAccessInfo.snsType);
        packet.sendBodyAttrs.put("snstype", strSnsType);
        packet.sendBodyAttrs.put("snsappid", param.snsAccessInfo.snsAppId);
        packet.sendBodyAttrs.put("snsuserid", param.snsAccessInfo.snsUserId);
        packet.sendBodyAttrs.put("snsaccesstoken", param.snsAccessInfo.snsAccessToken);
        packet.sendBodyAttrs.put("snsnickname", param.snsAccessInfo.snsNickName);
        packet.sendBodyAttrs.put("userid", param.userId);
        // Stashing the event in the packet is what lets onRecv find the callback, since one
        // listener field serves every request.
        packet.userInfo = event;
        packet.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(packet);
    }

    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket packet) {
            EvSDKRequest.OperationEvent event = (EvSDKRequest.OperationEvent) packet.userInfo;

            EvSDKUserSNSBindKmiResult result = (EvSDKUserSNSBindKmiResult) createResult();

            // The inner error code is copied for both outcomes; only errorCode decides between
            // Failed and Success.
            result.logicErrorCode = packet.mInnerErrorCode;
            if (0 != packet.errorCode) {
                result.resultType = EvSDKRequest.OperationResult.ResultType.Failed;
                result.logicErrorMessage = packet.errorMsg;
            } else {
                // Success rests only on errorCode being 0; the reply body is not read for a bind.
                result.resultType = EvSDKRequest.OperationResult.ResultType.Success;
                // SNS信息缓存失效
                EvSDKUserSNSInfoGetter.getInstance().clearCache();
            }

            notifyFinish(event.callback, result);
        }

    };

}

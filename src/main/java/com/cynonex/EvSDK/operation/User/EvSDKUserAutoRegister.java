/*
 * Sends an automatic user registration request through EvNetProxy and leaves completion to
 * EvSDKUserAutoRegisterRecvListener. onStart builds a packet from the caller's device token, the
 * previous user id and device identifiers, then sends it. The OperationEvent rides along as
 * packet.userInfo so the reply can be traced back to its task. Callers use the one lazily created
 * instance from getInstance.
 */
package com.cynonex.EvSDK.operation.User;

import android.os.Build;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.UniqueDeviceTagUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.Logger;

/**
 * 用户自动注册
 * 
 */
public class EvSDKUserAutoRegister extends EvSDKOperation
{
    /**
     * 操作参数
     * 
     */
    public static class EvSDKUserAutoRegisterParam extends EvSDKOperationParam
    {
        /**
         * 设备token
         */
        public String deviceToken;

        /**
         * 老用户ID
         */
        public String userIdOld;

    }

    /**
     * 操作结果
     * 
     */
    public static class EvSDKUserAutoRegisterResult extends EvSDKOperationResult
    {
        /**
         * 用户ID
         */
        public String userId;
    }

    /**
     * One listener serves every request this instance sends. Per-request state travels in
     * packet.userInfo, not in the listener.
     */
    private final IOnNetRecvListener mOnRecvListener = new EvSDKUserAutoRegisterRecvListener(this);

    private static final String TAG = "EvSDKUserAutoRegister";

    private static EvSDKUserAutoRegister mInstance = null;

    public static EvSDKUserAutoRegister getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new EvSDKUserAutoRegister();
        }

        return mInstance;
    }

    @Override
    protected void onStart(OperationEvent event)
    {
        super.onStart(event);

        // Assumes the request param is an EvSDKUserAutoRegisterParam. Any other type throws
        // ClassCastException here.
        EvSDKUserAutoRegisterParam param = ((EvSDKUserAutoRegisterParam) (event.param));

        Logger.i0(TAG, "param:" + param.deviceToken);

        EvNetPacket packet = new EvNetPacket();

        packet.msgId = "P506";
        packet.retMsgId = "P507";
        packet.sendBodyAttrs.put("devicetoken", param.deviceToken);
        // userIdOld is put into the body unchecked and may be null.
        packet.sendBodyAttrs.put("lastuserid", param.userIdOld);
        packet.sendBodyAttrs.put("imei", UniqueDeviceTagUtil.getIMEI());
        packet.sendBodyAttrs.put("androidid", UniqueDeviceTagUtil.getAndroidId());
        // The hwid attribute carries the device model string from Build.MODEL.
        packet.sendBodyAttrs.put("hwid", Build.MODEL);
        packet.sendBodyAttrs.put("randnum", UniqueDeviceTagUtil.getRandString());
        // The listener reads this event back to get the taskId it passes to notifyFinish.
        packet.userInfo = event;
        packet.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(packet);
    }

}

/*
 * Asks the server whether a given user id came from automatic registration. onStart sends a packet
 * holding only the user id through EvNetProxy, with the OperationEvent stored in packet.userInfo.
 * EvSDKUserAutoRegisterGetterRecvListener turns the reply into an
 * EvSDKUserAutoRegisterGetterResult and finishes the task. getInstance hands out one lazily
 * created instance.
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.Logger;

/**
 * 获取是否自动注册用户
 * 
 */
public class EvSDKUserAutoRegisterGetter extends EvSDKOperation
{
    /**
     * 操作参数
     * 
     */
    public static class EvSDKUserAutoRegisterGetterParam extends EvSDKOperationParam
    {
        /**
         * 用户ID
         */
        public String userId;
    }

    /**
     * 操作结果
     * 
     */
    public static class EvSDKUserAutoRegisterGetterResult extends EvSDKOperationResult
    {
        /**
         * 是否自动注册用户
         */
        public boolean userIsAutoRegister;
    }

    /**
     * Shared by every request from this instance. Each reply finds its own task through
     * packet.userInfo.
     */
    private final IOnNetRecvListener mOnRecvListener = new EvSDKUserAutoRegisterGetterRecvListener(this);

    private static final String TAG = "EvSDKUserAutoRegisterGetter";

    private static EvSDKUserAutoRegisterGetter mInstance = null;

    public static EvSDKUserAutoRegisterGetter getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new EvSDKUserAutoRegisterGetter();
        }

        return mInstance;
    }

    @Override
    protected void onStart(OperationEvent event)
    {
        super.onStart(event);

        // Assumes the request param is an EvSDKUserAutoRegisterGetterParam. Any other type throws
        // ClassCastException.
        EvSDKUserAutoRegisterGetterParam param = ((EvSDKUserAutoRegisterGetterParam) (event.param));

        Logger.i0(TAG, "param:" + param.userId);

        EvNetPacket packet = new EvNetPacket();

        packet.msgId = "P544";
        packet.retMsgId = "P545";
        packet.sendBodyAttrs.put("userid", param.userId);
        // Lets the listener recover the taskId when the reply arrives.
        packet.userInfo = event;
        packet.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(packet);
    }

}

/*
 * Saves a user's privacy settings. onStart puts the userid in the body and adds one record per
 * entry of userPrivacyList, each with privacyid and privacyvalue "1" or "0". The request goes out
 * as P536 and expects a P537 reply. On success the listener clears EvSDKUserPrivacyGetter's cache
 * so the next read fetches fresh settings. On failure the cache is left as it was.
 */
package com.cynonex.EvSDK.operation.User;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.data.User.EvSDKUserPrivacyInfo;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置用户隐私设置
 */
public class EvSDKUserPrivacySetter extends EvSDKOperation {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static EvSDKUserPrivacySetter mInstance = null;
    private static final String TAG = EvSDKUserPrivacySetter.class.getSimpleName();

    /**
     * 单例方法
     */
    public static EvSDKUserPrivacySetter getInstance() {
        if (null == mInstance) {
            mInstance = new EvSDKUserPrivacySetter();
        }
        return mInstance;
    }

    /**
     * 入参类
     */
    public static class EvSDKUserPrivacySetterParam extends EvSDKOperationParam {
        public String userId; // 用户ID
        /**
         * Final and created empty, so callers add entries to it instead of replacing it; an empty
         * list sends no records.
         */
        public final List<EvSDKUserPrivacyInfo> userPrivacyList = new ArrayList<EvSDKUserPrivacyInfo>(); //用户隐私设置列表
    }

    /**
     * 结果类
     */
    public static class EvSDKUserPrivacySetterResult extends EvSDKOperationResult {

    }

    /**
     * One listener for every request; the event comes back through netPacket.userInfo.
     */
    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket netPacket) {
            OperationEvent evt = (OperationEvent) netPacket.userInfo;

            EvSDKUserPrivacySetterResult result = (EvSDKUserPrivacySetterResult) createResult();

            result.logicErrorCode = netPacket.mInnerErrorCode;
            if (netPacket.errorCode != 0) {
                result.resultType = ResultType.Failed;
                result.logicErrorMessage = netPacket.errorMsg;
            } else {
                result.resultType = ResultType.Success;
                // Clearing happens only after the server accepts the write, so a failed save keeps
                // the cached settings.
                EvSDKUserPrivacyGetter.getInstance().clearCache();
            }

            notifyFinish(evt.callback, result);
        }
    };

    @Override
    protected void onStart(OperationEvent evt) {

        super.onStart(evt);

        // Callers must pass EvSDKUserPrivacySetterParam, or this cast throws.
        EvSDKUserPrivacySetterParam param = (EvSDKUserPrivacySetterParam) evt.param;

        Logger.info(TAG, "param:" + param.userId);

        EvNetPacket netPacket = new EvNetPacket();
        netPacket.msgId = "P536";
        netPacket.retMsgId = "P537";

        netPacket.sendBodyAttrs.put("userid", param.userId);

        // The size is read once, so the list must not change while the records are being built.
        int size = param.userPrivacyList.size();
        for (int i = 0; i < size; i++) {
            JsonParams obj = new JsonParams();

            obj.put("privacyid", param.userPrivacyList.get(i).privacyId);
            // true is sent as "1" and false as "0", which the getter reads back with its
            // zero-means-false rule.
            obj.put("privacyvalue", param.userPrivacyList.get(i).privacyValue ? "1" : "0");

            // Records keep the order of userPrivacyList.
            netPacket.sendRecords.add(obj);
        }

        // Set before send because onRecv needs the event to find the callback.
        netPacket.userInfo = evt;
        netPacket.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(netPacket);

    }
}

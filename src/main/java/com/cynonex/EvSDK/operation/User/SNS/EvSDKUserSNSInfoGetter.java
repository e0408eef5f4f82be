/*
 * Fetches a user's SNS binding state by sending request P542 with the user id and turning each
 * record of reply P543 into an EvSDKUserSNSInfo. onStart sends the packet with the operation event
 * attached. The shared listener builds the result from the reply and passes it to the event's
 * callback. The constructor turns on the base operation's result caching, and EvSDKUserSNSBindKmi
 * clears that cache after a successful bind.
 */
package com.cynonex.EvSDK.operation.User.SNS;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.data.User.EvSDKUserSNSInfo;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvSDK.operation.common.EvSDKUserUtil;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * sns信息获取，协议号P542 / P543
 */

public class EvSDKUserSNSInfoGetter extends EvSDKOperation {

    private static EvSDKUserSNSInfoGetter mInstance = null;
    private static final String TAG = EvSDKUserSNSInfoGetter.class.getSimpleName();

    public static EvSDKUserSNSInfoGetter getInstance() {
        if (mInstance == null) {
            mInstance = new EvSDKUserSNSInfoGetter();
        }
        return mInstance;
    }

    public static class EvSDKUserSNSInfoGetterParam extends EvSDKOperationParam {
        public String userId;
    }

    public static class EvSDKUserSNSInfoGetterResult extends EvSDKOperationResult {
        /**
         * Filled only on success, with one entry per reply record in reply order; it stays empty
         * when the request fails.
         */
        public final List<EvSDKUserSNSInfo> userSNSInfoList = new ArrayList<EvSDKUserSNSInfo>();
    }

    /**
     * 构造函数
     */
    private EvSDKUserSNSInfoGetter() {
        // These caching fields are inherited from EvSDKOperation. Results are added to the cache
        // automatically, at most one entry is kept, and entries expire after 300 in the base
        // class's time units.
        autoAddToCache = true;
        maxCacheSize = 1;
        cacheExpireTime = 300;
    }

    @Override
    protected void onStart(EvSDKRequest.OperationEvent event) {
        super.onStart(event);
        EvSDKUserSNSInfoGetterParam param = (EvSDKUserSNSInfoGetterParam) event.param;
        Logger.i0(TAG, "param:" + param.userId);

        // 发送网络协议包
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P542";
        packet.retMsgId = "P543";
        packet.sendBodyAttrs.put("userid", param.userId);
        // The listener is shared, so the event has to travel with the packet for onRecv to reach
        // the right callback.
        packet.userInfo = event;
        packet.listener = mOnRecvListener;
        EvNetProxy.getInstance().send(packet);
    }

    private IOnNetRecvListener mOnRecvListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket packet) {
            EvSDKRequest.OperationEvent event = (EvSDKRequest.OperationEvent) packet.userInfo;

            EvSDKUserSNSInfoGetterResult result = (EvSDKUserSNSInfoGetterResult) createResult();
            // The inner error code is kept on both branches; only errorCode chooses Failed or
            // Success.
            result.logicErrorCode = packet.mInnerErrorCode;
            if (0 != packet.errorCode) {
                result.resultType = EvSDKRequest.OperationResult.ResultType.Failed;
                result.logicErrorMessage = packet.errorMsg;
            } else {
                result.resultType = EvSDKRequest.OperationResult.ResultType.Success;
                // Each record becomes one entry, so an empty record list still gives a successful
                // result with an empty list.
                for (JsonParams record : packet.recvRecords) {
                    EvSDKUserSNSInfo userSNSInfo = new EvSDKUserSNSInfo();
                    int snstype;
                    // A missing or non-numeric snstype makes Integer.valueOf throw, and the type
                    // falls back to -1 before enum mapping; for example, "3" maps as 3 and "abc"
                    // maps as -1.
                    try {
                        snstype = Integer.valueOf(record.getString("snstype"));
                    } catch (Exception exception) {
                        snstype = -1;
                    }
                    userSNSInfo.snsType = EvSDKUserUtil.getUserSNSTypeToEnum(snstype);
                    int snsconnected;
                    try {
                        // A missing or non-numeric flag counts as 0, which means not connected.
                        snsconnected = Integer.valueOf(record.getString("snsconnected"));
                    } catch (Exception exception) {
                        snsconnected = 0;
                    }
                    // Any nonzero value means connected: "1" or "2" gives true, while "0" or an
                    // unparseable value gives false.
                    if (0 == snsconnected) {
                        userSNSInfo.snsConnected = false;
                    } else {
                        userSNSInfo.snsConnected = true;
                    }
                    result.userSNSInfoList.add(userSNSInfo);
                }
            }

            notifyFinish(event.callback, result);
        }

    };

}

/*
 * Asks the server for the count of new friend entries for a customer and returns that count as
 * text. onStart sends customerId in a P106 packet with reply id P107. recvListener fills a
 * NewAddFriendCountResult, marks it Failed for a nonzero code or Success with the reply's total,
 * logs the total, and hands the result with the original param to notifyFinish.
 */
package com.cynonex.Common.Operation.UserInfoOperation;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;

/**
 * 功能描述
 * 获取新增好友的条数
 */
public class NewAddFriendCountOperation extends EvSDKRequest {
    private static final String tag = "addfriend";

    public static NewAddFriendCountOperation instance = null;

    /**
     * Builds the instance on the first call only; after that, the same object is returned.
     */
    public static NewAddFriendCountOperation getInstance() {
        if (instance == null) {
            instance = new NewAddFriendCountOperation();
        }
        return instance;
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        NewAddFriendCountParam param = (NewAddFriendCountParam)event.param;

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P106";
        packet.retMsgId = "P107";
        packet.sendBodyAttrs.put("customerid", param.customerId);
        packet.userInfo = param;
        packet.listener = recvListener;

        EvNetProxy.getInstance().send(packet);
    }

    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            OperationParam param = (OperationParam) packet.userInfo;
            // If the reply has no userInfo, the method returns before notifyFinish and no result
            // is reported.
            if (param == null) {
                return;
            }

            NewAddFriendCountResult result = (NewAddFriendCountResult) createResult();
            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;

            if (result.errorCode != 0) {
                result.resultType = OperationResult.ResultType.Failed;
            } else {
                result.resultType = OperationResult.ResultType.Success;
                // total is kept as the raw reply string and is not parsed, so callers must convert
                // it themselves.
                String total = packet.recvBodyAttrs.get("total");
                Logger.info(tag, "total:" + total);
                result.total = total;
            }

            notifyFinish(param, result);
        }
    };

    public static class NewAddFriendCountParam extends OperationParam {
        public String customerId = null;
        public boolean hasMsg = false;
        public boolean isCache = false;
    }

    public static class NewAddFriendCountResult extends OperationResult {
        public int errorCode = 0;
        public String errorMsg = null;

        public Object data = null;
        public String innerErrorCode = null; // 内部使用的返回值
        /**
         * Stays "0" on a failed reply, because total is only set on success.
         */
        public String total = "0";
    }
}

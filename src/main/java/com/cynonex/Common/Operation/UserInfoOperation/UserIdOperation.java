/*
 * Fetches one page of user ids for a customer as plain strings. onStart logs every param field and
 * sends customerId, startPos and num in a P100 packet with reply id P101. On success, recvListener
 * copies the id text of each reply record into idList, then passes the result with the original
 * param to notifyFinish. A failed reply leaves idList empty.
 */
package com.cynonex.Common.Operation.UserInfoOperation;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述
 * 获取用户Id列表
 * customerId: 用户Id号
 * startPos：开始的起始位置
 * num：请求的个数
 */
public class UserIdOperation extends EvSDKRequest {
    private static final String tag = "addfriend";

    private static UserIdOperation instance = null;

    /**
     * Creates the shared instance on first use and returns it on every later call.
     */
    public static UserIdOperation getInstance() {
        if (instance == null) {
            instance = new UserIdOperation();
        }
        return instance;
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        UserIdParam param = (UserIdParam)event.param;

        // hasMsg and isCache appear in this log line but are not put into the packet.
        Logger.info(tag, "id:" + param.customerId + ">startPos:"+ param.startPos + ">num:" + param.num + ">isCache:" + param.isCache + ">hasMsg:" + param.hasMsg);

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P100";
        packet.retMsgId = "P101";
        packet.sendBodyAttrs.put("customerid", param.customerId);
        packet.sendBodyAttrs.put("startpos", String.valueOf(param.startPos));
        // Paging values are sent as decimal text, so startPos 40 and num 20 go out as "40" under
        // startpos and "20" under requestnum.
        packet.sendBodyAttrs.put("requestnum", String.valueOf(param.num));
        packet.userInfo = param;
        packet.listener = recvListener;

        EvNetProxy.getInstance().send(packet);
    }

    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            OperationParam param = (OperationParam) packet.userInfo;
            // A reply without userInfo stops here, and no result is delivered for it.
            if (param == null) {
                return;
            }

            UserIdResult result = (UserIdResult) createResult();
            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;

            if (result.errorCode != 0) {
                result.resultType = OperationResult.ResultType.Failed;
            } else {
                result.resultType = OperationResult.ResultType.Success;

                for (JsonParams recordItem : packet.recvRecords) {
                    // Adds one id per reply record, in reply order; duplicate ids are kept as they
                    // come.
                    result.idList.add(recordItem.getText("id"));
                }
            }
            notifyFinish(param, result);
        }
    };

    public static class UserIdParam extends OperationParam {
        public String customerId = null;
        public int startPos = 0;
        public int num= 0;
        public boolean hasMsg = false;
        public boolean isCache = false;
    }

    public static class UserIdResult extends OperationResult {
        public int errorCode = 0;
        public String errorMsg = null;
        public Object data = null;
        public String innerErrorCode = null; // 内部使用的返回值
        /**
         * Final and allocated with the result, so it is never null even when no ids arrive.
         */
        public final List<String> idList = new ArrayList<String>();

    }
}

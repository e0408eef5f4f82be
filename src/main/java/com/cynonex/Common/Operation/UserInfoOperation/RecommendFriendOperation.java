/*
 * Fetches one page of recommended friends. onStart sends startPos and num as text in a P108 packet
 * with reply id P109, and no customer id is included. On success, recvListener makes a FriendItem
 * with id and source for each reply record and appends it to recommendList. It then passes the
 * result with the original param to notifyFinish.
 */
package com.cynonex.Common.Operation.UserInfoOperation;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;

/**
 * 功能描述
 * 推荐好友列表
 */
public class RecommendFriendOperation extends EvSDKRequest {

    private static RecommendFriendOperation instance = null;

    /**
     * The first call creates the shared instance, and every later call returns it.
     */
    public static RecommendFriendOperation getInstance() {
        if (instance == null) {
            instance = new RecommendFriendOperation();
        }
        return instance;
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        RecommendFriendParam param = (RecommendFriendParam)event.param;

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P108";
        packet.retMsgId = "P109";
        // Paging values go out as decimal text under startpos and requestnum, so startPos 0 and
        // num 15 are sent as "0" and "15".
        packet.sendBodyAttrs.put("startpos", String.valueOf(param.startPos));
        packet.sendBodyAttrs.put("requestnum", String.valueOf(param.num));
        packet.userInfo = param;
        packet.listener = recvListener;

        EvNetProxy.getInstance().send(packet);
    }

    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            OperationParam param = (OperationParam) packet.userInfo;
            // Returns without notifyFinish when the reply carries no userInfo, so nothing is
            // reported for that packet.
            if (param == null) {
                return;
            }

            RecommendFriendResult result = (RecommendFriendResult) createResult();
            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;

            // A nonzero code marks the result Failed and skips the records, leaving recommendList
            // empty.
            if (result.errorCode != 0) {
                result.resultType = OperationResult.ResultType.Failed;
            } else {
                result.resultType = OperationResult.ResultType.Success;

                for (JsonParams recordItem : packet.recvRecords) {
                    FriendItem friendItem = new FriendItem();
                    friendItem.id = recordItem.getText("id");
                    friendItem.source = recordItem.getText("source");
                    result.recommendList.add(friendItem);
                }
            }
            notifyFinish(param, result);
        }
    };

    public static class RecommendFriendParam extends OperationParam {
        public int startPos = 0;
        public int num= 0;
    }

    public static class RecommendFriendResult extends OperationResult {
        public int errorCode = 0;
        public String errorMsg = null;
        public Object data = null;
        public String innerErrorCode = null; // 内部使用的返回值
        /**
         * Created with each result, so callers get an empty list rather than null when nothing is
         * added.
         */
        public ArrayList<FriendItem> recommendList = new ArrayList<FriendItem>();
    }
}

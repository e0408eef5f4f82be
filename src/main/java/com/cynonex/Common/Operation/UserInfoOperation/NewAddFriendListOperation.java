/*
 * Fetches one page of new friend entries for a customer. onStart logs the paging values and sends
 * customerId, startPos and num in a P102 packet that awaits P103. On success, recvListener turns
 * each reply record into a FriendItem with id, content, isnew and isadd and collects them in
 * friendList. It then passes the result with the original param to notifyFinish. A failed reply
 * leaves friendList empty.
 */
package com.cynonex.Common.Operation.UserInfoOperation;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;

/**
 * 功能描述
 * 新的好友请求列表
 */
public class NewAddFriendListOperation extends EvSDKRequest {
    private static final String tag = "addfriend";

    private static NewAddFriendListOperation instance = null;

    /**
     * Lazily creates the single shared instance and returns the same object on every later call.
     */
    public static NewAddFriendListOperation getInstance() {
        if (instance == null) {
            instance = new NewAddFriendListOperation();
        }
        return instance;
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        NewAddFriendListParam param = (NewAddFriendListParam)event.param;

        Logger.info(tag, "id:" + param.customerId + ">startPos:"+ param.startPos + ">num:" + param.num);

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P102";
        packet.retMsgId = "P103";
        packet.sendBodyAttrs.put("customerid", param.customerId);
        // num is sent under the key requestnum, and both values go out as decimal text, so
        // startPos 20 and num 10 are sent as "20" and "10".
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
            // A packet without userInfo returns here with no notifyFinish call, so the caller gets
            // no result.
            if (param == null) {
                return;
            }

            NewAddFriendListResult result = (NewAddFriendListResult) createResult();
            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;

            if (result.errorCode != 0) {
                result.resultType = OperationResult.ResultType.Failed;
            } else {
                result.resultType = OperationResult.ResultType.Success;

                // Items are appended in the order the reply lists them; isNew and isAdd are stored
                // as text, not booleans.
                for (JsonParams recordItem : packet.recvRecords) {
                    FriendItem friendItem = new FriendItem();
                    friendItem.id = recordItem.getText("id");
                    friendItem.content = recordItem.getText("content");
                    friendItem.isNew = recordItem.getText("isnew");
                    friendItem.isAdd = recordItem.getText("isadd");
                    result.friendList.add(friendItem);
                }
            }
            notifyFinish(param, result);
        }
    };

    public static class NewAddFriendListParam extends OperationParam {
        public String customerId = null;
        public int startPos = 0;
        public int num= 0;
    }

    public static class NewAddFriendListResult extends OperationResult {
        public int errorCode = 0;
        public String errorMsg = null;
        public Object data = null;
        public String innerErrorCode = null; // 内部使用的返回值
        /**
         * Final and created with each result, so it is never null and onRecv only appends to it.
         */
        public final ArrayList<FriendItem> friendList = new ArrayList<FriendItem>();
    }
}

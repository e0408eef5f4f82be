/*
 * Sends one operation on a friend, chosen by operType, and reports whether the server returned a
 * zero error code. onStart copies friendId, operType and content into a P104 packet, logs them and
 * waits for P105. recvListener builds a FriendOperResult, marks it Failed for a nonzero code or
 * Success with the reply's value attribute, and passes it with the original param to notifyFinish.
 */
package com.cynonex.Common.Operation.UserInfoOperation;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;

/**
 * 功能描述
 * 对好友进行操作（如添加或删除）
 */
public class FriendOperOperation extends EvSDKRequest {
    private static final String tag = "addfriend";

    private static FriendOperOperation instance = null;

    /**
     * Creates the shared instance on first use; later calls return the same object.
     */
    public static FriendOperOperation getInstance() {
        if (instance == null) {
            instance = new FriendOperOperation();
        }
        return instance;
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        FriendOperParam param = (FriendOperParam)event.param;

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P104";
        packet.retMsgId = "P105";
        packet.sendBodyAttrs.put("friendid", param.friendId);
        packet.sendBodyAttrs.put("opertype", param.operType);
        packet.sendBodyAttrs.put("content", param.content);
        Logger.info(tag, "friendid:" + param.friendId + ",opertYpe:" + param.operType + ",content:" +param.content);
        packet.userInfo = param;
        packet.listener = recvListener;

        EvNetProxy.getInstance().send(packet);
    }

    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            OperationParam param = (OperationParam) packet.userInfo;
            // A reply whose userInfo is null ends here without notifyFinish, so no result is
            // delivered for it.
            if (param == null) {
                return;
            }

            FriendOperResult result = (FriendOperResult) createResult();
            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;

            if (result.errorCode != 0) {
                result.resultType = OperationResult.ResultType.Failed;
            } else {
                result.resultType = OperationResult.ResultType.Success;
                // value is read only on success, so a failed result keeps value null.
                result.value = packet.recvBodyAttrs.get("value");
            }

            notifyFinish(param, result);
        }
    };

    public static class FriendOperParam extends OperationParam {
        public String friendId = null;
        public String operType = null;
        public String content = null;
    }

    public static class FriendOperResult extends OperationResult {
        /**
         * The default of 0 is overwritten in onRecv by the packet's code.
         */
        public int errorCode = 0;
        public String errorMsg = null;
        public String innerErrorCode = null; // 内部使用的返回值
        public Object data = null;

        public String value = null;
    }
}

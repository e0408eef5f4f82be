/*
 * Sends a collect or uncollect request for one song as a D314 network packet and turns the D315
 * reply into a result. onStart fills the packet body from the param and hands the packet to the
 * shared network proxy. The reply arrives through the listener field, which reads the original
 * param back from the packet's userInfo and passes it with the result to notifyFinish.
 */
package com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.DC;

import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;

/**
 * @brief DC的收藏操作
 */
public class CollectSongOptDCOperation extends CollectSongOptOperation {

    private final static String MSG_ID = "D314";

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        CollectSongOptOperationParam param = (CollectSongOptOperationParam) event.param;
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = MSG_ID;
        packet.retMsgId = "D315";
        // The param travels with the packet so the reply can be matched to the request it
        // finishes; a reply whose userInfo is null is dropped.
        packet.userInfo = event.param;
        packet.extraData = param.extraData;

        packet.sendBodyAttrs.put("customerid", param.customerId);

        // Add sends opertype "0" and Del sends "1"; None sends no opertype attribute at all.
        switch (param.optType) {
            case CollectOptType_Add:
                packet.sendBodyAttrs.put("opertype", String.valueOf(0));
                break;
            case CollectOptType_Del:
                packet.sendBodyAttrs.put("opertype", String.valueOf(1));
                break;
            default:
                break;
        }

        packet.sendBodyAttrs.put("songid", param.songId);
        // The listener field is set when the object is constructed, so it is already non-null by
        // the time onStart runs.
        packet.listener = this.listener;
        EvNetProxy.getInstance().send(packet);
    }

    private IOnNetRecvListener listener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket recvPacket) {
            OperationParam userInfo = (OperationParam) recvPacket.userInfo;
            if (userInfo == null) {
                return;
            }

            CollectSongOptOperationResult result = (CollectSongOptOperationResult) createResult();
            result.errorCode = recvPacket.errorCode;
            result.errorMessage = recvPacket.errorMsg;
            result.innerErrorCode = recvPacket.mInnerErrorCode;

            // Only errorCode 0 counts as success; for example, a reply with errorCode 5 yields
            // Failed and carries the reply's message and inner code.
            if (result.errorCode != 0) {
                result.resultType = OperationResult.ResultType.Failed;
            } else {
                result.resultType = OperationResult.ResultType.Success;
            }

            notifyFinish(userInfo, result);
        }
    };

}

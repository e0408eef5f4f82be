/*
 * Buys a magic-expression item on the server. onStart sends a P304 request carrying the item's pid
 * and expects P305 in reply, with the param travelling in the packet's userInfo. The listener
 * copies the reply's error fields and extra data into a MagicBrowBuyResult, sets Failed for a
 * nonzero error code and Success otherwise, then calls notifyFinish with the original param.
 */
package com.cynonex.Common.Operation.MagicBrowOperation;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;

public class MagicBrowBuyOperation extends EvSDKRequest {
    private static final String TAG = "MagicBrowBuyOperation";

    /**
     * Creates the single shared instance on first call and returns it every time after that.
     */
    public static MagicBrowBuyOperation getInstance() {
        if (sInstance == null) {
            sInstance = new MagicBrowBuyOperation();
        }
        return sInstance;
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        MagicBrowBuyParam param = (MagicBrowBuyParam) event.param;
        EvNetPacket send_packet = new EvNetPacket();
        send_packet.msgId = "P304";
        send_packet.retMsgId = "P305";
        // The param rides in userInfo so the listener can pass it back to notifyFinish.
        send_packet.userInfo = (event.param);
        send_packet.sendBodyAttrs.put("pid", param.pid);
        send_packet.listener = recvListener;
        EvNetProxy.getInstance().send(send_packet);
    }

    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket recv_packet) {
            OperationParam userInfo = (OperationParam) recv_packet.userInfo;
            // A reply without userInfo is dropped, and no finish notification is sent for it.
            if (userInfo == null){
                return;
            }

            MagicBrowBuyResult result = (MagicBrowBuyResult) createResult();
            result.extraData = recv_packet.extraData;
            result.errorMsg = recv_packet.errorMsg;
            result.errorCode = recv_packet.errorCode;
            result.innerErrorCode = recv_packet.mInnerErrorCode;

            // Only the error code decides failure; the message is logged but not checked.
            if ( result.errorCode != 0 )
            {
                result.resultType = OperationResult.ResultType.Failed;
                Logger.info(TAG, "faile:" + recv_packet.errorCode + ">errorCode:" + recv_packet.errorMsg);
            }
            else
            {
                result.resultType = OperationResult.ResultType.Success;
            }

            Logger.info(TAG, "MagicBrowOperation>notifyFinish");

            notifyFinish(userInfo, result);
        }
    };

    /**
     * pid identifies the item being bought and is sent as the "pid" body attribute.
     */
    static public class MagicBrowBuyParam extends OperationParam {
        public String pid = null;
    }

    static public class MagicBrowBuyResult extends OperationResult {
        public int errorCode = 0;
        public String errorMsg = null;
        public String innerErrorCode = null;
        public Object extraData = null;
    }

    static private MagicBrowBuyOperation sInstance = null;
}

/*
 * Asks the server to stop a game for one player and reports the reply through the operation's
 * finish callback. onStart runs the base start step, then fills a packet with the session's room
 * binding code and the param's customer, game and player fields, tags it with a request id and a
 * reply id, and hands it to the network proxy. The shared listener takes the param back from the
 * packet and finishes with a result typed by the error code.
 */
package com.cynonex.Common.game.operation;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;

/**
 * 游戏停止接口请求实现
 */
public class EvGameStopOperation extends EvGameBaseOperation
{
    private static EvGameStopOperation instance;

    /**
     * Creates the instance lazily on the first call; later calls return that same object and its
     * listener.
     */
    public static EvGameStopOperation getInstance()
    {
        if (instance == null) {
            instance = new EvGameStopOperation();
        }
        return instance;
    }

    /**
     * Each packet pairs this request id with the reply id below.
     */
    private static final String STOP_MSG_ID = "E508";
    private static final String STOP_RET_MSG_ID = "E509";

    /********************************** Param class Definition *********************************/
    public static class EvGameStopParam extends EvGameBaseParam
    {
        public String roomBindingCode = null;
        public String customer = null;
        public String customerId = null;
        public String gameId = null;
        public String playerId = null;
    }

    /********************************** Result class Definition *********************************/
    public static class EvGameStopResult extends EvGameBaseResult
    {

    }

    /********************************** Action start *********************************/
    @Override
    protected void onStart(OperationEvent event)
    {
        super.onStart(event);
        EvGameStopParam param = (EvGameStopParam)event.param;

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = STOP_MSG_ID;
        packet.retMsgId = STOP_RET_MSG_ID;
        packet.userInfo = param;
        // The room binding code comes from the current session in EvAppState, not from the param.
        packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
        packet.sendBodyAttrs.put("customer", param.customer);
        packet.sendBodyAttrs.put("customerid", param.customerId);
        packet.sendBodyAttrs.put("gameid", param.gameId);
        packet.sendBodyAttrs.put("playerid", param.playerId);
        // Attached before sending, so the packet already names its listener when it reaches the
        // proxy.
        packet.listener = recvListener;
        EvNetProxy.getInstance().send(packet);
    }

    /********************************** State action callback*********************************/
    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            // userInfo is the param stored in onStart, handed back to notifyFinish together with
            // the result.
            EvGameStopParam param = (EvGameStopParam)packet.userInfo;
            EvGameStopResult result = (EvGameStopResult)createResult();
            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;
            // Only error code 0 counts as success; any other value marks the result Failed.
            if (result.errorCode == 0) {
                result.resultType = OperationResult.ResultType.Success;
            } else {
                result.resultType = OperationResult.ResultType.Failed;
            }
            notifyFinish(param, result);
        }
    };
}

/*
 * Queries the state of a player in a game and returns the game type from the reply. onStart runs
 * the base start step, then fills a packet with the session's room binding code and the param's
 * customer, game and player fields, tags it with a request id and a reply id, and hands it to the
 * network proxy. The param travels as userInfo so the shared listener can return it with a result
 * whose type follows the error code.
 */
package com.cynonex.Common.game.operation;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;

/**
 * 游戏状态获取接口请求实现
 */
public class EvGameStatusOperation extends EvGameBaseOperation
{
    private static EvGameStatusOperation instance;

    /**
     * Creates the instance lazily on the first call; later calls return that same object and its
     * listener.
     */
    public static EvGameStatusOperation getInstance()
    {
        if (instance == null) {
            instance = new EvGameStatusOperation();
        }
        return instance;
    }

    /**
     * Each packet pairs this request id with the reply id below.
     */
    private static final String STATUS_MSG_ID = "E502";
    private static final String STATUS_RET_MSG_ID = "E503";

    /********************************** Param class Definition *********************************/
    public static class EvGameStatusParam extends EvGameBaseParam
    {
        public String roomBindingCode = null;
        public String customer = null;
        public String customerId = null;
        public String gameId = null;
        public String playerId = null;
    }

    /********************************** Result class Definition *********************************/
    public static class EvGameStatusResult extends EvGameBaseResult
    {
        /**
         * Filled only on a successful reply; stays null on failure.
         */
        public String gameType;
    }

    /********************************** Action start *********************************/
    @Override
    protected void onStart(OperationEvent event)
    {
        super.onStart(event);
        EvGameStatusParam param = (EvGameStatusParam)event.param;

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = STATUS_MSG_ID;
        packet.retMsgId = STATUS_RET_MSG_ID;
        packet.userInfo = param;
        // The room binding code comes from the current session in EvAppState, not from the param.
        packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
        packet.sendBodyAttrs.put("customer", param.customer);
        packet.sendBodyAttrs.put("customerid", param.customerId);
        packet.sendBodyAttrs.put("gameid", param.gameId);
        // Unlike join and exit, this request names a single player.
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
            EvGameStatusParam param = (EvGameStatusParam)packet.userInfo;
            // The cast relies on createResult returning an EvGameStatusResult for this operation.
            EvGameStatusResult result = (EvGameStatusResult)createResult();
            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;
            // Only error code 0 counts as success, and only then is gametype read from the reply.
            if (result.errorCode == 0) {
                result.resultType = OperationResult.ResultType.Success;
                result.gameType = packet.recvBodyAttrs.get("gametype");
            } else {
                result.resultType = OperationResult.ResultType.Failed;
            }
            notifyFinish(param, result);
        }
    };
}

/*
 * Asks the server to take one or more players out of a game and reports the reply through the
 * operation's finish callback. onStart runs the base start step, then fills a packet with the
 * session's room binding code, the customer and game fields from the param and, if any are given,
 * the player ids joined into one comma-separated value, and hands it to the network proxy. The
 * param rides on the packet as userInfo so the shared listener can return it with a result typed
 * by the error code.
 */
package com.cynonex.Common.game.operation;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;

import java.util.ArrayList;

/**
 * 游戏退出接口请求实现
 */
public class EvGameExitOperation extends EvGameBaseOperation
{
    private static EvGameExitOperation instance;

    /**
     * Creates the instance lazily on the first call; every later call returns that same object and
     * its listener.
     */
    public static EvGameExitOperation getInstance()
    {
        if (instance == null) {
            instance = new EvGameExitOperation();
        }
        return instance;
    }

    /**
     * Each packet pairs this request id with the reply id below.
     */
    private static final String EXIT_MSG_ID = "E506";
    private static final String EXIT_RET_MSG_ID = "E507";

    /********************************** Param class Definition *********************************/
    public static class EvGameExitParam extends EvGameBaseParam
    {
        public String roomBindingCode = null;
        public String customer = null;
        public String customerId = null;
        public String gameId = null;
        /**
         * May hold several players; onStart joins them into a single playerid attribute.
         */
        public ArrayList<String> playerIds = null;
    }

    /********************************** Result class Definition *********************************/
    public static class EvGameExitResult extends EvGameBaseResult
    {

    }

    /********************************** Action start *********************************/
    @Override
    protected void onStart(OperationEvent event)
    {
        super.onStart(event);
        EvGameExitParam param = (EvGameExitParam)event.param;

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = EXIT_MSG_ID;
        packet.retMsgId = EXIT_RET_MSG_ID;
        packet.userInfo = param;
        // The room binding code comes from the current session in EvAppState, not from the param.
        packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
        packet.sendBodyAttrs.put("customer", param.customer);
        packet.sendBodyAttrs.put("customerid", param.customerId);
        packet.sendBodyAttrs.put("gameid", param.gameId);
        // 批量退出游戏，把所有需要退出游戏的playerId组合到一起
        if (param.playerIds != null && param.playerIds.size() > 0) {
            // Reached only for a non-empty list, so a null or empty list sends no playerid
            // attribute at all.
            String playerIds = null;
            for (int i = 0; i < param.playerIds.size(); i++) {
                // The first id is assigned and each later one is preceded by a comma, e.g.
                // ["p1","p2","p3"] gives "p1,p2,p3" with no leading or trailing comma.
                if (i == 0) {
                    playerIds = param.playerIds.get(i);
                } else {
                    playerIds += ",";
                    playerIds += param.playerIds.get(i);
                }
            }
            packet.sendBodyAttrs.put("playerid", playerIds);
        }

        packet.listener = recvListener;
        EvNetProxy.getInstance().send(packet);
    }

    /********************************** State action callback*********************************/
    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            // userInfo is the param stored in onStart, handed back to notifyFinish together with
            // the result.
            EvGameExitParam param = (EvGameExitParam)packet.userInfo;
            EvGameExitResult result = (EvGameExitResult)createResult();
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

/*
 * Asks the server to add one or more players to a game and returns the assigned game id, player id
 * and nickname. onStart runs the base start step, then builds a packet that holds an optional game
 * type, the session's room binding code, the customer and game fields and, if any are given, the
 * player ids joined with commas, and hands it to the network proxy. The param travels as userInfo
 * so the shared listener can pair the reply with its request. On success the listener copies the
 * reply attributes into the result, then calls notifyFinish.
 */
package com.cynonex.Common.game.operation;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;

import java.util.ArrayList;

/**
 * 游戏加入接口请求实现
 */
public class EvGameJoinOperation extends EvGameBaseOperation
{
    private static EvGameJoinOperation instance;

    /**
     * Creates the instance lazily on the first call; later calls return the same object, whose
     * listener handles every join reply.
     */
    public static EvGameJoinOperation getInstance()
    {
        if (instance == null) {
            instance = new EvGameJoinOperation();
        }
        return instance;
    }

    /**
     * Each packet pairs this request id with the reply id below.
     */
    private static final String JOIN_MSG_ID = "E504";
    private static final String JOIN_RET_MSG_ID = "E505";

    /********************************** Param class Definition *********************************/
    public static class EvGameJoinParam extends EvGameBaseParam
    {
        public String gameType = null;
        public String roomBindingCode = null;
        public String customer = null;
        public String customerId = null;
        public String gameId = null;
        /**
         * Several ids may be given; onStart sends them as one comma-separated playerid value.
         */
        public ArrayList<String> playerIds = null;
    }

    /********************************** Result class Definition *********************************/
    public static class EvGameJoinResult extends EvGameBaseResult
    {
        /**
         * These three fields are filled only on a successful reply and stay null on failure.
         */
        public String gameId = null;
        public String playerId = null;
        public String playerNickname = null;
    }

    /********************************** Action start *********************************/
    @Override
    protected void onStart(OperationEvent event)
    {
        super.onStart(event);
        EvGameJoinParam param = (EvGameJoinParam)event.param;

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = JOIN_MSG_ID;
        packet.retMsgId = JOIN_RET_MSG_ID;
        packet.userInfo = param;
        //  当这个gametype不为空的时候，需要包含到kv协议中，否则不需要加入
        String gameType = param.gameType;
        if (gameType != null) {
            packet.sendBodyAttrs.put("gametype", gameType);
        }
        // The room binding code comes from the current session in EvAppState, not from the param.
        packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
        packet.sendBodyAttrs.put("customer", param.customer);
        packet.sendBodyAttrs.put("customerid", param.customerId);
        packet.sendBodyAttrs.put("gameid", param.gameId);
        // 批量加入游戏，把所有需要加入游戏的playerId组合到一起
        if (param.playerIds != null && param.playerIds.size() > 0) {
            // Reached only for a non-empty list, so a null or empty list sends no playerid
            // attribute.
            String playerIds = null;
            for (int i = 0; i < param.playerIds.size(); i++) {
                // The first id is assigned and each later one is preceded by a comma, e.g.
                // ["p1","p2"] gives "p1,p2".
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
            EvGameJoinParam param = (EvGameJoinParam)packet.userInfo;
            // The cast relies on createResult returning an EvGameJoinResult for this operation.
            EvGameJoinResult result = (EvGameJoinResult)createResult();
            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;
            // Only error code 0 counts as success; the reply attributes are read only on that
            // branch.
            if (result.errorCode == 0) {
                result.resultType = OperationResult.ResultType.Success;
                result.gameId = packet.recvBodyAttrs.get("gameid");
                result.playerId = packet.recvBodyAttrs.get("playerid");
                result.playerNickname = packet.recvBodyAttrs.get("playernickname");
            } else {
                result.resultType = OperationResult.ResultType.Failed;
            }
            notifyFinish(param, result);
        }
    };
}

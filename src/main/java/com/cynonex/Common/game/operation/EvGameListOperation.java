/*
 * Fetches one page of the game list and turns the reply into GameListItem objects. onStart runs
 * the base start step, then puts the profile's customer fields, a start position and a record
 * count into a packet with a request id and a reply id, and hands it to the network proxy. The
 * param travels as userInfo, so the shared listener can return it with a result that holds the
 * total count, the page bounds and one item per reply record, all filled only on success.
 */
package com.cynonex.Common.game.operation;

import com.cynonex.Common.game.model.GameListItem;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏列表获取接口请求实现
 */
public class EvGameListOperation extends EvGameBaseOperation
{
    private static EvGameListOperation instance;

    /**
     * Creates the instance lazily on the first call; later calls return the same object and its
     * listener.
     */
    public static EvGameListOperation getInstance()
    {
        if (instance == null) {
            instance = new EvGameListOperation();
        }
        return instance;
    }

    /**
     * Each packet pairs this request id with the reply id below.
     */
    private static final String LIST_MSG_ID = "E500";
    private static final String LIST_RET_MSG_ID = "E501";

    /********************************** Param class Definition *********************************/
    public static class EvGameListParam extends EvGameBaseParam
    {
        /**
         * Index of the first record to return and how many to return; both are sent as decimal
         * strings.
         */
        public int startPos = 0;
        public int recordsNum = 0;
    }

    /********************************** Result class Definition *********************************/
    public static class EvGameListResult extends EvGameBaseResult
    {
        public List<GameListItem> gameItems = null;
        public int totalNum = 0;
        public int startPos = 0;
        public int recordsNum = 0;

        @Override
        protected String extraInfo() {
            // With totalNum 12, startPos 0, recordsNum 5 and two items this gives "12 [0, 5): [a,
            // b]", using each item's toString; a null list prints as "null".
            return String.format("%d [%d, %d): %s",
                    totalNum, startPos, recordsNum, "" + gameItems);
        }
    }

    /********************************** Action start *********************************/
    @Override
    protected void onStart(OperationEvent event)
    {
        super.onStart(event);
        EvGameListParam param = (EvGameListParam)event.param;

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = LIST_MSG_ID;
        packet.retMsgId = LIST_RET_MSG_ID;
        packet.userInfo = param;
        // Unlike the other game requests, this one sends no room binding code or game id, only the
        // profile's customer fields, each present only when non-null, plus the paging values.
        putCustomerInfo(packet.sendBodyAttrs);
        packet.sendBodyAttrs.put("startpos", String.valueOf(param.startPos));
        packet.sendBodyAttrs.put("recordsnum", String.valueOf(param.recordsNum));

        packet.listener = recvListener;
        EvNetProxy.getInstance().send(packet);
    }

    /********************************** State action callback*********************************/
    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            EvGameListParam param = (EvGameListParam)packet.userInfo;
            EvGameListResult result = (EvGameListResult)createResult();
            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;
            if (result.errorCode == 0) {
                result.resultType = OperationResult.ResultType.Success;
                // On success these three reply attributes must be present and decimal, or
                // Integer.parseInt throws NumberFormatException.
                result.totalNum = Integer.parseInt(packet.recvBodyAttrs.get("totalnum"));
                result.startPos = Integer.parseInt(packet.recvBodyAttrs.get("startpos"));
                result.recordsNum = Integer.parseInt(packet.recvBodyAttrs.get("recordsnum"));
                // Each record in recvRecords becomes one item with its name and type, in the order
                // received, so an empty record list gives an empty, non-null list.
                result.gameItems = new ArrayList<>();
                for (JsonParams json : packet.recvRecords) {
                    GameListItem item = new GameListItem();
                    item.gameName = json.getString("gamename");
                    item.gameType = json.getString("gametype");
                    result.gameItems.add(item);
                }
            } else {
                // On failure the list stays null and the counts stay 0.
                result.resultType = OperationResult.ResultType.Failed;
            }
            notifyFinish(param, result);
        }
    };
}

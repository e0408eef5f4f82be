/*
 * Sends a game control request and reports the server's reply through the operation's finish
 * callback. onStart first runs the base start step, then packs the param fields, the session's
 * room binding code and a numeric control code into a packet tagged with a request id and a reply
 * id, and hands it to the network proxy. The packet carries the param as userInfo, so the one
 * shared listener can pair each reply with its request and build a result whose type follows the
 * error code.
 */
package com.cynonex.Common.game.operation;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;

/**
 * 游戏控制接口请求实现
 */
public class EvGameCtrlOperation extends EvGameBaseOperation
{
    public static final int START_ACTION = 1;
    public static final int DEFAULT_CONTROL_CODE = 6;

    private static EvGameCtrlOperation instance;

    /**
     * Creates the instance lazily on the first call; later calls return the same object, so its
     * one listener serves every request.
     */
    public static EvGameCtrlOperation getInstance()
    {
        if (instance == null) {
            instance = new EvGameCtrlOperation();
        }
        return instance;
    }

    /**
     * Each packet pairs this request id with the reply id below.
     */
    private static final String CONTROL_MSG_ID = "E510";
    private static final String CONTROL_RET_MSG_ID = "E511";

    /********************************** Param class Definition *********************************/
    public static class EvGameCtrlParam extends EvGameBaseParam
    {
        public String roomBindingCode = null;
        public String customer = null;
        public String customerId = null;
        public String gameId = null;
        public String playerId = null;
        /**
         * Used when the caller sets nothing, and sent as a decimal string, so the default 6
         * becomes "6".
         */
        public int controlCode = DEFAULT_CONTROL_CODE;
    }

    /********************************** Result class Definition *********************************/
    public static class EvGameCtrlResult extends EvGameBaseResult
    {
        public String extraValue = null;
    }

    /********************************** Action start *********************************/
    @Override
    protected void onStart(OperationEvent event)
    {
        super.onStart(event);
        EvGameCtrlParam param = (EvGameCtrlParam)event.param;

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = CONTROL_MSG_ID;
        packet.retMsgId = CONTROL_RET_MSG_ID;
        // Storing the param on the packet lets onRecv recover it, since the shared listener keeps
        // no per-request state.
        packet.userInfo = param;
        // The room binding code comes from the current session in EvAppState, not from the param.
        packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
        packet.sendBodyAttrs.put("customer", param.customer);
        packet.sendBodyAttrs.put("customerid", param.customerId);
        packet.sendBodyAttrs.put("gameid", param.gameId);
        packet.sendBodyAttrs.put("playerid", param.playerId);
        packet.sendBodyAttrs.put("controlcode", String.valueOf(param.controlCode));

        // Attached before sending, so the packet already names its listener when it reaches the
        // proxy.
        packet.listener = recvListener;
        EvNetProxy.getInstance().send(packet);
    }

    /********************************** State action callback*********************************/
    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            EvGameCtrlParam param = (EvGameCtrlParam)packet.userInfo;
            // The cast relies on createResult returning an EvGameCtrlResult for this operation.
            EvGameCtrlResult result = (EvGameCtrlResult)createResult();
            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;
            result.sessionId = packet.sessionId;
            // Only error code 0 counts as success; any other value, negative ones included, marks
            // the result Failed.
            if (result.errorCode == 0) {
                result.resultType = OperationResult.ResultType.Success;
            } else {
                result.resultType = OperationResult.ResultType.Failed;
            }
            notifyFinish(param, result);
        }
    };
}

/*
 * Asks the application server for the file server's address using request P512, and expects reply
 * P513. Starting an operation sends a packet carrying the user id through the shared EvNetProxy. A
 * FileServerGetterRecvListener handles the reply. mIdsMap pairs each operation task id with its
 * network task id, so cancelling the operation also cancels the request.
 */
package com.cynonex.EvSDK.operation.pri;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;

import java.util.HashMap;
import java.util.Map;

//  功能描述：获取文件服务器地址的接口（P512协议）

public class EvFileServerGetter extends EvSDKOperation {

    /**
     * P512请求接口的请求参数
     */
    public static class EvFileServerGetterParam extends EvSDKOperationParam {
        public String userId; // 用户SDK服务自己的用户id
    }

    /**
     * P512请求接口的请求结果
     */
    public static class EvFileServerGetterResult extends EvSDKOperationResult {
        /**
         * Address of the file server. It stays null until a reply sets it.
         */
        public String serverUrl;
        public EvFileServerGetterResult() {
            serverUrl = null;
        }
    }

    private static EvFileServerGetter mInstance;
    /**
     * Lazily created singleton. Every caller shares this instance and its mIdsMap.
     */
    public static EvFileServerGetter getInstance() {
        if (mInstance == null) {
            mInstance = new EvFileServerGetter();
        }
        return mInstance;
    }

    /**
     * A single listener receives every P513 reply. The originating event is carried in
     * packet.userInfo.
     */
    private IOnNetRecvListener mOnRecvListener_P512 = new FileServerGetterRecvListener(this);

    /**
     * Operation task id to network task id. It is package-private so classes in this package can
     * reach it.
     */
    final Map<Long, Long> mIdsMap = new HashMap<Long, Long>();

    private void getServerAddr(OperationEvent eventInfo) {

        // 获取参数信息
        EvFileServerGetterParam param = (EvFileServerGetterParam)eventInfo.param;

        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P512";
        packet.retMsgId = "P513";
        packet.sendBodyAttrs.put("userid", param.userId);

        packet.userInfo = eventInfo;
        packet.listener = mOnRecvListener_P512;
        long netTaskId = EvNetProxy.getInstance().send(packet);

        // Stored so that onStop can find and cancel the network request for this operation.
        mIdsMap.put(eventInfo.taskId, netTaskId);
    }

    @Override
    protected void onStart(OperationEvent eventInfo) {
        super.onStart(eventInfo);
        getServerAddr(eventInfo);
    }

    @Override
    protected void onStop(OperationEvent eventInfo) {
        super.onStop(eventInfo);
        // 被取消时，同时取消对应的网络请求
        if (eventInfo.result.resultType == OperationResult.ResultType.Canceled) {
            // -1 means no recorded request. Only ids of 0 or above are cancelled.
            long netTaskId = -1;
            if (mIdsMap.containsKey(eventInfo.taskId)) {
                netTaskId = mIdsMap.remove(eventInfo.taskId);
            }
            if (netTaskId >= 0) {
                EvNetProxy.getInstance().cancel(netTaskId);
            }
        }
    }
}

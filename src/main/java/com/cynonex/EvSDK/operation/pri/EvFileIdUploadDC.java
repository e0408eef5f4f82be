/*
 * Sends a fileId obtained from the file server to the application server as request P514,
 * expecting reply P515. Starting an operation builds the packet from its parameters and hands it
 * to the shared EvNetProxy. A FileIdUploadRecvListener receives the reply. The operation's task id
 * is mapped to the network task id, so a cancelled operation can also cancel its network request.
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

//  功能描述：将从文件服务器获取的fileId（文件标识符）上传到应用服务器（P514）。

public class EvFileIdUploadDC extends EvSDKOperation {

    /**
     * P514请求接口的请求必要信息
     */
    public static class EvFileIdUploadDCParam extends EvSDKOperationParam {
        // 用户SDK服务自己的用户id
        public String userId;
        // fileServer服务器返回的fileId
        public String fileId;
        // fileserver服务器的地址
        public String serverUrl;

        public EvFileIdUploadDCParam() {
            userId = null;
            fileId = null;
            serverUrl = null;
        }
    }

    /**
     * P514请求接口返回的执行结果
     */
    public static class EvFileIdUploadDCResult extends EvSDKOperationResult {
    }

    private static EvFileIdUploadDC mInstance;
    /**
     * Created lazily on the first call. All callers then share one instance, and with it a single
     * mIdsMap.
     */
    public static EvFileIdUploadDC getInstance() {
        if (mInstance == null) {
            mInstance = new EvFileIdUploadDC();
        }
        return mInstance;
    }

    /**
     * One listener instance handles the replies to every P514 request. The originating event
     * travels back in packet.userInfo.
     */
    private IOnNetRecvListener mOnRecvListener_P514 = new FileIdUploadRecvListener(this);

    /**
     * Maps operation task id to network task id. It is package-private, so other classes in this
     * package can reach it.
     */
    final Map<Long, Long> mIdsMap = new HashMap<Long, Long>();

    private void uploadFileId(OperationEvent eventInfo) {

        // 获取参数信息
        EvFileIdUploadDCParam param = (EvFileIdUploadDCParam)eventInfo.param;
        // 请求P514消息
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P514";
        packet.retMsgId = "P515";
        packet.sendBodyAttrs.put("userid", param.userId);
        packet.sendBodyAttrs.put("fileserverurl", param.serverUrl);
        packet.sendBodyAttrs.put("fileid", param.fileId);

        // Attaching the event lets the reply handler identify which operation the response belongs
        // to.
        packet.userInfo = eventInfo;
        packet.listener = mOnRecvListener_P514;
        long netTaskId = EvNetProxy.getInstance().send(packet);

        // Records the pairing only after send returns an id. This is the id that onStop later
        // looks up to cancel the request.
        mIdsMap.put(eventInfo.taskId, netTaskId);
    }

    @Override
    protected void onStart(OperationEvent eventInfo) {
        super.onStart(eventInfo);
        uploadFileId(eventInfo);
    }

    @Override
    protected void onStop(OperationEvent eventInfo) {
        super.onStop(eventInfo);
        // 被取消时，同时取消对应的网络请求
        if (eventInfo.result.resultType == OperationResult.ResultType.Canceled) {
            // -1 marks "no network request known". A negative id is never passed to cancel.
            long netTaskId = -1;
            if (mIdsMap.containsKey(eventInfo.taskId)) {
                // remove both reads the network id and drops the entry, so a task is cancelled at
                // most once through this map.
                netTaskId = mIdsMap.remove(eventInfo.taskId);
            }
            if (netTaskId >= 0) {
                EvNetProxy.getInstance().cancel(netTaskId);
            }
        }
    }
}

/*
 * Builds and sends one edit request for a stored record, then turns the server's reply into a pass
 * or fail result. getInstance hands out one shared object. onStart copies the fields of a
 * StbRecordEditOperationParam into the body of an EvNetPacket with message id D378 and reply id
 * D379. The reply reaches recvListener, which gets the same param back from the packet's userInfo
 * and passes it with the result to notifyFinish. No field of the reply body is read; only the
 * error fields are copied.
 */
package com.cynonex.Common.Operation.StbRecordOperation;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;

public class StbRecordEditOperation extends EvSDKRequest {
    private static final String tag = StbRecordEditOperation.class.getSimpleName();

    private static StbRecordEditOperation instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static StbRecordEditOperation getInstance() {
        if (instance == null) {
            instance = new StbRecordEditOperation();
        }
        return instance;
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);
        StbRecordEditOperationParam param = (StbRecordEditOperationParam) event.param;
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "D378";
        packet.retMsgId = "D379";
        // The param rides along in userInfo so that recvListener can pair the reply with the
        // request that made it.
        packet.userInfo = param;

        packet.sendBodyAttrs.put("recordid", param.recordId);
        packet.sendBodyAttrs.put("songid", param.songId);
        packet.sendBodyAttrs.put("sharecode", param.shareCode);

        // apptype and ostype are sent as the fixed strings "0" and "2" on every request, and
        // userid is taken from the current profile at send time, not from the param.
        packet.sendBodyAttrs.put("apptype", String.valueOf(0));
        packet.sendBodyAttrs.put("ostype", String.valueOf(2));
        packet.sendBodyAttrs.put("userid", EvAppState.getInstance().getProfile().getUserId());

        // Booleans go out as "1" or "0", so the default isPublic of true sends "1"; isSourcePublic
        // below follows the same rule.
        packet.sendBodyAttrs.put("public", param.isPublic ? "1" : "0");
        packet.sendBodyAttrs.put("coverurl", param.coverUrl);
        packet.sendBodyAttrs.put("coverfileid", param.coverFileId);
        packet.sendBodyAttrs.put("desc", param.desc);
        packet.sendBodyAttrs.put("recordtype", param.recordType);
        packet.sendBodyAttrs.put("filetype", param.fileType);

        packet.sendBodyAttrs.put("source", param.source);
        packet.sendBodyAttrs.put("sourcepublic", param.isSourcePublic ? "1" : "0");
        packet.sendBodyAttrs.put("score", param.score);

        packet.listener = recvListener;
        EvNetProxy.getInstance().send(packet);
    }

    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket packet) {
            StbRecordEditOperationParam userInfo = (StbRecordEditOperationParam) packet.userInfo;
            StbRecordEditOperationResult result = (StbRecordEditOperationResult) createResult();
            result.errorMsg = packet.errorMsg;
            result.errorCode = packet.errorCode;
            result.innerErrorCode = packet.mInnerErrorCode;

            // Any nonzero errorCode, negative or positive, counts as Failed; only 0 is Success.
            if (result.errorCode != 0) {
                result.resultType = OperationResult.ResultType.Failed;
            } else {
                result.resultType = OperationResult.ResultType.Success;
            }
            notifyFinish(userInfo, result);
        }
    };

    public static class StbRecordEditOperationParam extends OperationParam {
        public String recordId = null; // 录制记录ID

        public String songId = null; // 歌曲ID

        public String shareCode = null; // 分享码

        public boolean isPublic = true; // 是否设置为公开作品

        public String coverUrl = null; // 封面URL

        public String coverFileId = null; // 封面资源ID

        public String desc = null; // 录制描述

        public String recordType = null; // 录制类型

        public String fileType = null; // 文件类型

        public String source = null; // 关联ID

        public boolean isSourcePublic = true; // 关联作品是否开放

        public String score = null; // 分数
    }

    public static class StbRecordEditOperationResult extends OperationResult {
        /**
         * Starts at -1, but onRecv always overwrites it with the packet's code.
         */
        public int errorCode = -1;
        public String errorMsg = null;
        public String innerErrorCode = null; // 内部使用的返回值
    }
}

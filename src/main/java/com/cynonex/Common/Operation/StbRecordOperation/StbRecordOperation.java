/*
 * Requests one page of records and turns the reply into a list of SongInfo entries plus paging
 * figures. onStart puts the paging values of a StbRecordOperationParam into the packet's record
 * attributes under message id E426, held in requestMsgId, with reply id E427. recvListener reads
 * the reply's record attributes and each entry of recvRecords back into a
 * StbRecordOperationResult. The param is carried through the packet's userInfo and handed to
 * notifyFinish with the result, on success and on failure alike. Failed replies are logged through
 * the result's toString.
 */
package com.cynonex.Common.Operation.StbRecordOperation;

import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

public class StbRecordOperation extends EvSDKRequest {
    private static final String tag = StbRecordOperation.class.getSimpleName();

    private static StbRecordOperation instance = null;

    /**
     * Lazily creates one shared instance and returns it on every call.
     */
    public static StbRecordOperation getInstance() {
        if (instance == null) {
            instance = new StbRecordOperation();
        }
        return instance;
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);
        StbRecordOperationParam param = (StbRecordOperationParam) event.param;
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = requestMsgId;
        packet.retMsgId = "E427";
        packet.userInfo = param;

        // These values go into sendRecordAttrs rather than sendBodyAttrs. startPos and num are
        // sent as decimal text, so startPos 0 and num 20 become "0" and "20".
        packet.sendRecordAttrs.put("timestamp", param.timeStamp);
        packet.sendRecordAttrs.put("startpos", String.valueOf(param.startPos));
        packet.sendRecordAttrs.put("num", String.valueOf(param.num));
        packet.sendRecordAttrs.put("type", param.type);

        packet.listener = recvListener;
        EvNetProxy.getInstance().send(packet);
    }

    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket packet) {
            StbRecordOperationParam userInfo = (StbRecordOperationParam) packet.userInfo;
            StbRecordOperationResult result = (StbRecordOperationResult) createResult();
            result.errorMsg = packet.errorMsg;
            result.errorCode = packet.errorCode;
            result.innerErrorCode = packet.mInnerErrorCode;

            if (result.errorCode != 0) {
                result.resultType = OperationResult.ResultType.Failed;
                Logger.info(tag, result.toString());
            } else {
                result.resultType = OperationResult.ResultType.Success;

                // The total is read from totalnum, and from total only when totalnum yields null.
                // For example, no totalnum but total "25" gives totalNum 25, and if both are null
                // or empty, totalNum stays 0.
                String totalNum = packet.recvRecordAttrs.get("totalnum");
                if (totalNum == null) {
                    totalNum = packet.recvRecordAttrs.get("total");
                }

                if(!StringUtils.isEmpty(totalNum)) {
                    result.totalNum = Integer.valueOf(totalNum);
                }

                // On success, startpos and recordsnum must hold integer text. Integer.valueOf
                // throws NumberFormatException for null or non-numeric input, and that exception
                // is not caught here.
                result.startPos = Integer
                        .valueOf(packet.recvRecordAttrs.get("startpos"));
                result.recordsNum = Integer
                        .valueOf(packet.recvRecordAttrs.get("recordsnum"));
                result.timeStamp = packet.recvRecordAttrs
                        .get("timestamp");

                // downable is true only when the reply's downable is exactly the string "1".
                result.downable = "1".equals(packet.recvRecordAttrs.get("downable"));

                // Each reply record becomes one SongInfo, appended in reply order; with no
                // records, resultList stays empty.
                for (JsonParams recordItem : packet.recvRecords) {
                    SongInfo songitem = new SongInfo();

                    songitem.songId = recordItem.getString("songid");
                    songitem.songName = recordItem.getString("songname");
                    songitem.singerName = recordItem.getString("singername");
                    songitem.kp = recordItem.getString("kp");
                    songitem.shareCode = recordItem.getString("sharecode");
                    songitem.scores = recordItem.getString("scores");
                    songitem.type = recordItem.getString("type");
                    songitem.fileType = recordItem.getString("filetype");
                    songitem.vShareCode = recordItem.getString("vsharecode");
                    songitem.songUserId = recordItem.getString("songusrid");
                    songitem.videoId = recordItem.getString("videoid");
                    // A missing or non-numeric sr makes Integer.valueOf throw, and the catch
                    // stores -1 instead, so one bad sr does not stop the loop.
                    try {
                        songitem.sr = Integer.valueOf(recordItem.getString("sr"));
                    } catch (Exception e) {
                        songitem.sr = -1;
                    }

                    result.resultList.add(songitem);
                }
            }
            notifyFinish(userInfo, result);
        }
    };

    public static class StbRecordOperationParam extends OperationParam {

        public String recordId = null; // 录制记录ID

        public String songId = null; // 歌曲ID

        public String shareCode = null; // 分享码

        public int startPos = 0; // 获取的记录起始位置

        public int num = 0; // 本次要获得的记录数量

        public String type = null; // 作品类型

        public String timeStamp = null; // 起始时间

    }

    public static class StbRecordOperationResult extends OperationResult {

        public int errorCode = -1;
        public String errorMsg = null;
        public String innerErrorCode = null; // 内部使用的返回值

        /**
         * Stays 0 unless the reply carries a non-empty totalnum or total.
         */
        public int totalNum = 0; // 总的记录数

        public int startPos = 0; // 起始位置

        public int recordsNum = 0; // 记录数量

        public String timeStamp = null; // 起始时间

        public boolean downable = false;

        // 结果列表
        public List<SongInfo> resultList = new ArrayList<SongInfo>();

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("mErrorCode = ");
            sb.append(errorCode);
            sb.append(",");

            sb.append("mErrorMsg = ");
            sb.append(errorMsg);
            sb.append(",");

            sb.append("mTotalNum = ");
            sb.append(totalNum);
            sb.append(",");

            sb.append("mStartPos = ");
            sb.append(startPos);
            sb.append(",");

            sb.append("mRecordsNum = ");
            sb.append(recordsNum);
            sb.append(",");

            sb.append("mTimeStamp = ");
            sb.append(timeStamp);
            sb.append(",");

            sb.append("mDownable = ");
            sb.append(downable);
            sb.append(",");

            sb.append("mResultList = ");
            sb.append(resultList.toString());
            return sb.toString();
        }
    }

    /**
     * Request message id used by onStart; the reply arrives under E427.
     */
    private static final String requestMsgId = "E426";
}

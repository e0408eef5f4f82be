/*
 * Requests one page of a customer's sound records from the server and turns the reply into a
 * RecordOperationResult. onStart builds an EvNetPacket from the RecordOperationParam, turns on
 * local caching for the first page only, and stores the param in packet.userInfo. The shared
 * listener reads that param back on reply and hands it to notifyFinish. On success the listener
 * reads the total count and URL prefixes before fillRecords runs, because album URLs are built
 * from the picUrlHead already stored on the result.
 */
package com.cynonex.Common.Operation.RecordOperation.DC;

import com.cynonex.Common.Operation.RecordOperation.RecordOperation;
import com.cynonex.Common.model.RecordManager.RecordItem;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;

public class RecordDCOperation extends RecordOperation {
    private static final String requestMsgId = "D508";
    /**
     * 14 days in seconds: 14 * 24 * 60 * 60 = 1,209,600.
     */
    private static final long cacheDuration = 14 * 24 * 60 * 60; // 缓存14天
    /**
     * One listener instance serves every request this operation sends, so it must not hold
     * per-request state. The request's own param arrives in packet.userInfo.
     */
    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            OperationParam param = (OperationParam) packet.userInfo;
            // A reply without its param is dropped, and no result is reported for it.
            if (param == null) {
                return;
            }

            RecordOperationResult result = (RecordOperationResult) createResult();
            result.errorCode = packet.errorCode;
            result.errorMsg = packet.errorMsg;
            result.innerErrorCode = packet.mInnerErrorCode;

            // Any nonzero errorCode is a failure. The record list then stays empty and totalCount
            // stays 0.
            if (result.errorCode != 0) {
                result.resultType = ResultType.Failed;
            }
            else {
                result.resultType = ResultType.Success;

                // 解析结果
                String strTotalCount = packet.recvRecordAttrs.get("totalnum");
                // The total is read from "totalnum" first, and from "total" only when that key is
                // absent.
                if (strTotalCount == null) {
                    strTotalCount = packet.recvRecordAttrs.get("total");
                }

                // A missing or empty count leaves totalCount at its default of 0.
                if (strTotalCount != null && strTotalCount.length() > 0) {
                    result.totalCount = Integer.valueOf(strTotalCount);
                }

                // This must be set before fillRecords, because buildFileUrl reads
                // result.picUrlHead.
                result.picUrlHead = packet.recvBodyAttrs.get("picurlhead");
                result.replayUrl = packet.recvBodyAttrs.get("replayurl");
                result.commPlayUrl = packet.recvBodyAttrs.get("commplayurl");

                fillRecords(result, packet.recvRecords);
            }

            notifyFinish(param, result);
        }
    };

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        RecordOperationParam param = (RecordOperationParam) event.param;

        // 拼包
        EvNetPacket packet = new EvNetPacket();
        // 设置本地缓存
        if (param.offset == 0) {
            // Only the first page (offset 0) is cached. Every later page always goes to the
            // network.
            packet.cacheEnable = true;
            if (!param.neverExpire) {
                packet.cacheDuration = cacheDuration;
            }
            else {
                // When neverExpire is set, the duration is -1 in place of the 14-day value.
                packet.cacheDuration = -1;
            }
        }
        packet.msgId = requestMsgId;
        packet.retMsgId = "D509";
        packet.userInfo = param;
        packet.sendBodyAttrs.put("customerid", param.customerId);
        // "withprivate" is sent only when private records are wanted. Otherwise the key is left
        // out of the packet.
        if (!param.publicOnly) {
            packet.sendBodyAttrs.put("withprivate", "1");
        }
        // The server position is one-based: offset 0 sends "1", and offset 20 sends "21".
        packet.sendBodyAttrs.put("startpos", String.valueOf(param.offset + 1));
        packet.sendBodyAttrs.put("requestnum", String.valueOf(param.pageSize));
        packet.listener = recvListener;

        // 发送包
        EvNetProxy.getInstance().send(packet);
    }

    /**
     * Joins a prefix and a file id into a query URL, for example "P" and "12" give "P?fileid=12".
     * The result is null when either part is empty or the id is "-1".
     */
    private String buildFileUrl(String filePrefix, String fileId) {
        String fileUrl = null;

        // 参数为空或文件id为-1时返回空
        if (StringUtils.isEmpty(filePrefix) || StringUtils.isEmpty(fileId)
                || StringUtils.isEqual(fileId, "-1", false)) {
            return null;
        }

        fileUrl = filePrefix + "?fileid=" + fileId;

        return fileUrl;
    }

    /**
     * Appends one RecordItem per JSON record to result.records. A null or empty list adds nothing.
     */
    private void fillRecords(RecordOperationResult result, ArrayList<JsonParams> recvRecords) {
        if (recvRecords == null || recvRecords.size() == 0) {
            return;
        }

        for (JsonParams record : recvRecords) {
            // 创建录音对象
            RecordItem item = new RecordItem();
            // 设置录音默认属性
            item.isLocal = false;

            // 填充数据
            item.recordId = record.getString("soundrecordid");
            item.recordName = record.getString("recordname");
            item.uploadTime = record.getString("uploaddatetime");
            item.songName = record.getString("songname");
            item.singerName = record.getString("songstername");
            item.recordTime = Integer.valueOf(record.getString("recordtime"));
            item.recordScore = Float.valueOf(record.getString("recordscore"));
            item.songId = record.getString("songid");
            String strMixFlag = record.getString("mixflag");
            int nMixFlag = 0;
            // A missing or empty mixflag counts as 0, and only the value 1 marks the record as
            // mixed.
            if (strMixFlag != null && strMixFlag.length() > 0) {
                nMixFlag = Integer.valueOf(strMixFlag);
            }
            item.isMixed = (nMixFlag == 1);
            item.companyName = record.getString("companyname");
            // isSourcePublic is true unless "sourcepublic" is exactly "0", so a missing key means
            // public.
            item.isSourcePublic = !StringUtils.isEqual("0", record.getString("sourcepublic"), false);
            item.shareCodeId = record.getString("sharecodeid");
            // Every record parsed here gets recordType 2.
            item.recordType = 2;
            item.type = record.getString("type");
            item.fileType = record.getString("filetype");
            item.comment = record.getString("comment");
            item.praise = record.getString("praise");
            item.play = record.getString("play");

            // 设置专辑图片地址
            String album = record.getString("album");
            // Returns null when picUrlHead is missing or the album id is empty or "-1".
            item.albumUrl = buildFileUrl(result.picUrlHead, album);

            // 设置封面地址
            item.coverUrl = record.getString("coverurl");

            // isPrivate is true only when "public" is "0", so a missing key means not private.
            item.isPrivate = StringUtils.isEqual(record.getString("public"), "0", false);

            // 添加录音
            result.records.add(item);
        }

    }

}

/*
 * Searches songs on the server by key and company code, one page at a time. onStart builds the
 * packet and keeps the param in userInfo. The listener turns the reply into a
 * SongSearchOperationResult and passes it to notifyFinish with that param. On failure it can also
 * report an event. On success it parses each record, accepting either short or long field names.
 * It then raises totalCount so it is never below the number of songs delivered so far.
 */
package com.cynonex.Common.Operation.SearchOperation;

import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.report.EventReporter;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.SongConfigUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;

public class SongSearchOperationByNet extends SongSearchOperation {
    protected static final String requestMsgId = "D544";
    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            // The param is used below to correct totalCount, so every packet sent here carries it.
            SongSearchOperationParam param = (SongSearchOperationParam) packet.userInfo;
            // 返回值
            SongSearchOperationResult result = (SongSearchOperationResult) createResult();
            result.errorMsg = packet.errorMsg;
            result.errorCode = packet.errorCode;
            result.innerErrorCode = packet.mInnerErrorCode;
            // 填充返回值为失败消息
            if (result.errorCode != 0) {
                result.resultType = ResultType.Failed;
                // The failure event is sent only when reporting is turned on in SongConfigUtils.
                if (SongConfigUtils.isReportEnabled()) {
                    EventReporter.report(EventReporter.buildEvent("1", null,
                            "\u624b\u673a\u5411\u6570\u636e\u4e2d\u5fc3\u83b7\u53d6\u6b4c\u66f2\u5217\u8868", result.errorMsg));
                }
            }
            // 如果请求成功，对返回进行解析
            else {
                result.resultType = ResultType.Success;

                result.pkMatchHeaderUrl = packet.recvBodyAttrs.get("pkmatchheaderurl");

                // "totalnum" is read first, and "total" is used only when it is absent.
                String strTotalCount = packet.recvRecordAttrs.get("totalnum");
                if (strTotalCount == null) {
                    strTotalCount = packet.recvRecordAttrs.get("total");
                }

                if (strTotalCount != null) {
                    result.totalCount = Integer.parseInt(strTotalCount);
                }
                result.songs = new ArrayList<SongInfo>();
                for (JsonParams recordParam : packet.recvRecords) {
                    SongInfo song = new SongInfo();
                    // 解析歌曲信息
                    song.songId = recordParam.getString("id");
                    if (song.songId == null) {
                        song.songId = recordParam.getString("songid");
                    }
                    song.songName = recordParam.getString("s");
                    if (song.songName == null) {
                        song.songName = recordParam.getString("songname");
                    }
                    song.alias = null;
                    song.singerName = recordParam.getString("g");
                    if (song.singerName == null) {
                        song.singerName = recordParam.getString("songstername");
                    }
                    song.kp = recordParam.getString("kp");
                    // The raw "isexist" string is turned into a boolean by
                    // SongConfigUtils.isFlagSet.
                    song.isExist = SongConfigUtils.isFlagSet(recordParam.getString("isexist"));
                    result.songs.add(song);
                }
                // Example: offset 40, 20 songs returned and a server total of 30 make totalCount
                // 60. A later page can then still be requested.
                if (result.totalCount < param.offset + result.songs.size()) {
                    result.totalCount = param.offset + result.songs.size();
                }
            }
            // 完成操作
            notifyFinish(param, result);
        }
    };

    /**
     * Replies are not auto-cached. The cache holds at most 20 entries for 3600 seconds, and
     * duplicate tasks are merged.
     */
    public SongSearchOperationByNet() {
        autoAddToCache = false;
        maxCacheSize = 20;
        cacheExpireTime = 3600; // 60 * 60秒
        duplicateTaskAction = DuplicateTaskAction.ActionMerge;
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);
        SongSearchOperationParam param = (SongSearchOperationParam) event.param;
        // 拼包
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = requestMsgId;
        packet.retMsgId = "D545";
        packet.sendBodyAttrs.put("searchkey", param.searchKey);
        // The company code comes from the current session, so a session must exist before a search
        // starts.
        packet.sendBodyAttrs.put("companycode", EvAppState.getInstance().getSession().getCompanyCode());
        packet.userInfo = event.param;
        if (param.supportFullSongDb) {
            packet.sendBodyAttrs.put("supportfullsongdb", SongConfigUtils.getSupportFullSongDb());
        }
        // startpos is one-based: offset 0 sends "1".
        packet.sendBodyAttrs.put("startpos", String.valueOf(param.offset + 1));
        packet.sendBodyAttrs.put("requestnum", String.valueOf(param.pageSize));
        packet.listener = recvListener;

        // 发送包
        EvNetProxy.getInstance().send(packet);
    }
}

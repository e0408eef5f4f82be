/*
 * Fetches the collected-song list over the network. onStart builds a D312 packet from
 * CollectSongOperationParam, stores the param as the packet's userInfo, attaches the shared
 * recvListener and hands the packet to EvNetProxy. When the reply arrives, the listener copies the
 * error fields. On errorCode 0 it also reads the total and turns each record into a SongInfo. It
 * then calls notifyFinish with the original param so the result reaches the request that sent it.
 */
package com.cynonex.Common.Operation.SongOperation.CollectSong.DC;

import com.cynonex.Common.Operation.SongOperation.CollectSong.CollectSongOperation;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.SongConfigUtils;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;

/**
 * 通过DC网络获取
 */
public class CollectSongDCOperation extends CollectSongOperation {
    // 消息号
    private static final String MSG_ID = "D312";

    // 接收到网络包
    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket rspPacket) {
            // A reply whose userInfo is missing is dropped without notifying anyone, because
            // notifyFinish needs the originating param.
            OperationParam userParam = (OperationParam) rspPacket.userInfo; // 请求时附带的参数
            if (userParam == null) {
                return;
            }

            CollectSongOperationResult result = (CollectSongOperationResult) createResult();
            int errorCode = rspPacket.errorCode;
            result.errorCode = errorCode;
            result.errorMsg = rspPacket.errorMsg;
            result.innerErrorCode = rspPacket.mInnerErrorCode;

            if (errorCode == 0) { // 没有错误
                result.resultType = OperationResult.ResultType.Success;
                // 提取数据
                result.pkMatchHeaderUrl = rspPacket.recvBodyAttrs.get("pkmatchheaderurl");

                // "totalnum" takes priority over "total"; if both are missing or empty, total
                // stays 0. Non-numeric text makes Integer.valueOf throw NumberFormatException.
                String total = rspPacket.recvRecordAttrs.get("totalnum");
                if (total == null) {
                    total = rspPacket.recvRecordAttrs.get("total");
                }
                if (total != null && total.length() > 0) {
                    result.total = Integer.valueOf(total).intValue();
                }

                // 列表
                result.songList = new ArrayList<SongInfo>();
                for (JsonParams songParam : rspPacket.recvRecords) {
                    SongInfo song = new SongInfo();

                    // Each field tries the short key first and then the long one, for example "id"
                    // and then "songid"; if both are absent the field is null.
                    song.songId = songParam.getString("id");
                    if (song.songId == null) {
                        song.songId = songParam.getString("songid");
                    }

                    song.songName = songParam.getString("s");
                    if (song.songName == null) {
                        song.songName = songParam.getString("songname");
                    }

                    song.alias = null;

                    song.singerName = songParam.getString("g");
                    if (song.singerName == null) {
                        song.singerName = songParam.getString("songstername");
                    }

                    // Built for every song by plain concatenation, so a missing header URL or
                    // matchid appears as the text "null". For example, a header "h", songid 42 and
                    // no matchid give "h?songid=42&matchid=null".
                    song.pkUrl = result.pkMatchHeaderUrl + "?songid=" + song.songId + "&matchid="
                            + songParam.getString("matchid");

                    song.pkText = songParam.getString("pktext");

                    // Only the exact string "1" enables pk; an absent, empty or any other value
                    // leaves pkEnabled at its default.
                    String isMatched = songParam.getString("m");
                    if (!StringUtils.isEmpty(isMatched)) {
                        if (isMatched.equals("1")) {
                            song.pkEnabled = true;
                        }
                    }

                    song.kp = songParam.getString("kp");

                    String isExist = songParam.getString("isexist");
                    // The raw "isexist" value, null when absent, is handed unchanged to
                    // SongConfigUtils.isFlagSet.
                    song.isExist = SongConfigUtils.isFlagSet(isExist);

                    result.songList.add(song);
                }

            } else {
                result.resultType = OperationResult.ResultType.Failed;
            }

            // Reached on both success and failure, so every reply that carries a param produces
            // exactly one notification.
            notifyFinish(userParam, result);

        }
    };

    public CollectSongDCOperation() {
    }

    /**
     * 执行请求
     */
    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        CollectSongOperationParam param = (CollectSongOperationParam) event.param;

        EvNetPacket sendPacket = new EvNetPacket();
        sendPacket.msgId = MSG_ID;
        // D313 is the reply id expected for this D312 request.
        sendPacket.retMsgId = "D313";
        // The listener reads this userInfo back to pair the reply with its request.
        sendPacket.userInfo = event.param;
        sendPacket.extraData = param.extraData;

        // 设置发送参数，按跟着的协议参数设置
        sendPacket.sendBodyAttrs.put("customerid", param.customerId);
        sendPacket.sendBodyAttrs.put("collectiontypeid", param.collectionTypeId);
        // 企业码
        if (EvAppState.getInstance().getSession().hasCompanyCode()) {
            // Sent only when the session holds a company code; otherwise the key is left out
            // entirely.
            sendPacket.sendBodyAttrs.put("companycode", EvAppState.getInstance().getSession().getCompanyCode());
        }
        sendPacket.sendBodyAttrs.put("supportfullsongdb", SongConfigUtils.getSupportFullSongDb());

        // Converts to the server's one-based position. For example, startPos 0 with requestNum 20
        // sends "1" and "20".
        sendPacket.sendBodyAttrs.put("startpos", String.valueOf(param.startPos + 1));
        sendPacket.sendBodyAttrs.put("requestnum", String.valueOf(param.requestNum));

        sendPacket.listener = recvListener;
        EvNetProxy.getInstance().send(sendPacket); // 发送请求
    }

}

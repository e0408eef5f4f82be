/*
 * Online implementation of the common song-list request. onStart sends a network packet whose
 * message id and body fields depend on the param's requestType and query. recvListener turns the
 * reply into a CommonSongOperationResult and passes it to notifyFinish with the param carried back
 * as userInfo. onStop stores a successful result in the cache when the param asks for caching. The
 * constructor sets the inherited cache limits.
 */
package com.cynonex.Common.Operation.SongOperation.CommonSong.online;

import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationParam;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationResult;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.report.EventReporter;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.SongConfigUtils;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;

/**
 * 类描述：公共歌曲列表操作。实现了从缓存（可选）和网络请求
 */
public class CommonSongOnlineOperation extends CommonSongOperation {

    /**
     * Request and reply id pairs; each reply id is the request number plus one, and the switch in
     * sendRequest picks the pair.
     */
    private static final String REQ_D300 = "D300";
    private static final String RESP_D301 = "D301";

    private static final String REQ_D332 = "D332";
    private static final String RESP_D333 = "D333";

    private static final String REQ_D336 = "D336";
    private static final String RESP_D337 = "D337";

    private static final String REQ_D366 = "D366";
    private static final String RESP_D367 = "D367";

    private static final String REQ_D554 = "D554";
    private static final String RESP_D555 = "D555";

    private static final String REQ_D544 = "D544";
    private static final String RESP_D545 = "D545";

    private static final String REQ_D702 = "D702";
    private static final String RESP_D703 = "D703";

    public CommonSongOnlineOperation() {
        // Sets the inherited cache limits to 20 and 86400 seconds (24 hours).
        this.maxCacheSize = 20;
        this.cacheExpireTime = 86400;
    }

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

            CommonSongOperationResult result = (CommonSongOperationResult) createResult();
            // Echoes the extraData that sendRequest copied from the param onto the packet.
            result.extraData = rspPacket.extraData;
            int errorCode = rspPacket.errorCode;
            result.errorCode = errorCode;
            result.errorMsg = rspPacket.errorMsg;
            result.innerErrorCode = rspPacket.mInnerErrorCode;

            if (errorCode == 0) { // 没有错误
                result.resultType = OperationResult.ResultType.Success;

                // 提取数据
                result.pkMatchHeaderUrl = rspPacket.recvBodyAttrs.get("pkmatchheaderurl");
                // Each body attribute is null when the reply leaves it out.
                result.picUrlHead = rspPacket.recvBodyAttrs.get("picurlhead");
                result.picId = rspPacket.recvBodyAttrs.get("picid");
                result.title = rspPacket.recvBodyAttrs.get("title");
                result.description = rspPacket.recvBodyAttrs.get("description");

                // "totalnum" takes priority over "total"; if both are missing or empty, total
                // stays 0. Non-numeric text throws NumberFormatException.
                String total = rspPacket.recvRecordAttrs.get("totalnum");
                if (total == null) {
                    total = rspPacket.recvRecordAttrs.get("total");
                }
                if (total != null && total.length() > 0) {
                    result.total = Integer.valueOf(total).intValue();
                }

                // Stored exactly as the reply gives it. No one is subtracted here, unlike the + 1
                // applied when sending.
                String startPos = rspPacket.recvRecordAttrs.get("startpos");
                if (startPos != null && startPos.length() > 0) {
                    result.startPos = Integer.valueOf(startPos).intValue();
                }

                // 是否 可下载
                String downable = rspPacket.recvRecordAttrs.get("downable");
                if (downable != null && downable.length() > 0) {
                    // Only the exact string "1" marks the list as downloadable.
                    if (downable.equals("1")) {
                        result.downable = true;
                    }
                }

                // Kept as raw text and null when absent.
                result.timestamp = rspPacket.recvRecordAttrs.get("timestamp");

                // 列表
                result.songList = new ArrayList<SongInfo>();
                for (JsonParams songParam : rspPacket.recvRecords) {
                    SongInfo song = new SongInfo();

                    // Each field tries the short key first and then the long one, for example "s"
                    // and then "songname".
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

                    song.kp = songParam.getString("kp");
                    // 没有 isexist 字段时，kp 为 13、14 的歌曲视为不存在
                    String isexistStr = songParam.getString("isexist");
                    // When "isexist" is present, kp is ignored. When it is absent, kp "13" gives
                    // false and kp "5" or a missing kp gives true.
                    if (isexistStr != null) {
                        song.isExist = SongConfigUtils.isFlagSet(isexistStr);
                    } else {
                        if ("13".equals(song.kp) || "14".equals(song.kp)) {
                            song.isExist = false;
                        } else {
                            song.isExist = true;
                        }
                    }

                    result.songList.add(song);
                }
            } else {
                result.resultType = OperationResult.ResultType.Failed;
                // Only a failure on a packet whose msgId equals D544 is reported, and only while
                // reporting is enabled.
                if (rspPacket.msgId.equals(REQ_D544)) {
                    if (SongConfigUtils.isReportEnabled()) {
                        EventReporter.report(EventReporter.buildEvent("1",
                                null, "手机向数据中心获取歌曲列表", result.errorMsg));
                    }
                }
            }

            // Reached on both success and failure, so every reply that carries a param produces
            // exactly one notification.
            notifyFinish(userParam, result);
        }
    };

    /**
     * 发送请求
     */
    private void sendRequest(OperationParam userInfo, OperationObserver observer) {
        // The cast requires the param to be a CommonSongOperationParam.
        CommonSongOperationParam operParam = (CommonSongOperationParam) userInfo;

        EvNetPacket sendPacket = new EvNetPacket();

        OperationParam userParam = userInfo;
        RequestParams.HotSongRequestParams requestParam = operParam.songQuery;
        // Packet-level caching is turned on only when the query asks for it, with the query's
        // cacheDuration.
        if (requestParam != null && requestParam.cacheEnable) {
            sendPacket.cacheEnable = true;
            sendPacket.cacheDuration = requestParam.cacheDuration;
        }
        // The listener reads this userInfo back to route the reply.
        sendPacket.userInfo = userParam;
        sendPacket.extraData = operParam.extraData;

        // The server flag is sent only when the param allows it, and its value comes from
        // SongConfigUtils.
        if (operParam.supportFullSongDb) {
            sendPacket.sendBodyAttrs.put("supportfullsongdb", SongConfigUtils.getSupportFullSongDb());
        }

        // 根据请求包的不同，填写请求字段
        switch (operParam.requestType) {
            case SongRequestType_D300:
            {
                sendPacket.msgId = REQ_D300;
                sendPacket.retMsgId = RESP_D301;
                // Each case adds query fields only when a query exists. With a null query, the
                // packet carries only the ids and the fields added outside the switch.
                if (requestParam != null) {
                    sendPacket.sendBodyAttrs.put("songid", requestParam.songId);
                    sendPacket.sendBodyAttrs.put("songname", requestParam.songName);
                    sendPacket.sendBodyAttrs.put("songpy", requestParam.songPy);
                    sendPacket.sendBodyAttrs.put("songsterid", requestParam.songsterId);
                    sendPacket.sendBodyAttrs.put("languagetypeid", requestParam.languageTypeId);
                    sendPacket.sendBodyAttrs.put("songtypeid", requestParam.songTypeId);
                }
                break;
            }
            case SongRequestType_D332:
            {
                sendPacket.msgId = REQ_D332;
                sendPacket.retMsgId = RESP_D333;
                if (requestParam != null) {
                    sendPacket.sendBodyAttrs.put("companycode", requestParam.companyCode);

                    sendPacket.sendBodyAttrs.put("tid", requestParam.tid);
                }
                break;
            }
            case SongRequestType_D336:
            {
                sendPacket.msgId = REQ_D336;
                sendPacket.retMsgId = RESP_D337;
                if (requestParam != null) {
                    sendPacket.sendBodyAttrs.put("companycode", requestParam.companyCode);
                    sendPacket.sendBodyAttrs.put("topicid", requestParam.topicId);
                    sendPacket.sendBodyAttrs.put("groupid", requestParam.groupId);
                }
                break;
            }
            case SongRequestType_D366:
            {
                sendPacket.msgId = REQ_D366;
                sendPacket.retMsgId = RESP_D367;
                if (requestParam != null) {
                    sendPacket.sendBodyAttrs.put("companycode", requestParam.companyCode);

                    // companycode为空时，使用会话中的企业码
                    if (StringUtils.isEmpty(requestParam.companyCode)) {
                        // An empty query companyCode is replaced with the session's code.
                        // customerid always comes from the profile, not from the query's
                        // customerId.
                        sendPacket.sendBodyAttrs.put("companycode", EvAppState.getInstance().getSession().getCompanyCode());
                    }
                    sendPacket.sendBodyAttrs.put("customerid", EvAppState.getInstance().getProfile().getCustomerId());
                }
                break;
            }
            case SongRequestType_D554:
            {
                sendPacket.msgId = REQ_D554;
                sendPacket.retMsgId = RESP_D555;
                if (requestParam != null) {
                    sendPacket.sendBodyAttrs.put("companycode", requestParam.companyCode);

                    sendPacket.sendBodyAttrs.put("typeid", requestParam.songTypeId);
                    sendPacket.sendBodyAttrs.put("typecode", requestParam.typeCode);
                }
                break;
            }
            case SongRequestType_D544:
            {
                sendPacket.msgId = REQ_D544;
                sendPacket.retMsgId = RESP_D545;
                if (requestParam != null) {
                    sendPacket.sendBodyAttrs.put("songsterid", requestParam.songsterId);
                    sendPacket.sendBodyAttrs.put("companycode", requestParam.companyCode);
                    sendPacket.sendBodyAttrs.put("searchkey", requestParam.searchKey);
                    sendPacket.sendBodyAttrs.put("typeid", requestParam.songTypeId);
                    sendPacket.sendBodyAttrs.put("typecode", requestParam.typeCode);
                }
                break;
            }
            case SongRequestType_D702:
            {
                sendPacket.msgId = REQ_D702;
                sendPacket.retMsgId = RESP_D703;
                if (requestParam != null) {
                    sendPacket.sendBodyAttrs.put("companycode", requestParam.companyCode);
                    sendPacket.sendBodyAttrs.put("matchid", requestParam.matchId);
                    sendPacket.sendBodyAttrs.put("searchkey", requestParam.searchKey);
                }
                break;
            }
            // None and any other value leave msgId and retMsgId unset.
            case SongRequestType_None:
            default:
                break;
        }

        // 企业码
        if (EvAppState.getInstance().getSession().hasCompanyCode()) {
            // When the session has a company code, it overwrites any companycode set in the
            // switch. For example, a D332 query with "A" and a session code "B" sends "B".
            sendPacket.sendBodyAttrs.put("companycode", EvAppState.getInstance().getSession().getCompanyCode());
        }

        // 分页字段
        if (requestParam != null) {
            // Paging is sent only with a query present. For example, startPos 0 with requestNum 20
            // sends "1" and "20".
            sendPacket.sendBodyAttrs.put("startpos", String.valueOf(requestParam.startPos + 1)); // 起始位置从0变1
            // operParam.songQuery is the same object as requestParam, so it is non-null here.
            sendPacket.sendBodyAttrs.put("requestnum", String.valueOf(operParam.songQuery.requestNum));
        }

        sendPacket.listener = recvListener;
        EvNetProxy.getInstance().send(sendPacket); // 发送请求
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);
        Logger.info("CommonSongOnlineOperation onStart");

        // The observer argument is passed along with the param; the param alone drives the packet
        // contents.
        sendRequest(event.param, event.observer);
    }

    @Override
    protected void onStop(OperationEvent event) {
        super.onStop(event);
        Logger.info("CommonSongOnlineOperation onStop");
        Logger.debug("CommonSongOnlineOperation, here");

        // The casts require this request's own param and result types.
        CommonSongOperationParam operParam = (CommonSongOperationParam) event.param;
        CommonSongOperationResult result = (CommonSongOperationResult) event.result;
        // 写入 缓存
        if (operParam.needCache) {
            if (result != null) {
                if (result.resultType == OperationResult.ResultType.Success) {
                    // 加入缓存
                    addCache(operParam, result);
                }
            }
        }
    }

}

/*
 * Runs keyword suggestion searches over the network proxy for songs, singers or both. A caller
 * gets the shared instance, fills a QuickSearchOperationParam from createParam, and starts it.
 * onStart turns the parameters into one outgoing packet of string attributes and hands it to
 * EvNetProxy. recvListener turns the reply records into QuickSearchItem entries, with image URLs
 * built from the reply's picture prefix, and passes the result to notifyFinish with the original
 * parameters. The instance is created on the first getInstance call and reused after that.
 */
package com.cynonex.duochang.phone.PickSong.Search;

import com.cynonex.Common.utils.SongConfigUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 快速搜索
 * 
 */
public class QuickSearchOperation extends EvSDKRequest {
    /**
     * 搜索所有，歌曲和歌手
     */
    public static final int TYPE_ALL = 0;
    /**
     * 只搜索歌曲
     */
    public static final int TYPE_SONG = 1;
    /**
     * 只搜索歌手
     */
    public static final int TYPE_SINGER = 2;

    private static QuickSearchOperation instance;

    private long pendingRequestId = -1;

    public static QuickSearchOperation getInstance() {
        if (instance == null) {
            instance = new QuickSearchOperation();
        }

        return instance;
    }

    /**
     * 快速搜索结果项
     * 
     */
    public static class QuickSearchItem {
        /**
         * 歌手或歌曲Id
         */
        public String id = null;
        /**
         * 数据类型
         * 
         * <pre>
         * 1表示歌曲；2表示歌手
         * </pre>
         */
        public int dataType = TYPE_SINGER;
        /**
         * 歌手或歌曲名称
         */
        public String name = null;
        /**
         * 高清图片Url
         */
        public String fileUrl = null;
        /**
         * 小图Url
         */
        public String lowFileUrl = null;
    }

    /**
     * 快速搜索请求参数
     * 
     */
    public static class QuickSearchOperationParam extends OperationParam {
        /**
         * 搜索类型
         * 
         * <pre>
         * 0:所有；1:歌曲；2:歌手；
         * </pre>
         */
        public int type = TYPE_SINGER;
        /**
         * 搜索关键字
         */
        public String keywords = null;
        /**
         * 公司代码
         */
        public String companyCode = null;
        /**
         * 开始位置
         */
        public int startPos = 0;
        /**
         * 请求数量
         */
        public int requestNum = -1;
    }

    /**
     * 快速搜索请求结果
     * 
     */
    public static class QuickSearchOperationResult extends OperationResult {
        /**
         * Filled in reply record order; stays empty for a failed reply.
         */
        public final List<QuickSearchItem> items = new ArrayList<QuickSearchItem>();
    }

    @Override
    protected void onStartFirstOperation() {
        super.onStartFirstOperation();
    }

    @Override
    protected void onStopLastOperation() {
        super.onStopLastOperation();
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);
        QuickSearchOperationParam param = (QuickSearchOperationParam) event.param;

        EvNetPacket packet = new EvNetPacket();
        // retMsgId names the reply message expected for this request.
        packet.msgId = "D316";
        packet.retMsgId = "D317";

        // Every value is sent as text; numbers go through String.valueOf, so an unset requestNum
        // is sent as "-1".
        packet.sendBodyAttrs.put("type", String.valueOf(param.type));
        packet.sendBodyAttrs.put("keywords", param.keywords);
        packet.sendBodyAttrs.put("companycode", param.companyCode);
        packet.sendBodyAttrs.put("startpos", String.valueOf(param.startPos));
        packet.sendBodyAttrs.put("requestnum", String.valueOf(param.requestNum));
        packet.sendBodyAttrs.put("supportfullsongdb", SongConfigUtils.getSupportFullSongDb());

        // The param rides on the packet as userInfo, so the shared reply listener can hand the
        // original request back to notifyFinish.
        packet.userInfo = param;
        packet.listener = recvListener;

        EvNetProxy.getInstance().send(packet);
    }

    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            // The pending id is cleared as soon as any reply arrives, before its error code is
            // checked.
            pendingRequestId = -1;

            QuickSearchOperationResult result = (QuickSearchOperationResult) createResult();
            // Any non-zero errorCode fails the whole result, which then has no items.
            if (packet.errorCode != 0) {
                result.resultType = OperationResult.ResultType.Failed;
            } else {
                result.resultType = OperationResult.ResultType.Success;

                ArrayList records = packet.recvRecords;
                // One picture prefix per reply is shared by every item; with prefix H and fid 42
                // the URL is H?fileid=42.
                final String header = packet.recvRecordAttrs.get("picurlhead");
                for (int i = 0; i < records.size(); ++i) {
                    QuickSearchItem item = new QuickSearchItem();
                    result.items.add(item);
                    item.id = ((JsonParams) records.get(i)).getString("id");
                    // datatype is parsed as an int, so a non-numeric value throws
                    // NumberFormatException here.
                    item.dataType = Integer.parseInt(((JsonParams) records.get(i)).getString("datatype"));
                    item.name = ((JsonParams) records.get(i)).getString("name");
                    item.fileUrl = header + "?fileid=" + ((JsonParams) records.get(i)).getString("fid");
                    item.lowFileUrl = header + "?fileid=" + ((JsonParams) records.get(i)).getString("lfid");
                }
            }

            notifyFinish((OperationParam) packet.userInfo, result);
        }
    };
}

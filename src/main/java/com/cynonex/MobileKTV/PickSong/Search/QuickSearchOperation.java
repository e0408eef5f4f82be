/*
 * Runs a keyword search for songs or singers over the network as one shared, lazily created
 * operation. onStart copies the search parameters into a D316 request and sends it through the
 * network proxy with this class's listener attached. When the D317 reply arrives, the listener
 * builds a result, fills it with one song item per returned record, and hands it to notifyFinish
 * together with the parameter object carried in the packet. The three TYPE constants are the
 * values sent as the request's type field.
 */
package com.cynonex.MobileKTV.PickSong.Search;

import com.cynonex.Common.utils.SongDbUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.DataRecord;
import com.cynonex.EvUtils.EvOperation;

import java.util.ArrayList;
import java.util.List;

public class QuickSearchOperation extends EvOperation {
    public static final int TYPE_ALL = 2;
    public static final int TYPE_SINGER = 1;
    public static final int TYPE_SONG = 0;
    private static QuickSearchOperation instance = null;
    private long requestId = -1;
    /**
     * This listener is shared by every request, so the reply itself carries its own parameter
     * object in userInfo.
     */
    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket evNetPacket) {
            int i = 0;
            requestId = -1;
            QuickSearchOperationResult quickSearchOperationResult = (QuickSearchOperationResult) createResult();
            String picUrlHead;
            ArrayList records;
            // A nonzero error code yields a Failed result whose song list is empty.
            if (evNetPacket.errorCode != 0) {
                quickSearchOperationResult.resultType = OperationResult.ResultType.Failed;
            } else {
                quickSearchOperationResult.resultType = OperationResult.ResultType.Success;
                records = evNetPacket.recvRecords;
                // Both image URLs use this header as a prefix. For example, a header "h" and fid
                // "42" give "h?fileid=42".
                picUrlHead = (String) evNetPacket.recvRecordAttrs.get("picurlhead");
                while (i < records.size()) {
                    QuickSearchSongItem quickSearchSongItem = new QuickSearchSongItem();
                    quickSearchOperationResult.songs.add(quickSearchSongItem);
                    quickSearchSongItem.id = ((DataRecord) records.get(i)).getString("id");
                    // If datatype is not decimal integer text, parseInt throws inside the loop and
                    // notifyFinish is not reached for this reply.
                    quickSearchSongItem.dataType = Integer.parseInt(((DataRecord) records.get(i)).getString("datatype"));
                    quickSearchSongItem.name = ((DataRecord) records.get(i)).getString("name");
                    quickSearchSongItem.fileUrl = picUrlHead + "?fileid=" + ((DataRecord) records.get(i)).getString("fid");
                    quickSearchSongItem.lowFileUrl = picUrlHead + "?fileid=" + ((DataRecord) records.get(i)).getString("lfid");
                    i++;
                }
            }
            // Passing back the request's own parameter object ties the result to the operation
            // that was started.
            notifyFinish((OperationParam) evNetPacket.userInfo, quickSearchOperationResult);
        }
    };

    public static class QuickSearchOperationParam extends OperationParam {
        public String companyCode = null;
        public String keywords = null;
        public int requestNum = -1;
        /**
         * The default of 2 matches TYPE_ALL, so searches cover both songs and singers unless the
         * caller narrows them.
         */
        public int searchType = 2;
        public int startPos = 0;
    }

    public static class QuickSearchOperationResult extends OperationResult {
        public final List<QuickSearchSongItem> songs = new ArrayList();
    }

    public static class QuickSearchSongItem {
        public int dataType = 2;
        public String fileUrl = null;
        public String id = null;
        public String lowFileUrl = null;
        public String name = null;
    }

    public static QuickSearchOperation getInstance() {
        // The operation is created on the first call and reused afterwards, so every caller shares
        // the same listener and operation queue.
        if (instance == null) {
            instance = new QuickSearchOperation();
        }
        return instance;
    }

    @Override
    protected void onStart(OperationInfo operationInfo) {
        super.onStart(operationInfo);
        QuickSearchOperationParam quickSearchOperationParam = (QuickSearchOperationParam) operationInfo.param;
        EvNetPacket evNetPacket = new EvNetPacket();
        evNetPacket.msgId = "D316";
        evNetPacket.retMsgId = "D317";
        // Numeric parameters are sent as decimal strings. An unset requestNum is sent as "-1" and
        // an unset startPos as "0".
        evNetPacket.sendBodyAttrs.put("type", String.valueOf(quickSearchOperationParam.searchType));
        evNetPacket.sendBodyAttrs.put("keywords", quickSearchOperationParam.keywords);
        evNetPacket.sendBodyAttrs.put("companycode", quickSearchOperationParam.companyCode);
        evNetPacket.sendBodyAttrs.put("startpos", String.valueOf(quickSearchOperationParam.startPos));
        evNetPacket.sendBodyAttrs.put("requestnum", String.valueOf(quickSearchOperationParam.requestNum));
        evNetPacket.sendBodyAttrs.put("supportfullsongdb", SongDbUtils.getSupportFullSongDb());
        // The parameter rides along in userInfo so the reply listener can give it back to
        // notifyFinish.
        evNetPacket.userInfo = quickSearchOperationParam;
        evNetPacket.listener = this.recvListener;
        EvNetProxy.getInstance().send(evNetPacket);
    }

    @Override
    protected void onStartFirstOperation() {
        super.onStartFirstOperation();
    }

    @Override
    protected void onStopLastOperation() {
        super.onStopLastOperation();
    }
}

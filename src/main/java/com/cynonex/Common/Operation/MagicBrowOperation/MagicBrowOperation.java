/*
 * Downloads the list of magic-expression packages. onStart sends P300 with the manufacturer code
 * and an "rs" array built from the caller's record groups, expecting P301; caching is switched on
 * for this request. On success the listener turns each returned record into a MagicBrowEntry:
 * numeric flags are parsed with a fallback of 0, and file ids become URLs made of the reply's
 * eurlhead, "?fileid=" and the id. The result, success or failure, is passed to notifyFinish with
 * the param carried in userInfo.
 */
package com.cynonex.Common.Operation.MagicBrowOperation;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.Map;

public class MagicBrowOperation extends EvSDKRequest {
    private static final String TAG = "MagicBrowOperation";

    public static MagicBrowOperation getInstance() {
        if (sInstance == null) {
            sInstance = new MagicBrowOperation();
        }
        return sInstance;
    }

    @Override
    protected void onStart(OperationEvent event) {
        super.onStart(event);

        MagicBrowParam param = (MagicBrowParam) event.param;
        EvNetPacket send_packet = new EvNetPacket();
        // The param is stored as userInfo so the listener can hand it back to notifyFinish.
        send_packet.userInfo = param;
        send_packet.msgId = "P300";
        send_packet.retMsgId = "P301";
        // Marks the packet as cacheable with a duration value of 3600; the network proxy decides
        // how that value is used.
        send_packet.cacheEnable = true;
        send_packet.cacheDuration = 3600L;
        send_packet.sendBodyAttrs.put("cocode", param.cocode);

        // Builds the "rs" array, with one JSON object per record group and one attribute per map
        // entry.
        JsonParams sendArrayRecord = new JsonParams();
        sendArrayRecord.setName("rs");
        sendArrayRecord.isArray = true;
        for ( Map<String, String> map : param.recordGroups)
        {
            // Empty maps are skipped, so recordGroups of [{}, {a=1}] sends an "rs" holding only
            // {a:1}. If every group is empty, "rs" is still sent as an empty array.
            if ( map.size() == 0 )
            {
                continue;
            }

            JsonParams jsonRecord = new JsonParams();
            for ( String key : map.keySet()  )
            {
                jsonRecord.put(key, map.get(key));
            }
            sendArrayRecord.addChild(jsonRecord);
        }

        send_packet.sendOtherBodyDatas.add(sendArrayRecord);
        send_packet.listener = recvListener;
        EvNetProxy.getInstance().send(send_packet);
    }

    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket recv_packet) {
            OperationParam userInfo = (OperationParam) recv_packet.userInfo;
            // A reply without userInfo is ignored, and no notification is sent for it.
            if (userInfo == null){
                return;
            }

            MagicBrowResult result = (MagicBrowResult) createResult();
            result.extraData = recv_packet.extraData;
            result.errorMsg = recv_packet.errorMsg;
            result.errorCode = recv_packet.errorCode;
            result.innerErrorCode = recv_packet.mInnerErrorCode;

            if ( result.errorCode != 0 )
            {
                result.resultType = OperationResult.ResultType.Failed;
                Logger.info(TAG, "faile:" + recv_packet.errorCode + ">errorCode:" + recv_packet.errorMsg);
            }
            else
            {
                result.resultType = OperationResult.ResultType.Success;

                // eurlhead prefixes the four file URLs built for each entry; if it is absent,
                // "null" is written in its place.
                String eurlhead = recv_packet.recvBodyAttrs.get("eurlhead");

                Logger.info(TAG, "MagicBrowOperation>Success>size:" + recv_packet.recvRecords.size());

                for ( JsonParams p : recv_packet.recvRecords )
                {
                    MagicBrowEntry entry = new MagicBrowEntry();
                    entry.version = p.getAttr("ver");
                    entry.epId = p.getAttr("pid");
                    entry.name = p.getAttr("pname");

                    // Each integer flag falls back to 0 when its attribute is missing or not
                    // numeric, because Integer.valueOf throws and the catch takes over.
                    try {
                        entry.enable = Integer.valueOf(p.getAttr("enable"));
                    }catch (Exception e){
                        entry.enable = 0;
                    }

                    try {
                        entry.newFlag = Integer.valueOf(p.getAttr("new"));
                    }catch (Exception e){
                        entry.newFlag = 0;
                    }

                    try {
                        entry.owned = Integer.valueOf(p.getAttr("owned"));
                    }catch (Exception e){
                        entry.owned = 0;
                    }

                    try {
                        entry.defaultFlag = Integer.valueOf(p.getAttr("isdef"));//是否魔控默认显示
                    }catch (Exception e){
                        entry.defaultFlag = 0;
                    }

                    // zipid, gid, cid and lid are all turned into full URLs; a missing id leaves
                    // "null" after "?fileid=".
                    entry.zipUrl = eurlhead + "?fileid=" + p.getAttr("zipid");
                    entry.gid = eurlhead + "?fileid=" + p.getAttr("gid");
                    entry.cid = eurlhead + "?fileid=" + p.getAttr("cid");
                    entry.lid = eurlhead + "?fileid=" + p.getAttr("lid");

                    // zipFolder is kept exactly as received, with no URL prefix.
                    entry.zipFolder = p.getAttr("zipfolder");

                    // Entries keep the order of the reply's records; on failure the list stays
                    // empty.
                    result.entries.add(entry);
                }
            }

            Logger.info(TAG, "MagicBrowOperation>notifyFinish");

            notifyFinish(userInfo, result);
        }
    };

    static public class MagicBrowParam extends OperationParam {
        /**
         * Starts as an empty list, so onStart can loop over it without a null check; each map
         * becomes one record in "rs".
         */
        public ArrayList<Map<String, String>> recordGroups = new ArrayList<Map<String, String>>();
        public String cocode = null;                             // 生厂商
    }

    static public class MagicBrowResult extends OperationResult {
        public int errorCode = 0;
        public String errorMsg = null;
        public String innerErrorCode = null;
        public Object extraData = null;

        public ArrayList<MagicBrowEntry> entries = new ArrayList<MagicBrowEntry>();
    }

    static private MagicBrowOperation sInstance = null;
}

/*
 * Fetches a page of song records over the network. onStart builds an E412 packet with the
 * timestamp, start position, count and type, keeps the request parameters as userInfo, and
 * registers a listener that expects E413. handleResponse converts the reply's attributes and
 * records into a result and passes it to notifyFinish with the original parameters, on failure as
 * well as success. Unlike StbSongOnlineOperation, failures are not reported as events. Each record
 * here also carries a share code, scores, type and video id, but no item index or sch.
 */
package com.cynonex.Common.Operation.SongOperation.StbSungSong.online;

import com.cynonex.Common.Operation.SongOperation.StbSungSong.StbSungSongOperation;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.JsonParams;

public class StbSungSongOnlineOperation extends StbSungSongOperation
{
    private static final String REQUEST_MSG_ID = "E412";
    private static final String RESPONSE_MSG_ID = "E413";
    
    private IOnNetRecvListener recvListener = new IOnNetRecvListener()
    {
        @Override
        public void onRecv(EvNetPacket packet)
        {
            handleResponse(packet);
        }
    };

    private void handleResponse(EvNetPacket packet)
    {
        // Cast only to the base OperationParam. A reply without userInfo is dropped and never
        // reaches notifyFinish.
        OperationParam userInfo = (OperationParam)packet.userInfo;
        if (userInfo == null)
        {
            return;
        }

        StbSungSongOperationResult result = (StbSungSongOperationResult) createResult(); 

        result.errorCode = packet.errorCode;
        result.errorMessage = packet.errorMsg;
        result.innerErrorCode = packet.mInnerErrorCode;
        result.messageId = packet.msgId;

        // Any nonzero code gives a Failed result with no songs and no event report.
        if (packet.errorCode != 0)
        {
            result.resultType = OperationResult.ResultType.Failed;
        }
        else
        {

            result.resultType = OperationResult.ResultType.Success;
            // totalnum comes first and total is the fallback. A value that is not numeric makes
            // Integer.valueOf throw NumberFormatException, and notifyFinish is then skipped.
            String val = packet.recvRecordAttrs.get("totalnum");
            if (val == null)
            {
                val = packet.recvRecordAttrs.get("total");
            }
            if (val != null && val.length() > 0)
            {
                result.totalNum = Integer.valueOf(val);
            }
            val = packet.recvRecordAttrs.get("startpos");
            if (val != null && val.length() > 0)
            {
                result.startPos = Integer.valueOf(val);
            }
            
            val = packet.recvRecordAttrs.get("downable");
            // Only the exact string "1" sets downable.
            if (val != null && val.length() > 0 && val.equals("1"))
            {
                result.downable = true;
            }
            
            result.timestamp = packet.recvRecordAttrs.get("timestamp");

            for (JsonParams record : packet.recvRecords)
            {
                SongInfo si = new SongInfo();
                // Short keys are tried first and long names second, for example id and then
                // songid.
                si.songId = record.getValue("id");
                if (si.songId == null)
                {
                    si.songId = record.getValue("songid");
                }

                si.songName = record.getValue("s");
                if (si.songName == null)
                {
                    si.songName = record.getValue("songname");
                }
                si.active = null;
                si.singerName = record.getValue("g");
                if (si.singerName == null)
                {
                    si.singerName = record.getValue("singername");
                }
                si.kp = record.getValue("kp");
                si.songUserId = record.getValue("songusrid");
                si.shareCode = record.getValue("sharecode");
                
                si.scores = record.getValue("scores");
                si.type = record.getValue("type");
                
                si.videoId = record.getValue("videoid");
                
                // A kp of 13 or 14 marks the song as not normal kind. Unlike the song list
                // handler, sch is not read here.
                if("13".equals(si.kp)||"14".equals(si.kp)){
                    si.isNormalKind = false;
                    
                }else{
                    si.isNormalKind = true;
                }
                
                si.flowId = record.getValue("flow_id");
                
                try{
                    // A missing or non-numeric sr gives -1 instead of failing the record.
                    si.sr = Integer.valueOf(record.getValue("sr"));
                }catch(Exception e){
                    si.sr = -1;
                }

                result.songs.add(si);
            }
        }
        
        notifyFinish(userInfo, result);
    }

    @Override
    protected void onStart(OperationEvent evt)
    {
        super.onStart(evt);
        
        StbSungSongOperationParam param = (StbSungSongOperationParam) evt.param;
        
        EvNetPacket ps = new EvNetPacket();
        ps.msgId = REQUEST_MSG_ID;
        ps.retMsgId = RESPONSE_MSG_ID;
        ps.userInfo = param;
        // startpos and num go out as decimal strings, for example 20 and 10. timestamp and type
        // are put in as given, even when they are null.
        ps.sendRecordAttrs.put("timestamp", param.timestamp);
        ps.sendRecordAttrs.put("startpos", String.valueOf(param.startPos));
        ps.sendRecordAttrs.put("num", String.valueOf(param.num));
        ps.sendRecordAttrs.put("type", param.type);
        
        ps.listener = recvListener;
        EvNetProxy.getInstance().send(ps);
    }
}

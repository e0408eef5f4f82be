/*
 * Fetches a page of the song list over the network. onStart packs the start position, count, type
 * and timestamp into an E402 packet, keeps the request parameters as the packet's userInfo, and
 * registers a listener that expects E403. When the reply arrives, handleResponse turns its
 * attributes and records into a result. It hands that result to notifyFinish together with the
 * same parameters, so the caller can match the reply to its request. Errors give a Failed result
 * and, except for code 3, may also be reported as an event.
 */
package com.cynonex.Common.Operation.SongOperation.StbSong.online;

import com.cynonex.Common.Operation.SongOperation.StbSong.StbSongOperation;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.report.EventReporter;
import com.cynonex.Common.utils.SongConfigUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.JsonParams;

public class StbSongOnlineOperation extends StbSongOperation
{
    private static final String REQUEST_MSG_ID = "E402";
    private static final String RESPONSE_MSG_ID = "E403";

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
        // A reply without userInfo is dropped with no notifyFinish, because its result cannot be
        // matched to a request.
        StbSongOperationParam userInfo = (StbSongOperationParam) packet.userInfo;
        if (userInfo == null)
        {
            return;
        }

        StbSongOperationResult result = (StbSongOperationResult) createResult();

        // The error details are copied for both outcomes, so they can still be read on a
        // successful result.
        result.errorCode = packet.errorCode;
        result.errorMessage = packet.errorMsg;
        result.innerErrorCode = packet.mInnerErrorCode;
        result.messageId = packet.msgId;

        if (packet.errorCode != 0)
        {
            result.resultType = OperationResult.ResultType.Failed;

            // Error code 3 is never reported. Other errors are reported only when SongConfigUtils
            // allows it.
            if (packet.errorCode != 3)
            {               
                if (SongConfigUtils.isReportEnabled())
                {
                    String reportMessage = result.errorMessage;
                    
                    EventReporter.report(EventReporter.buildEvent("1", null,
                            "手机向机顶盒请求已点列表", reportMessage));
                }
            }
        }
        else
        {

            result.resultType = OperationResult.ResultType.Success;
            // totalnum comes first and total is the fallback. A value that is not numeric makes
            // Integer.valueOf throw NumberFormatException out of this handler, and notifyFinish is
            // then never reached.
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
            // Only the exact string "1" sets downable. Any other value leaves it false.
            if (val != null && val.length() > 0 && val.equals("1"))
            {
                result.downable = true;
            }
            
            result.timestamp = packet.recvRecordAttrs.get("timestamp");

            for (JsonParams record : packet.recvRecords)
            {

                SongInfo si = new SongInfo();
                // Each field tries the short key first and the long name second, for example id
                // and then songid.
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
                try
                {
                    // A missing or non-numeric i gives -1 instead of failing the whole record.
                    si.itemIndex = Integer.valueOf(record.getValue("i"));
                }catch(Exception e){
                    si.itemIndex = -1;
                    
                }
                
                // A kp of 13 or 14 marks the song as not normal kind and reads its sch. If sch is
                // missing or not numeric, it falls back to -2. Other kp values leave sch
                // untouched.
                if("13".equals(si.kp)||"14".equals(si.kp)){
                    si.isNormalKind = false;
                    try{
                        si.sch = Integer.valueOf(record.getValue("sch"));
                    }catch(Exception e){
                        si.sch = -2;
                        e.printStackTrace();
                    }
                    
                }else{
                    si.isNormalKind = true;
                }
                
                si.flowId = record.getValue("flow_id");
                
                try{
                    // A missing or non-numeric sr gives -1.
                    si.sr = Integer.valueOf(record.getValue("sr"));
                }catch(Exception e){
                    si.sr = -1;
                }
                
                result.songs.add(si);
            }
        }
        // Runs for both success and failure, so each matched reply completes its request once.
        notifyFinish(userInfo, result);
    }

    @Override
    protected void onStart(OperationEvent evt)
    {
        super.onStart(evt);
        
        StbSongOperationParam param = (StbSongOperationParam) evt.param;
        
        EvNetPacket ps = new EvNetPacket();
        ps.msgId = REQUEST_MSG_ID;
        ps.retMsgId = RESPONSE_MSG_ID;
        ps.userInfo = param;
        ps.extraData = param.extraData;
        ps.sendRecordAttrs.put("timestamp", param.timestamp);
        ps.sendRecordAttrs.put("type", param.type);
        ps.sendRecordAttrs.put("startpos", String.valueOf(param.startPos));
        ps.sendRecordAttrs.put("num", String.valueOf(param.num));
        
        ps.listener = recvListener;
        EvNetProxy.getInstance().send(ps);
    }
}

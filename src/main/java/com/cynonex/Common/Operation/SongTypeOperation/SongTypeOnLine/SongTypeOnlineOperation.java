/*
 * Fetches one page of song types from the server. onStart forwards the event's param to
 * sendRequest, which packs the company code, start position and count from its pageInfo into an
 * EvNetPacket and sends it through the shared EvNetProxy with recvListener attached. The param
 * travels in the packet's userInfo, so when the reply arrives the listener can build a
 * SongTypeOperationResult and call notifyFinish for that same request. A nonzero error code gives
 * a Failed result; otherwise the total and one ListItem per record are parsed.
 */
package com.cynonex.Common.Operation.SongTypeOperation.SongTypeOnLine;

import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperation;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperationParam;
import com.cynonex.Common.Operation.SongTypeOperation.SongTypeOperationResult;
import com.cynonex.Common.model.ListItem;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;

/**
 * 歌曲类型在线操作
 *
 */
public class SongTypeOnlineOperation extends SongTypeOperation
{
    
    /**
     * 请求消息ID
     */
    private static final String MESSAGE_ID = "D552";

    @Override
    protected void onStart(OperationEvent operationEvent)
    {
        super.onStart(operationEvent);
        SongTypeOperationParam oparam = (SongTypeOperationParam) operationEvent.param;
        
        sendRequest(operationEvent.param, operationEvent.observer);
        
    }
    
    /**
     * 发送请求
     */
    private void sendRequest(OperationParam userInfo, OperationObserver observer)
    {
        // The param must be a SongTypeOperationParam with a non-null pageInfo, or building the
        // body below throws.
        final SongTypeOperationParam oparam = (SongTypeOperationParam) userInfo;
        
        // 1. 封装请求包
        EvNetPacket req = new EvNetPacket();
        req.msgId = MESSAGE_ID;
        // Reply message id paired with MESSAGE_ID.
        req.retMsgId = "D553";
        req.userInfo = userInfo;
        req.extraData = oparam.extraData;
        
        req.sendBodyAttrs.put("companycode", oparam.pageInfo.companyCode);
        // Numbers go out as decimal strings; for example, startPos 21 and requestNum 20 become
        // "21" and "20".
        req.sendBodyAttrs.put("startpos", String.valueOf(oparam.pageInfo.startPos));
        req.sendBodyAttrs.put("requestnum", String.valueOf(oparam.pageInfo.requestNum));
        
        req.listener = recvListener;
        EvNetProxy.getInstance().send(req);
    }
    
    /**
     * 网络接收监听
     */
    private IOnNetRecvListener recvListener = new IOnNetRecvListener()
    {
        
        @Override
        public void onRecv(EvNetPacket response)
        {
            OperationParam userInfo = (OperationParam) response.userInfo;
            // A reply that has lost its param is dropped, and no observer is notified.
            if (userInfo == null)
            {
                return;
            }
            
            //2. 封装操作结果包
            SongTypeOperationResult result = 
                (SongTypeOperationResult) createResult();
            
            result.extraData = response.extraData;
            result.errorCode = response.errorCode;
            result.errorMessage = response.errorMsg;
            result.innerErrorCode = response.mInnerErrorCode;
            
            // Any nonzero code marks failure; items then stays null and total stays 0.
            if (result.errorCode != 0)
            {
                result.resultType = OperationResult.ResultType.Failed;
            }
            else
            {
                result.resultType = OperationResult.ResultType.Success;
                
                // The server may send either totalnum or total; a missing or empty value leaves
                // total at 0, while a non-numeric one makes Integer.valueOf throw.
                String total = response.recvRecordAttrs.get("totalnum");
                if (total == null)
                {
                    total = response.recvRecordAttrs.get("total");
                }

                if (total != null && total.length() > 0)
                {
                    result.total = Integer.valueOf(total);
                }
                
                result.picUrlHead = response.recvBodyAttrs.get("picurlhead");
                // A fresh list is made for each reply, so a successful reply with no records gives
                // an empty list rather than null.
                result.items = new ArrayList<ListItem>();
                                
                for (JsonParams item : response.recvRecords)
                {
                    
                    ListItem listItem = new ListItem();
                    listItem.id = item.getString("id");
                    listItem.name = item.getString("s");
                    listItem.flag = item.getString("flag");
                    listItem.typeCode = item.getString("typecode");
                    
                    result.items.add(listItem);
                }
            }
            
            // 3. 通知结果给observer
            notifyFinish(userInfo, result);
        }
    };
  

}

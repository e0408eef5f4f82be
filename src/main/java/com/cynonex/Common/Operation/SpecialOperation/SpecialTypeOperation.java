/*
 * Requests a page of special types with message D330 and turns the reply into a
 * SpecialTypeOperationResult whose items carry id, name, fid, date and description. It follows the
 * same path as SpecialSubTypeOperation: a shared instance configured for caching and for merging
 * duplicates, an onStart that sends a cached packet with the param as userInfo, and a recvListener
 * that parses the reply and calls notifyFinish. Paging comes from the param's startPos and
 * requestNum, and the company code is sent only when the session has one. The param, result and
 * cache classes are Serializable with fixed version ids.
 */
package com.cynonex.Common.Operation.SpecialOperation;

import com.cynonex.Common.model.ListItem;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;

import java.io.Serializable;
import java.util.ArrayList;

public class SpecialTypeOperation extends EvSDKRequest
{
    
    /**
     * 请求消息ID
     */
    protected static final String MESSAGE_ID = "D330";
    
    private static SpecialTypeOperation instance = null;
    
    // 分页信息
    public static class SpecialTypeOperationParam extends OperationParam implements Serializable
    {
        /**
         * A fixed serialVersionUID keeps stored instances readable when the class is recompiled;
         * changing it makes existing serialized data fail to deserialize.
         */
        private static final long serialVersionUID = 6671760081576380243L;
        public boolean permanentCache = false;
        /** Set by a refresh, after the model cleared the operation's cache. */
        public boolean forceUpdate = false;
        /**
         * Both default to 0 and are sent as decimal strings; for example, startPos 21 and
         * requestNum 20 become "21" and "20".
         */
        public int startPos = 0;
        public int requestNum = 0;
    }
    
    // 请求结果
    public static class SpecialTypeOperationResult extends OperationResult implements Serializable
    {
        private static final long serialVersionUID = -8388330868741233400L;
        public String picUrlHead = null;
        public String topicId = null;
        public String picId = null;
        public int total = 0;
        public ArrayList<ListItem> items = null;
        public int errorCode = 0;
        public String errorMessage = null;
        public String innerErrorCode = null;
        /** The page of the list this is and how many there are (the whole list comes as one page). */
        public int currentPage = 1;
        public int pageCount = 1;
    }
    
    // 缓存结果
    public static class SpecialTypeOperationCache extends CacheEntry implements Serializable
    {
        /**
         * Adds nothing to CacheEntry except Serializable and a fixed version id.
         */
        private static final long serialVersionUID = -3346518194767416442L;
    }
       
    /**
     * 默认构造函数
     */
    public SpecialTypeOperation()
    {
        // 不自动加入缓存
        this.autoAddToCache = false;
        
        // 最大缓存数为1
        this.maxCacheSize = 1;
        
        // 缓存有效期为一天
        this.cacheExpireTime = 24 * 60 * 60;
        
        // 相同请求时合并
        this.duplicateTaskAction = DuplicateTaskAction.ActionMerge;
    }
    
    // singleton
    public static SpecialTypeOperation getInstance()
    {
        if (null == instance)
        {
            instance = new SpecialTypeOperation();
        }
        return instance;
    }
    
    @Override
    protected void onStart(OperationEvent operationEvent)
    {
        super.onStart(operationEvent);
        
        // The event's param must be a SpecialTypeOperationParam, or this cast throws.
        final SpecialTypeOperationParam oparam = 
            (SpecialTypeOperationParam) operationEvent.param;
        
        // 1. 封装请求包
        EvNetPacket req = new EvNetPacket();
        req.msgId = MESSAGE_ID;
        req.retMsgId = "D331";
        req.userInfo = operationEvent.param;
       
     // 设置缓存数据
        req.cacheEnable = true;
        
        // -1 requests a permanent cache; otherwise the lifetime is 24 * 60 * 60 = 86,400 seconds.
        if (oparam.permanentCache)
        {
            req.cacheDuration = -1;  // 设置为永久缓存   
        }
        else
        {
            // 设置缓存时长，默认为一天时间
            req.cacheDuration = 24 * 60 * 60;
        }
        
        // Without a company code in the session, the body omits companycode entirely instead of
        // sending an empty value.
        if (EvAppState.getInstance().getSession().hasCompanyCode())
        {
            req.sendBodyAttrs.put("companycode",
                    EvAppState.getInstance().getSession().getCompanyCode());
        }
        req.sendBodyAttrs.put("startpos", String.valueOf(oparam.startPos));
        req.sendBodyAttrs.put("requestnum", String.valueOf(oparam.requestNum));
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
            // Replies without their param are dropped, and nothing is notified.
            OperationParam userInfo = (OperationParam) response.userInfo;
            if (userInfo == null)
            {
                return;
            }
            
            // 2. 封装结果包
            SpecialTypeOperationResult result = 
                (SpecialTypeOperationResult) createResult();
            
            result.errorMessage = response.errorMsg;
            result.errorCode = response.errorCode;
            result.innerErrorCode = response.mInnerErrorCode;
            
            // A nonzero code gives Failed, with items null and total 0.
            if (result.errorCode != 0)
            {
                result.resultType = OperationResult.ResultType.Failed;              
            }
            else
            {
                result.resultType = OperationResult.ResultType.Success;
                
                String total = response.recvRecordAttrs.get("totalnum");
                if (total == null)
                {
                    total = response.recvRecordAttrs.get("total");
                }
                
                // A null value keeps total at 0; an empty or non-numeric value makes
                // Integer.parseInt throw.
                if (total != null)
                {
                    result.total = Integer.parseInt(total);
                }
                
                result.picUrlHead = response.recvBodyAttrs.get("picurlhead");               
                result.picId = response.recvBodyAttrs.get("picid"); 
                result.topicId = response.recvBodyAttrs.get("topicid");               
                // A new list is made per reply, so a success with no records yields an empty list.
                result.items = new ArrayList<ListItem>();
                for (JsonParams item : response.recvRecords)
                {
                    
                    ListItem listItem = new ListItem();
                    // Record keys differ from the song-type reply: the id comes from "tid" and the
                    // name from "s".
                    listItem.id = item.getString("tid");
                    listItem.name = item.getString("s");
                    listItem.fid = item.getString("fid");
                    listItem.date = item.getString("date");
                    listItem.description = item.getString("des");
                    
                    result.items.add(listItem);
                }
            }
            
            // 3. 通知结果给observer
            notifyFinish(userInfo, result);
        }
    };
       
}

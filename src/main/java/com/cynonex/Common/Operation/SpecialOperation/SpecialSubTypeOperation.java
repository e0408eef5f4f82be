/*
 * Loads the whole special sub-type list for the session's company with message D334 and turns the
 * reply into a SpecialSubTypeOperationResult. getInstance returns one shared instance, whose
 * constructor sets the base request's cache size, expiry and merge-on-duplicate options. onStart
 * builds the packet, picks a cache lifetime from the param and sends it through EvNetProxy.
 * recvListener then parses the error fields, the total, the body attributes and one ListItem per
 * record, and calls notifyFinish with the param carried back as userInfo.
 */
package com.cynonex.Common.Operation.SpecialOperation;

import com.cynonex.Common.model.ListItem;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;

import java.util.ArrayList;

public class SpecialSubTypeOperation extends EvSDKRequest
{
    
    /**
     * 请求消息ID
     */
    protected static final String MESSAGE_ID = "D334";
    
    private static SpecialSubTypeOperation instance = null;
    
    // 请求参数
    public static class SpecialSubTypeOperationParam extends OperationParam
    {
        /**
         * When true, the request is cached with duration -1 instead of the one-day lifetime.
         */
        public boolean permanentCache = false;
        /** Set by a refresh, after the model cleared the operation's cache. */
        public boolean forceUpdate = false;
    }
    
    // 请求结果
    public static class SpecialSubTypeOperationResult extends OperationResult
    {
        /**
         * picUrlHead, topicId and picId come from the reply body; items come from its records.
         */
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
       
    /**
     * 默认构造函数
     */
    public SpecialSubTypeOperation()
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
    public static SpecialSubTypeOperation getInstance()
    {
        if (null == instance)
        {
            instance = new SpecialSubTypeOperation();
        }
        return instance;
    }
    
    @Override
    protected void onStart(OperationEvent operationEvent)
    {
        super.onStart(operationEvent);
        
        // The event's param must be a SpecialSubTypeOperationParam, or this cast throws.
        final SpecialSubTypeOperationParam oparam = 
            (SpecialSubTypeOperationParam) operationEvent.param;
        
        // 1. 封装请求包
        EvNetPacket req = new EvNetPacket();
        req.msgId = MESSAGE_ID;
        req.retMsgId = "D335";
        // The param travels as userInfo so the shared listener can notify the observers of this
        // exact request.
        req.userInfo = operationEvent.param;
       
     // 设置缓存数据
        req.cacheEnable = true;
        
        // Chooses the packet cache lifetime: -1 for permanent, otherwise 24 * 60 * 60 = 86,400
        // seconds.
        if (oparam.permanentCache)
        {
            req.cacheDuration = -1;  // 设置为永久缓存   
        }
        else
        {
            // 设置缓存时长，默认为一天时间
            req.cacheDuration = 24 * 60 * 60;
        }   
        
        // Sent unconditionally from the session, unlike SpecialTypeOperation, which checks
        // hasCompanyCode first.
        req.sendBodyAttrs.put("companycode",  
                EvAppState.getInstance().getSession().getCompanyCode());
        // Start 1 and count -1 are fixed rather than taken from the param, matching the result's
        // one-page defaults of currentPage and pageCount 1.
        req.sendBodyAttrs.put("startpos","1");
        req.sendBodyAttrs.put("requestnum", "-1");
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
            // A reply without its param cannot be routed and is dropped silently.
            OperationParam userInfo = (OperationParam) response.userInfo;
            if (userInfo == null)
            {
                return;
            }
            
            // 2. 封装结果包
            SpecialSubTypeOperationResult result = 
                (SpecialSubTypeOperationResult) createResult();
            
            result.errorMessage = response.errorMsg;
            result.errorCode = response.errorCode;
            result.innerErrorCode = response.mInnerErrorCode;
            
            // A nonzero error code gives Failed, with items left null and total left at 0.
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
                
                // If both totalnum and total are missing, total stays 0; an empty or non-numeric
                // value makes Integer.parseInt throw.
                if (total != null)
                {
                    result.total = Integer.parseInt(total);
                }
                
                result.picUrlHead = response.recvBodyAttrs.get("picurlhead");               
                result.picId = response.recvBodyAttrs.get("picid"); 
                result.topicId = response.recvBodyAttrs.get("topicid");               
                // A fresh list is made per reply, so a success with no records yields an empty
                // list.
                result.items = new ArrayList<ListItem>();
                for (JsonParams item : response.recvRecords)
                {
                    
                    ListItem listItem = new ListItem();
                    // Each record supplies only picid, groupname and groupid; ListItem's id and
                    // name are not set here.
                    listItem.picId = item.getString("picid");
                    listItem.groupName = item.getString("groupname");
                    listItem.groupId = item.getString("groupid");
                    
                    result.items.add(listItem);
                }
            }
            
            // 3. 通知结果给observer
            notifyFinish(userInfo, result);
        }
    };
       
}

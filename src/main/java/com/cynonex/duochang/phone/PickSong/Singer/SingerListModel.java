/*
 * Loads the singer list page by page for a SingerListPage, filtered by the page's type and letter
 * key, and writes results straight into page.singerList and page.reachedEnd. Callers go through
 * requestUpdate, which picks the start offset and decides whether the list will be replaced.
 * loadSingers then cancels any running request and starts a new one under a fresh owner tag. The
 * reply listener appends the singers and reports success or failure through the callback set by
 * setCallback, while the loading and initialPending flags let the caller avoid overlapping or
 * repeated first loads.
 */
package com.cynonex.duochang.phone.PickSong.Singer;

import com.cynonex.Common.Operation.SingerOperation.SingerOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationObserver;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationParam;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationResult;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SingerInfo;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.utils.ListCallbacks;

import java.util.ArrayList;

public class SingerListModel
{
    private static final String TAG = "SingerListModel";
    
    private static final int PAGE_SIZE = 20;

    private SingerListPage page = null;

    /**
     * Owner key under which SingerOperation runs the current request. cancelRequest stops by this
     * key, so it must name the request in flight.
     */
    private String ownerTag = null;
    
    private ListCallbacks.ResultListener callback = null;
    
    /**
     * Stays true until the first successful reply; while it is true, Update_FirstRequest is
     * allowed to load.
     */
    private boolean initialPending = true;
    
    /**
     * Set by requestUpdate and read only when the reply arrives, so the old list stays visible
     * until the new data replaces it.
     */
    private boolean refreshRequested = false;
    
    private boolean loading = false;
    
    public SingerListModel(SingerListPage page)
    {
        super();
        this.page = page;
        ownerTag = TAG + System.currentTimeMillis();
    }
    
    private void loadSingers(int start, int pageSize)
    {
        // Stops the earlier request under its old tag before the tag is replaced; once the tag
        // changes, cancelRequest could no longer reach that request.
        cancelRequest();
        ownerTag = TAG + System.currentTimeMillis();
        
        RequestParams.SingerQueryParam queryParam = new RequestParams.SingerQueryParam();
        queryParam.songsterTypeId = page.getFilterType();
        queryParam.letterIndex = page.getFilterKey();
        queryParam.startPos = start;
        queryParam.requestNum = pageSize;
        queryParam.cacheEnable = true;
        // Cached replies are allowed, with a duration of 60*60*24 = 86400.
        queryParam.cacheDuration = 60 * 60 * 24;
        
        SingerOperationParam param = new SingerOperationParam();
        param.request = queryParam;
        param.requestType = SingerOperationParam.RequestType.SingerRequestType_D324;
        
        EvSDKRequest.OperationObserver observer = new SingerOperationObserver();
        observer.setOwner(ownerTag);
        observer.onFinishListener = new EvSDKRequest.OperationListener()
        {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent evt)
            {
                loading = false;
                // The clear runs on any reply, success or failure, so a refresh whose reply fails
                // leaves the list empty.
                if (refreshRequested)
                {
                    refreshRequested = false;
                    page.singerList.clear();
                }
                
                SingerOperationResult res = (SingerOperationResult)evt.result;
                if (res.resultType == EvSDKRequest.OperationResult.ResultType.Success
                        && null != res.songs)
                {
                    page.setPicUrlHead(res.picUrlHead);
                    initialPending = false;
                    
                    Logger.log(TAG, "size=" + res.songs.size() + ",total=" + res.totalNum);
                    
                    ArrayList<SingerInfo> singers = res.songs;
                    
                    for (int k = 0; k < singers.size(); k++)
                    {
                        page.singerList.add(singers.get(k));    
                    }

                    // A short page ends paging. With PAGE_SIZE 20, a reply of 13 singers sets
                    // reachedEnd, while exactly 20 keeps it false even when no more singers
                    // remain, so the following page can come back empty.
                    if (res.songs.size() < PAGE_SIZE)
                    {
                        page.reachedEnd = true;
                    }
                    else
                    {
                        page.reachedEnd = false;
                    }
                    
                    if (null != callback)
                    {
                        callback.onResult(ListCallbacks.ResultCode.Result_Success, null);
                    }
                }
                else
                {
                    if (null != callback)
                    {
                        callback.onResult(ListCallbacks.ResultCode.Result_Fail, res);
                    }
                }
            }
        };
        
        // Set just before start, so isLoading stays true for the whole request; both the reply
        // listener and cancelRequest reset it.
        loading = true;
        SingerOperation.getInstance().start(param, observer);
    }
    
    public boolean isInitialPending()
    {
        return initialPending;
    }
    
    public boolean isLoading()
    {
        return loading;
    }
    
    public void setCallback(ListCallbacks.ResultListener callback)
    {
        this.callback = callback;
    }
    
    public void cancelRequest()
    {
        loading = false;
        SingerOperation.getInstance().stop(ownerTag);
    }
    
    /**
     * Returns false only when Update_FirstRequest arrives after data has already loaded. Any type
     * outside the three handled cases returns true without loading. For example, Update_NextPage
     * takes its start from page.getNextPageStart() and appends, while Update_FirstPageNewest
     * always reloads from 0 and replaces the list.
     */
    public boolean requestUpdate(ListCallbacks.UpdateType type)
    {
        int start = 0;
        switch (type)
        {
            case Update_FirstRequest:
                if (initialPending)
                {
                    start = 0;
                    refreshRequested = true;
                }
                else
                {
                    return false;
                }
                break;
            case Update_FirstPageNewest:
                start = 0;
                refreshRequested = true;
                break;
            case Update_NextPage:
                start = page.getNextPageStart();
                refreshRequested = false;
                break;
            default:
                return true;
        }
        
        loadSingers(start, PAGE_SIZE);
        
        return true;
    }
}

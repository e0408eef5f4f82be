/*
 * Fetches the sub-type list of a special category and stores it in the shared TypeListState.
 * requestData uses the refreshing flag to choose between a cached request and a forced one. It
 * then starts the operation with an observer whose finish and cache-matched callbacks both call
 * onResult. On a non-empty success onResult replaces typeList and the paging counters, and it
 * notifies loadListener in every outcome.
 */
package com.cynonex.duochang.phone.PickSong.Special.SpecialSubType;

import com.cynonex.Common.Operation.SpecialOperation.SpecialSubTypeOperation;
import com.cynonex.Common.model.ListItem;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.PickSong.TypeList.TypeListModel;
import com.cynonex.duochang.phone.PickSong.TypeList.TypeListState;
import com.cynonex.duochang.phone.utils.ListCallbacks;

import java.util.ArrayList;

public class SpecialSubTypeModel extends TypeListModel
{

    private static final String TAG = SpecialSubTypeModel.class.getSimpleName();

    /**
     * 请求回调结果
     */
    private void onResult(EvSDKRequest.OperationEvent event)
    {
        // Every Success clears hasMore. An empty item list still reports success but leaves
        // typeList, totalCount, currentPage and pageCount as they were.
        SpecialSubTypeOperation.SpecialSubTypeOperationResult operationResult = (SpecialSubTypeOperation.SpecialSubTypeOperationResult)event.result;
        if (operationResult.resultType == EvSDKRequest.OperationResult.ResultType.Success)
        {
            hasMore = false;
            ArrayList<ListItem> songInfos = operationResult.items;
            if (songInfos.size() == 0)
            {
                if (loadListener != null)
                {
                    loadListener.onResult(ListCallbacks.ResultCode.Result_Success, operationResult);
                }
            }
            else
            {
                pickSongState.totalCount = operationResult.total;
                pickSongState.currentPage = operationResult.currentPage;
                pickSongState.pageCount = operationResult.pageCount;

                // Because the list is cleared before it is refilled, a second call, such as a
                // cache hit followed by the finished request, replaces the items instead of
                // duplicating them.
                pickSongState.typeList.clear();
                for(int i = 0;i < songInfos.size(); i++)
                {
                    pickSongState.typeList.add(songInfos.get(i));
                }

                if (loadListener != null)
                {
                    loadListener.onResult(ListCallbacks.ResultCode.Result_Success, operationResult);
                }
            }
        }
        else
        {
            if (loadListener != null)
            {
                loadListener.onResult(ListCallbacks.ResultCode.Result_Fail, operationResult);
            }
        }
    }

    @Override
    protected String getTag()
    {
        return TAG;
    }

    @Override
    protected void requestData(int retIndex, int requestNum)
    {
        // retIndex and requestNum are not read here; the whole list comes from one request.
        SpecialSubTypeOperation.getInstance().stop(getOwner());
        final SpecialSubTypeOperation.SpecialSubTypeOperationParam operationParam = new SpecialSubTypeOperation.SpecialSubTypeOperationParam();
        // refreshing is used only once. It is reset before the cache is cleared, so only the first
        // request after it is set forces an update, and every later one uses forceUpdate false.
        if (true == refreshing)
        {
            refreshing = false;
            SpecialSubTypeOperation.getInstance().clearCache();
            operationParam.forceUpdate = true;
        }
        else
        {
            operationParam.forceUpdate = false;
        }

        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(getOwner());

        observer.onFinishListener = new EvSDKRequest.OperationListener()
        {

            @Override
            public void onEvent(EvSDKRequest.OperationEvent event)
            {
                onResult(event);
            }

        };

        // A cache hit goes through the same onResult path as a finished request.
        observer.onCacheMatchedListener = new EvSDKRequest.OperationListener()
        {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event)
            {
                onResult(event);
            }
        };

        SpecialSubTypeOperation.getInstance().start(operationParam, observer);
    }

    @Override
    public void stopRequest()
    {
        // Stops by the same owner key that requestData sets on its observer.
        SpecialSubTypeOperation.getInstance().stop(getOwner());
    }

    public SpecialSubTypeModel(TypeListState pickSongState)
    {
        super(pickSongState);
    }

}

/*
 * Fetches the full list of special categories in a single request and stores it in the shared
 * TypeListState. requestData uses the refreshing flag to choose between a cached request and a
 * forced one. It always asks from position 1 with requestNum -1 and ignores its own arguments.
 * Finished and cache-matched results both go through onResult. On a non-empty success onResult
 * replaces typeList and the paging counters, and it notifies loadListener in every outcome.
 */
package com.cynonex.duochang.phone.PickSong.Special;

import com.cynonex.Common.Operation.SpecialOperation.SpecialTypeOperation;
import com.cynonex.Common.model.ListItem;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.PickSong.TypeList.TypeListModel;
import com.cynonex.duochang.phone.PickSong.TypeList.TypeListState;
import com.cynonex.duochang.phone.utils.ListCallbacks;

import java.util.ArrayList;

public class SpecialTypeModel extends TypeListModel
{
    private static final String TAG = SpecialTypeModel.class.getSimpleName();

    /**
     * 请求回调结果
     */
    private void onResult(EvSDKRequest.OperationEvent event)
    {
        // Any Success sets hasMore false. An empty list still reports success with the result but
        // keeps the previous typeList and counters.
        SpecialTypeOperation.SpecialTypeOperationResult operationResult = (SpecialTypeOperation.SpecialTypeOperationResult)event.result;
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

                // Because the list is cleared first, running onResult again for the same data
                // leaves one copy of each item.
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
    public boolean canLoadMore()
    {
        return super.canLoadMore();
    }

    @Override
    protected void requestData(int retIndex, int requestNum)
    {
        SpecialTypeOperation.getInstance().stop(getOwner());
        final SpecialTypeOperation.SpecialTypeOperationParam operationParam = new SpecialTypeOperation.SpecialTypeOperationParam();
        // refreshing is reset here, so one refresh clears the cache and forces an update for this
        // request only.
        if (true == refreshing)
        {
            refreshing = false;
            SpecialTypeOperation.getInstance().clearCache();
            operationParam.forceUpdate = true;
        }
        else
        {
            operationParam.forceUpdate = false;
        }

        // 请求
        operationParam.startPos = 1;
        // These fixed values take the place of the retIndex and requestNum arguments, which this
        // method never reads.
        operationParam.requestNum = -1;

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

        // Cached data takes the same path as a finished request.
        observer.onCacheMatchedListener = new EvSDKRequest.OperationListener()
        {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event)
            {
                onResult(event);
            }

        };

        SpecialTypeOperation.getInstance().start(operationParam, observer);
    }

    @Override
    public void stopRequest()
    {
        // Stops by the same owner that requestData sets on its observer.
        SpecialTypeOperation.getInstance().stop(getOwner());
    }

    public SpecialTypeModel(TypeListState pickSongState)
    {
        super(pickSongState);
    }

}

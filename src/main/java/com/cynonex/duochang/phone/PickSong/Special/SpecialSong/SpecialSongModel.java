/*
 * Loads the songs of one special category page by page and appends them to the SpecialSongData
 * state. loadPage builds either a sub-type query or a plain type query and starts the shared song
 * operation under this model's owner. When it finishes, resultListener2 copies the header url,
 * title and description into the state, sets the last-page flag and tells loadListener. Both
 * methods cast pickSongState to SpecialSongData, so it must be one at run time or the casts throw
 * ClassCastException.
 */
package com.cynonex.duochang.phone.PickSong.Special.SpecialSong;

import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationObserver;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationParam;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationResult;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.PickSong.CommonSongModel;
import com.cynonex.duochang.phone.PickSong.HotSongData;
import com.cynonex.duochang.phone.utils.ListCallbacks;

import java.util.ArrayList;

public class SpecialSongModel extends CommonSongModel
{
    private static final String TAG = SpecialSongModel.class.getSimpleName();

    public SpecialSongModel(HotSongData hotSongData)
    {
        super(hotSongData);
    }
    /**
     * Finish callback for every page request. Success needs both a Success result type and a
     * non-null song list; otherwise the whole result goes to loadListener as a failure.
     */
    private final EvSDKRequest.OperationListener resultListener2 = new EvSDKRequest.OperationListener()
    {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event)
        {
            Logger.trace("SpecialSongModel EvOperationEventListener onEvent");
            CommonSongOperationResult operationResult = (CommonSongOperationResult)event.result;
            if (operationResult.resultType == EvSDKRequest.OperationResult.ResultType.Success && operationResult.songList != null)
            {
                pickSongState.pkMatchHeaderUrl = operationResult.pkMatchHeaderUrl;

                hasMore = false;
                Logger.error(TAG, "size=" + operationResult.songList.size() + ",total=" + operationResult.total);
                ArrayList<SongInfo> songInfos = operationResult.songList;
                // Pages accumulate: addAll puts each result after the songs already held, and
                // nothing in this file clears the list.
                pickSongState.songList.addAll(songInfos);

                // A short page marks the end, so 15 songs sets isLastPage true and exactly 20
                // leaves it false. The threshold is fixed at 20 and does not read the requestNum
                // given to loadPage.
                if (operationResult.songList.size() < 20)
                {
                    pickSongState.isLastPage = true;
                }
                else
                {
                    pickSongState.isLastPage = false;
                }
                ((SpecialSongData) pickSongState).setTitle(operationResult.title);
                ((SpecialSongData) pickSongState).setDescription(operationResult.description);
                if (loadListener != null)
                {
                    // Success passes null as the payload, while the failure branch passes the
                    // result itself.
                    loadListener.onResult(ListCallbacks.ResultCode.Result_Success, null);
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
    };

    @Override
    protected void loadPage(int retIndex, int requestNum)
    {
        CommonSongOperation.getInstance().stop(getOwner());
        CommonSongOperationParam operationParam = new CommonSongOperationParam();
        // For the first page (retIndex 1 or less) the request forces an update and sets the cache
        // to 24 * 3600 = 86400 seconds. Later pages leave both fields at their defaults.
        RequestParams.HotSongRequestParams requestParams = new RequestParams.HotSongRequestParams();
        // 第一次请求
        if (retIndex <= 1)
        {
            // 请求最新数据
            requestParams.forceUpdate = true;
            // 缓存有效期:24小时
            requestParams.cacheDuration = 24 * 3600;
        }

        requestParams.customerId = EvAppState.getInstance().getSession().getUserId();

        // The sub-type branch sends the sub-type id as groupId and the parent type id as topicId.
        // Otherwise only the type id is sent, as tid.
        if (((SpecialSongData) pickSongState).isSubTypeRequest())
        {
            operationParam.requestType = CommonSongOperationParam.RequestType.SongRequestType_D336;
            requestParams.groupId = ((SpecialSongData) pickSongState).getSubTypeId();
            requestParams.topicId = ((SpecialSongData) pickSongState).getParentTypeId();
        }
        else
        {
            operationParam.requestType = CommonSongOperationParam.RequestType.SongRequestType_D332;
            requestParams.tid = ((SpecialSongData) pickSongState).getTypeId();
        }

        requestParams.startPos = retIndex;// 第几页
        requestParams.requestNum = requestNum;// 每页条数
        operationParam.songQuery = requestParams;

        operationParam.matchUser = true;

        // 添加Observer
        EvSDKRequest.OperationObserver observer = new CommonSongOperationObserver();
        // This is the same owner value that stop received at the top of loadPage, so both calls
        // use one key for this model.
        observer.setOwner(getOwner());

        observer.onFinishListener = resultListener2;

        CommonSongOperation.getInstance().start(operationParam, observer);
        Logger.trace("SpecialSongModel requestData");
    }

    @Override
    protected String getLogTag()
    {
        return TAG;
    }

}

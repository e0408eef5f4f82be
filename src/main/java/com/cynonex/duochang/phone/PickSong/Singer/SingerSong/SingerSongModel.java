/*
 * Model for a singer's page, built on CommonSongModel. It loads the singer's songs page by page
 * into the shared HotSongData, and it also handles following the singer, checking fan status and
 * fetching fan info. Song pages run through CommonSongOperation under the base class's owner, and
 * following runs through FollowSingerOperation owned by this model. The two fan queries are raw
 * packets whose ids are kept so stopAll can cancel them. Each kind of request reports through its
 * own callback field, set by the matching setter, passing Result_Success or Result_Fail plus a
 * payload.
 */
package com.cynonex.duochang.phone.PickSong.Singer.SingerSong;

import com.cynonex.Common.Operation.FollowSingerOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperation;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationObserver;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationParam;
import com.cynonex.Common.Operation.SongOperation.CommonSong.CommonSongOperationResult;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.PickSong.CommonSongModel;
import com.cynonex.duochang.phone.PickSong.HotSongData;
import com.cynonex.duochang.phone.utils.ListCallbacks;

import java.util.ArrayList;

public class SingerSongModel extends CommonSongModel
{
    /**
     * On success, receives a Boolean fan status that is true only when the server's isfan value is
     * 0.
     */
    protected ListCallbacks.ResultListener fanCheckCallback = null;

    /**
     * Receives a FanInfo on success and null on failure.
     */
    protected ListCallbacks.ResultListener fansCallback = null;

    /**
     * On failure, receives the operation's errorMsg rather than null.
     */
    protected ListCallbacks.ResultListener followCallback = null;

    private static final String TAG = "SingerSongModel";

    /**
     * A single listener shared by every page load. It only appends to pickSongState.songList and
     * never clears it.
     */
    private final EvSDKRequest.OperationListener songListListener = new EvSDKRequest.OperationListener()
    {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent evt)
        {
            EvSDKRequest.OperationResult res = evt.result;
            CommonSongOperationResult result = (CommonSongOperationResult)res;
            if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success && null != result.songList)
            {
                pickSongState.pkMatchHeaderUrl = result.pkMatchHeaderUrl;
                // Every successful page sets hasMore to false; the isLastPage flag below is what
                // gets set from the page size.
                hasMore = false;

                Logger.log(TAG, "size=" + result.songList.size() + ",total=" + result.total);

                ArrayList<SongInfo> songs = result.songList;

                pickSongState.songList.addAll(songs);

                // Compares with a fixed 20 rather than the pageSize given to loadPage. For
                // example, a 15-song reply marks the last page and a 20-song reply does not.
                if (result.songList.size() < 20)
                {
                    pickSongState.isLastPage = true;
                }
                else
                {
                    pickSongState.isLastPage = false;
                }

                if (null != loadListener)
                {
                    loadListener.onResult(ListCallbacks.ResultCode.Result_Success, null);
                }
            }
            else
            {
                if (null != loadListener)
                {
                    loadListener.onResult(ListCallbacks.ResultCode.Result_Fail, result);
                }
            }
        }
    };

    public SingerSongModel(HotSongData pickSongState)
    {
        super(pickSongState);
    }

    //关注或取消关注歌手
    public void followSinger(String singerId, boolean isFollow)
    {
        // The request carries the logged-in user's id from EvAppState. The observer is owned by
        // this model so that stopAll can stop a follow still in progress.
        FollowSingerOperation.FollowSingerOperationParam param = new FollowSingerOperation.FollowSingerOperationParam();
        param.userId = EvAppState.getInstance().getProfile().getUserId();
        param.singerId = singerId;
        param.operType = isFollow ? FollowSingerOperation.OperationType.FOLLOW : FollowSingerOperation.OperationType.UNFOLLOW;
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = new EvSDKRequest.OperationListener()
        {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent operationevent)
            {
                FollowSingerOperation.FollowSingerOperationResult result = (FollowSingerOperation.FollowSingerOperationResult)operationevent.result;

                if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success)
                {
                    if (null != followCallback)
                    {
                        followCallback.onResult(ListCallbacks.ResultCode.Result_Success, null);
                    }
                }
                else
                {
                    if (null != followCallback)
                    {
                        followCallback.onResult(ListCallbacks.ResultCode.Result_Fail, result.errorMsg);
                    }
                }
            }
        };
        FollowSingerOperation.getInstance().start(param, observer);
    }

    public void requestFansInfo(String singerId)
    {
        EvNetPacket pak = new EvNetPacket();
        pak.msgId = "D376";
        pak.retMsgId = "D377";
        // Tags the packet. The listeners act only on replies whose extraData equals TAG and log a
        // warning otherwise.
        pak.extraData = TAG;
        pak.sendBodyAttrs.put("singerid", singerId);
        pak.listener = fansListener;
        // Keeps the id returned by send so that stopAll can cancel this request; the listener
        // resets it to -1 when the reply arrives.
        fansRequestId = EvNetProxy.getInstance().send(pak);
    }

    public void requestFanCheck(String singerId)
    {
        // Built the same way as requestFansInfo, but with its own message ids and reply listener.
        EvNetPacket pak = new EvNetPacket();
        pak.msgId = "D374";
        pak.retMsgId = "D375";
        pak.extraData = TAG;
        pak.sendBodyAttrs.put("singerid", singerId);
        pak.listener = fanCheckListener;
        fanCheckRequestId = EvNetProxy.getInstance().send(pak);
    }

    public void setFanCheckCallback(ListCallbacks.ResultListener callback)
    {
        this.fanCheckCallback = callback;
    }

    public void setFollowCallback(ListCallbacks.ResultListener callback)
    {
        this.followCallback = callback;
    }

    public void setFansCallback(ListCallbacks.ResultListener callback)
    {
        this.fansCallback = callback;
    }

    /**
     * -1 means no fan-check request is pending. The value is set from send and reset on reply or
     * in stopAll.
     */
    private long fanCheckRequestId = -1;

    private long fansRequestId = -1;

    protected IOnNetRecvListener fanCheckListener = new IOnNetRecvListener()
    {
        @Override
        public void onRecv(EvNetPacket pak)
        {
            // Reset before the tag check, so a reply without the expected tag still marks the
            // request as finished.
            fanCheckRequestId = -1;
            if (pak.extraData != null && pak.extraData.equals(TAG))
            {
                if (pak.errorCode == 0)
                {
                    // Starts at 1, so an absent or non-numeric isfan keeps that value;
                    // Integer.valueOf throws on null as well as on bad text, and the exception is
                    // swallowed.
                    int isFan = 1;
                    try
                    {
                        isFan = Integer.valueOf(pak.recvBodyAttrs.get("isfan"));
                    }
                    catch (Exception e)
                    {}
                    if (null != fanCheckCallback)
                    {
                        // Only an isfan of 0 yields true. A value of 1, any other number or a
                        // failed parse yields false.
                        fanCheckCallback.onResult(ListCallbacks.ResultCode.Result_Success,
                                isFan == 0 ? true : false);
                    }
                }
                else
                {
                    if (null != fanCheckCallback)
                    {
                        fanCheckCallback.onResult(ListCallbacks.ResultCode.Result_Fail, null);
                    }
                }
            }
            else
            {
                Logger.logWarning(TAG, "reveInfo null");
            }
        }
    };



    protected IOnNetRecvListener fansListener = new IOnNetRecvListener()
    {
        @Override
        public void onRecv(EvNetPacket pak)
        {
            fansRequestId = -1;
            if (pak.extraData != null && pak.extraData.equals(TAG))
            {
                if (pak.errorCode == 0)
                {
                    FanInfo mInfo = new FanInfo();
                    try
                    {
                        // A missing or non-numeric fans value gives a count of 0 instead of
                        // failing the whole reply.
                        mInfo.fansCount = Integer.valueOf(pak.recvBodyAttrs.get("fans"));
                    }
                    catch (Exception e)
                    {
                        mInfo.fansCount = 0;
                    }
                    // Calling equals on the literal tolerates a missing quanzi attribute: null or
                    // any text other than "1" gives false.
                    if ("1".equals(pak.recvBodyAttrs.get("quanzi")))
                    {
                        mInfo.hasCircle = true;
                    }
                    else
                    {
                        mInfo.hasCircle = false;
                    }

                    if (null != fansCallback)
                    {
                        fansCallback.onResult(ListCallbacks.ResultCode.Result_Success, mInfo);
                    }
                }
                else
                {
                    if (null != fansCallback)
                    {
                        fansCallback.onResult(ListCallbacks.ResultCode.Result_Fail, null);
                    }
                }
            }
            else
            {
                Logger.logWarning(TAG, "reveInfo null");
            }
        }
    };

    /**
     * @see CommonSongModel#getLogTag()
     */
    @Override
    protected String getLogTag()
    {
        return TAG;
    }

    @Override
    protected void loadPage(int index, int pageSize)
    {
        // Stops any page load still running under this owner before starting the new one; the new
        // observer below uses the same owner.
        CommonSongOperation.getInstance().stop(getOwner());

        RequestParams.HotSongRequestParams reqParam = new RequestParams.HotSongRequestParams();
        // Only a start index of 0 or 1 may be served from cache, with duration 86400. Later pages,
        // such as index 21, are always requested fresh.
        if (index <= 1)
        {
            reqParam.cacheEnable = true;
            reqParam.cacheDuration = 60 * 60 * 24;
        }

        reqParam.sessionId = EvAppState.getInstance().getSession().getSessionId();
        reqParam.songsterId = pickSongState.getQueryKey();
        reqParam.startPos = index;
        reqParam.requestNum = pageSize;

        CommonSongOperationParam param = new CommonSongOperationParam();
        param.requestType = CommonSongOperationParam.RequestType.SongRequestType_D544;
        param.songQuery = reqParam;
        param.extraData = pickSongState.requestTag;

        EvSDKRequest.OperationObserver observer = new CommonSongOperationObserver();
        observer.setOwner(getOwner());
        observer.onFinishListener = songListListener;

        CommonSongOperation.getInstance().start(param, observer);
    }

    @Override
    public void stopAll()
    {
        // Runs the base-class cleanup first, then stops follow operations owned by this model and
        // cancels both packet requests. Resetting the ids to -1 leaves both in their no-request
        // state for the next send or stopAll.
        super.stopAll();
        FollowSingerOperation.getInstance().stop(this);
        EvNetProxy.getInstance().cancel(fanCheckRequestId);
        fanCheckRequestId = -1;

        EvNetProxy.getInstance().cancel(fansRequestId);
        fansRequestId = -1;
    }
}

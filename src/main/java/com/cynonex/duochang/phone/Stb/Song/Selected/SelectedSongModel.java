/*
 * Keeps the set-top box's queue of selected, not yet sung songs in a shared SelectedSongData and
 * runs the user's actions on it. requestPage works out a start position and calls requestSongList,
 * which starts a list request; songListListener then refills state, pushes counts and song names
 * to StbSyncUtil and reports to listListener. performAction looks a song up by index and starts an
 * add, top, delete, collect or skip request, whose result goes to operationListener. Every request
 * is registered with this model as its owner, so cancelAll and the two cancel methods can stop
 * them by owner. Set both listeners before starting requests, since each callback returns early
 * without one.
 */
package com.cynonex.duochang.phone.Stb.Song.Selected;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.Operation.SongOperation.StbSong.StbSongOperation;
import com.cynonex.Common.Operation.SongOperation.StbSungSong.StbSungSongOperation;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.Stb.StbUiHelper;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.utils.ListCallbacks;

import java.util.ArrayList;

public class SelectedSongModel
{
    private static final String TAG = SelectedSongModel.class.getSimpleName();

    /**
     * Action codes passed as the type to performAction; ACTION_SKIP is the only one that needs no
     * song at the given index.
     */
    public static final int ACTION_ADD = 1;
    public static final int ACTION_TOP = 2;
    public static final int ACTION_DEL = 3;
    public static final int ACTION_COLLECT = 4;
    public static final int ACTION_SKIP = 5;

    //state
    protected SelectedSongData state = null;
    //request call back
    protected ListCallbacks.ResultListener listListener = null;
    /**
     * listListener receives list pages and the sung count, while operationListener receives the
     * results of performAction; either may be null, and then that result is dropped.
     */
    protected ListCallbacks.ResultListener operationListener = null;


    public SelectedSongModel(SelectedSongData state)
    {
        this.state = state;
    }

    //operation result listener
    private EvSDKRequest.OperationListener songListListener = new EvSDKRequest.OperationListener()
    {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event)
        {
            // Runs when a list request finishes: on failure it only reports Result_Fail, and on
            // success it replaces the page in state before reporting.
            Logger.info(TAG, "mGetStbSongListener onFinish");
            EvSDKRequest.OperationParam op = event.param;
            boolean onlyMine = false;
            // The type is "1" only when requestSongList ran under FILTER_MINE; such a filtered
            // page must not overwrite the global counts and names in StbSyncUtil.
            if (op != null && op instanceof StbSongOperation.StbSongOperationParam)
            {
                StbSongOperation.StbSongOperationParam param = (StbSongOperation.StbSongOperationParam) op;
                onlyMine = StringUtils.isEqual(param.type, "1", false);
            }

            StbSongOperation.StbSongOperationResult result = (StbSongOperation.StbSongOperationResult) event.result;
            if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success)
            {
                if (listListener != null)
                {
                    listListener.onResult(ListCallbacks.ResultCode.Result_Fail, result);
                }
                return;
            }

            state.empty = false;

            ArrayList<SongInfo> songInfoList = result.songs;
            int count = 0;
            if (songInfoList != null)
            {
                count = songInfoList.size();
            }

            // The page is replaced, not appended; entries with a null songId are dropped, so
            // state.songs can hold fewer songs than the server sent while totalNum still counts
            // them all.
            state.songs.clear();
            for (int i = 0; i < count; i++)
            {
                if (songInfoList.get(i).songId == null)
                {
                    continue;
                }

                state.songs.add(songInfoList.get(i));
            }
            state.startPos = result.startPos;
            state.timestamp = result.timestamp;
            state.totalNum = result.totalNum;

            if (!onlyMine)
            {
                // Only unfiltered pages reach here, because a filtered total would misreport the
                // whole queue.
                StbSyncUtil.setSelectedNum(String.valueOf(state.totalNum));
                // On the first page the current and next song names are taken from the first two
                // kept songs, and cleared where there is none.
                if (0 == result.startPos)
                {
                    StbSyncUtil.setCurrentSongName(state.songs.size() > 0 ? state.songs.get(0).songName : null);
                    StbSyncUtil.setNextSongName(state.songs.size() > 1 ? state.songs.get(1).songName : null);
                }
            }

            Logger.info(TAG, "total=" + result.totalNum);
            // Emptiness follows the server's total, not the kept list, so a page whose songs all
            // lack ids is still not empty when totalNum is above zero.
            if (result.totalNum == 0)
            {
                state.empty = true;
            }

            if (listListener != null)
            {
                listListener.onResult(ListCallbacks.ResultCode.Result_Success, result);
            }
        }
    };

    /**
     * Shared by the add, top and delete requests from sendSongOpt; it only maps the result type to
     * a result code for operationListener.
     */
    private EvSDKRequest.OperationListener songOptListener = new EvSDKRequest.OperationListener()
    {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event)
        {
            StbSongOptOperation.StbSongOptOperationResult result = (StbSongOptOperation.StbSongOptOperationResult) event.result;
            if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success)
            {
                if (operationListener != null)
                {
                    operationListener.onResult(ListCallbacks.ResultCode.Result_Fail, result);
                }
                return;
            }

            if (operationListener != null)
            {
                operationListener.onResult(ListCallbacks.ResultCode.Result_Success, result);
            }
        }
    };

    /**
     * Finish handler for the skip request from skipSong, reporting to the same operationListener
     * as the song operations.
     */
    private EvSDKRequest.OperationListener interactionListener = new EvSDKRequest.OperationListener()
    {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event)
        {
            InteractionOperation.InteractionOperationResult result = (InteractionOperation.InteractionOperationResult) event.result;
            if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success)
            {
                if (operationListener != null)
                {
                    operationListener.onResult(ListCallbacks.ResultCode.Result_Fail, result);
                }
                return;
            }

            if (operationListener != null)
            {
                operationListener.onResult(ListCallbacks.ResultCode.Result_Success, result);
            }
        }
    };

    /**
     * Adds the song to the current customer's collection, using the customer id from the app
     * profile; the result goes straight to operationListener as success or failure.
     */
    private void addToCollect(SongInfo info)
    {
        CollectSongOptOperation.CollectSongOptOperationParam param = new CollectSongOptOperation.CollectSongOptOperationParam();
        param.customerId = EvAppState.getInstance().getProfile().getCustomerId();
        param.songId = info.songId;
        param.optType = CollectSongOptOperation.CollectOptType.CollectOptType_Add;

        EvSDKRequest.OperationObserver operationObserver = new CollectSongOptOperation.CollectSongOptOperationObserver();
        operationObserver.setOwner(this);
        operationObserver.onFinishListener = new EvSDKRequest.OperationListener()
        {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event)
            {
                CollectSongOptOperation.CollectSongOptOperationResult result = (CollectSongOptOperation.CollectSongOptOperationResult) event.result;
                if (operationListener != null)
                {
                    operationListener.onResult(result.resultType == EvSDKRequest.OperationResult.ResultType.Success
                            ? ListCallbacks.ResultCode.Result_Success : ListCallbacks.ResultCode.Result_Fail, result);
                }
            }
        };
        CollectSongOptOperation.getInstance().start(param, operationObserver);
    }
    //process user action
    public void performAction(int type, int idx, String extraInfo)
    {
        // A missing song ends the call with Result_Fail and a null result, except for skip, which
        // acts on the playing song rather than a list entry.
        SongInfo songToProcess = state.getSong(idx);

        if (songToProcess == null && type != ACTION_SKIP)
        {
            if (operationListener != null)
            {
                operationListener.onResult(ListCallbacks.ResultCode.Result_Fail, null);
            }

            return;
        }

        // An unknown type starts no request and sends no callback.
        switch (type)
        {
            case ACTION_COLLECT:
                addToCollect(songToProcess);
                break;
            case ACTION_TOP:
                sendSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Top, songToProcess, extraInfo);
                break;
            case ACTION_ADD:
                sendSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Add, songToProcess, extraInfo);
                break;
            case ACTION_DEL:
                sendSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Del, songToProcess, extraInfo);
                break;
            case ACTION_SKIP:
                skipSong();
                break;
            default:
                break;
        }
    }

    //cancel all requests
    public void cancelAll()//会取消所有请求
    {
        // Stops list and sung-count requests as well as all action requests; callbacks from
        // stopped requests are not expected to reach the listeners.
        cancelSongRequests();
        cancelOptRequests();
    }

    private String getSongCode(SongInfo info)
    {
        // Falls back to "0" when the song or its kp is missing, so an empty kp is sent as "0"
        // rather than as an empty value.
        if (info == null || StringUtils.isEmpty(info.kp))
        {
            return "0";
        }
        return info.kp;
    }

    protected void skipSong()
    {
        InteractionOperation.InteractionOperationParam param = new InteractionOperation.InteractionOperationParam(InteractionOperation.InteractionOperationParam.InteractionType.SkipSong);
        EvSDKRequest.OperationObserver operationObserver = new EvSDKRequest.OperationObserver();

        operationObserver.setOwner(this);
        operationObserver.onFinishListener = interactionListener;

        InteractionOperation.getInstance().start(param, operationObserver);
    }

    protected void cancelSongRequests()
    {
        // Both list and sung-count requests are stopped because each one registered this model as
        // its owner.
        StbSongOperation.getInstance().stop(this);
        StbSungSongOperation.getInstance().stop(this);
    }

    protected void cancelOptRequests()
    {
        InteractionOperation.getInstance().stop(this);
        StbSongOptOperation.getInstance().stop(this);
        CollectSongOptOperation.getInstance().stop(this);
    }

    //request selected song list
    public void requestPage(final ListCallbacks.UpdateType type)
    {
        // The first-request, next and previous cases reset the timestamp to "0", while a refresh
        // keeps the last one from the server; an unlisted type also starts at 0 and keeps the
        // timestamp.
        int startPos = 0;
        switch (type)
        {
            case Update_FirstRequest:
                state.timestamp = "0";
            {
                startPos = 0;
            }
            break;
            case Update_NextPage:
                state.timestamp = "0";
            {
                // Next page moves forward by the state's page size, while previous page steps back
                // by a fixed 15.
                startPos = state.startPos + state.getPageSize();
            }
            break;
            case Update_PrevPage:
                state.timestamp = "0";
            {
                // For example, from startPos 30 the previous page starts at 15; from 10 it would
                // be -5 and is clamped to 0.
                startPos = state.startPos - 15;
                if (startPos < 0)
                {
                    startPos = 0;
                }
            }
            break;
            case Update_RefreshCurrentPage:
            {
                startPos = state.startPos;
            }
            break;
            default:
                break;
        }

        // The request size stays at 15 whatever the page size in state is.
        requestSongList(startPos, 15);

    }

    private void requestSongList(int _startPos, int _num)
    {
        //cancel previous requests
        StbSongOperation.getInstance().stop(this);

        //param
        StbSongOperation.StbSongOperationParam param = new StbSongOperation.StbSongOperationParam();
        // The session token travels in the keyword field of the list request.
        param.keyword = EvAppState.getInstance().getSession().getSessionToken();

        param.sungState = StbSongOperation.SungState.StbSongType_Unsung;
        // Only the mine filter sets type "1"; songListListener reads that same value to tell
        // filtered pages apart.
        if (state.filterType == StbUiHelper.FilterType.FILTER_MINE)
        {
            param.type = "1";
        }

        param.timestamp = state.timestamp;
        param.startPos = _startPos;
        param.num = _num;
        // Tags the request with this class's simple name.
        param.extraData = TAG;

        EvSDKRequest.OperationObserver operationObserver = new EvSDKRequest.OperationObserver();
        operationObserver.setOwner(this);
        operationObserver.onFinishListener = songListListener;

        StbSongOperation.getInstance().start(param, operationObserver);
    }

    private void sendSongOpt(StbSongOptOperation.StbSongOptType optType, SongInfo info, String psid)
    {
        //param
        StbSongOptOperation.StbSongOptOperationParam param = new StbSongOptOperation.StbSongOptOperationParam();
        // The session token goes in extraInfo, while the caller's extra string from performAction
        // is sent as psid.
        param.extraInfo = EvAppState.getInstance().getSession().getSessionToken();
        param.optType = optType;
        param.songId = info.songId;
        // kp is "0" when the song has none; see getSongCode.
        param.kp = getSongCode(info);
        param.songInfo = info;
        param.flowId = info.flowId;
        param.psid = psid;

        EvSDKRequest.OperationObserver operationObserver = new StbSongOptOperation.StbSongOptOperationObserver();
        operationObserver.setOwner(this);
        operationObserver.onFinishListener = songOptListener;

        StbSongOptOperation.getInstance().start(param, operationObserver);
    }

    /**
     * Asks for a single sung song only to learn the total count, which it stores in state and
     * sends to StbSyncUtil.
     */
    public void requestSungCount()
    {
        //param
        StbSungSongOperation.StbSungSongOperationParam param = new StbSungSongOperation.StbSungSongOperationParam();
        param.keyword = EvAppState.getInstance().getSession().getSessionToken();
        param.timestamp = "0";
        param.startPos = 0;
        param.num = 1;
        EvSDKRequest.OperationObserver operationObserver = new EvSDKRequest.OperationObserver();
        operationObserver.setOwner(this);
        operationObserver.onFinishListener = new EvSDKRequest.OperationListener()
        {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event)
            {
                StbSungSongOperation.StbSungSongOperationResult result = (StbSungSongOperation.StbSungSongOperationResult) event.result;
                if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success)
                {
                    // Results go to the same listListener as list pages, so a listener has to
                    // check the result's type to tell them apart.
                    if (listListener != null)
                    {
                        listListener.onResult(ListCallbacks.ResultCode.Result_Fail, result);
                    }
                    return;
                }

                // Stored as a string, for example a total of 7 becomes "7".
                state.sungNum = "" + result.totalNum;
                StbSyncUtil.setSungNum(state.sungNum);

                if (listListener != null)
                {
                    listListener.onResult(ListCallbacks.ResultCode.Result_Success, result);
                }
            }
        };

        StbSungSongOperation.getInstance().start(param, operationObserver);
    }


    //simple setters
    public void setOperationListener(ListCallbacks.ResultListener operationListener)
    {
        this.operationListener = operationListener;
    }

    public void setListListener(ListCallbacks.ResultListener listListener)
    {
        this.listListener = listListener;
    }
}

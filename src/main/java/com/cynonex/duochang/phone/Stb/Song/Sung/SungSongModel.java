/*
 * Loads a set-top box's sung-song history page by page into a shared SungSongDataModel and runs
 * per-song actions (add to list, move to top, collect). refresh picks a start position and count
 * and calls requestSungSongs, which cancels any running history request before starting a new one.
 * sungObserver appends each successful page to the data model, saves the returned timestamp and
 * startPos for the next page, and notifies sungListener. onSongAction looks a song up by list
 * position and starts either a set-top song operation or a collect operation; both report through
 * songOptListener. cancelAll stops every operation owned by this instance.
 */
package com.cynonex.duochang.phone.Stb.Song.Sung;

import com.cynonex.Common.Operation.SongOperation.StbSungSong.StbSungSongOperation;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.utils.ListCallbacks;

import java.util.ArrayList;

public class SungSongModel
{
    /**
     * Each request asks for PAGE_SIZE - PAGE_SIZE/4 songs, which is 20 - 5 = 15.
     */
    private static final int PAGE_SIZE   = 20;
    public static final int  ACTION_ADD   = 1; // 加入列表
    public static final int  ACTION_TOP   = 2; // 置顶
    /**
     * Adds the song to the user's collection instead of sending it to the set-top box.
     */
    public static final int  ACTION_COLLECT = 3;

    private SungSongDataModel dataModel = null;
    /**
     * Checked only for Update_FirstRequest and never changed inside this class, so first requests
     * are always allowed here.
     */
    private boolean           requestEnabled = true;
    /**
     * Set by first and newest refreshes and consumed by the next successful response, which
     * empties the list before appending; it starts true so the very first page also clears.
     */
    private boolean           clearPending = true;

    public SungSongModel(SungSongDataModel _dataModel){
        dataModel = _dataModel;
    }

    protected ListCallbacks.ResultListener sungListener = null;
    protected ListCallbacks.ResultListener songOptListener = null;

    /**
     * Collects for the current profile's user id; the outcome reaches songOptListener through
     * collectObserver.
     */
    private void addToCollect(String songId){
        CollectSongOptOperation.CollectSongOptOperationParam param = new CollectSongOptOperation.CollectSongOptOperationParam();
        param.customerId = EvAppState.getInstance().getProfile().getUserId();
        param.songId = songId;
        param.optType = CollectSongOptOperation.CollectOptType.CollectOptType_Add;
        CollectSongOptOperation.CollectSongOptOperationObserver optObserver = new CollectSongOptOperation.CollectSongOptOperationObserver();
        optObserver.setOwner(this);
        optObserver.onFinishListener = collectObserver;
        CollectSongOptOperation.getInstance().start(param, optObserver);
    }

    /**
     * 根据time_stamp和起始位置请求点歌记录
     */
    private void requestSungSongs(int position, int num)
    {
        // Only one history request runs at a time, so an older page cannot arrive after a newer
        // one has been requested.
        stopSungRequest();
        StbSungSongOperation.StbSungSongOperationParam param = new StbSungSongOperation.StbSungSongOperationParam();
        param.keyword = EvAppState.getInstance().getSession().getSessionToken();
        // refresh resets this to "0" before every request.
        param.timestamp = dataModel.timestamp;
        param.startPos = position;
        param.num = num;
        EvSDKRequest.OperationObserver sungObserver = new EvSDKRequest.OperationObserver();
        sungObserver.setOwner(this);
        sungObserver.onFinishListener = this.sungObserver;
        StbSungSongOperation.getInstance().start(param, sungObserver);
    }

    private EvSDKRequest.OperationListener sungObserver = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            StbSungSongOperation.StbSungSongOperationResult result = (StbSungSongOperation.StbSungSongOperationResult) event.result;
            if (result.resultType != EvSDKRequest.Result.ResultType.Success) {
                if (sungListener != null) {
                    // Failures pass the raw result to the listener; success passes null because
                    // the data is already in the data model.
                    sungListener.onResult(ListCallbacks.ResultCode.Result_Fail, result);
                }
                return;
            }
            ArrayList<SongInfo> songs = result.songs;
            int n = songs.size();
            // 如果是第一次请求,清除所有数据
            if (clearPending) {
                clearPending = false;
                dataModel.clearSongs();
            }
            // Appends in reverse response order, e.g. [A, B, C] becomes C, B, A; entries with a
            // null songId are skipped, so fewer than n songs may be added.
            for (int i = n-1; i >= 0; --i) {
                //防止歌曲ID为null情况下报错
                if(songs.get(i).songId != null) {
                    dataModel.songs.add(songs.get(i));
                }
            }

            dataModel.timestamp = result.timestamp;
            // Saved startPos becomes the end of the window for the next Update_NextPage.
            dataModel.startPos = result.startPos;
            // Stores the server's total count as a string for the sync state.
            StbSyncUtil.setSungNum(String.valueOf(result.totalNum));
            if (sungListener != null) {
                sungListener.onResult(ListCallbacks.ResultCode.Result_Success, null);
            }
        }
    };

    /**
     * Forwards both outcomes of add and top operations, always with the result object.
     */
    private EvSDKRequest.OperationListener songOptObserver = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            StbSongOptOperation.StbSongOptOperationResult result = (StbSongOptOperation.StbSongOptOperationResult) event.result;
            if (result.resultType != EvSDKRequest.Result.ResultType.Success) {
                if (songOptListener != null) {
                    songOptListener.onResult(ListCallbacks.ResultCode.Result_Fail, result);
                }
                return;
            } else {
                if (songOptListener != null) {
                    songOptListener.onResult(ListCallbacks.ResultCode.Result_Success, result);
                }
            }
        }
    };

    /**
     * Shared by every collect request started from addToCollect.
     */
    private EvSDKRequest.OperationListener collectObserver = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            CollectSongOptOperation.CollectSongOptOperationResult result = (CollectSongOptOperation.CollectSongOptOperationResult) event.result;
            // Reports success or failure according to the result type.
            if (songOptListener != null) {
                songOptListener.onResult(result.resultType == EvSDKRequest.Result.ResultType.Success
                        ? ListCallbacks.ResultCode.Result_Success : ListCallbacks.ResultCode.Result_Fail, result);
            }
        }
    };

    public boolean isRequestEnabled()
    {
        return requestEnabled;
    }

    /**
     * Builds one set-top song operation; kp is mapped through the data model and no extra params
     * are sent.
     */
    private void operateSong(StbSongOptOperation.StbSongOptType optType, SongInfo songInfo, String psid) {
        StbSongOptOperation.StbSongOptOperationParam param = new StbSongOptOperation.StbSongOptOperationParam();

        param.extraInfo = EvAppState.getInstance().getSession().getSessionToken();
        param.optType = optType;
        param.songId = songInfo.songId;
        param.kp = dataModel.getKp(songInfo.kp);
        param.extraParams = null;
        param.songInfo = songInfo;
        param.psid = psid;

        EvSDKRequest.OperationObserver optObserver = new StbSongOptOperation.StbSongOptOperationObserver();
        // Owned by this instance so stopSongOperations can cancel it.
        optObserver.setOwner(this);
        optObserver.onFinishListener = songOptObserver;
        StbSongOptOperation.getInstance().start(param, optObserver);
    }

    /**
     * A position with no song reports failure with a null result and sends nothing; an unknown
     * action does nothing and calls no listener.
     */
    public void onSongAction(int action, int position, String psid) {
        SongInfo songInfo = dataModel.getSong(position);
        if (songInfo == null) {
            if (songOptListener != null)
                songOptListener.onResult(ListCallbacks.ResultCode.Result_Fail, null);
            return;
        }

        switch (action) {
            // 加入列表
            case ACTION_ADD:
                operateSong(StbSongOptOperation.StbSongOptType.StbSongOptType_Add, songInfo, psid);
                break;
            case ACTION_COLLECT:
                addToCollect(songInfo.songId);
                break;

            // 置顶点歌
            case ACTION_TOP:
                operateSong(StbSongOptOperation.StbSongOptType.StbSongOptType_Top, songInfo, psid);
                break;

            default:
                break;
        }
    }

    public void setSongOptListener(ListCallbacks.ResultListener listener)
    {
        songOptListener = listener;
    }

    public void setSungListener(ListCallbacks.ResultListener listener) {
        sungListener = listener;
    }

    /**
     * Cancels only history requests started by this instance.
     */
    private void stopSungRequest()
    {
        StbSungSongOperation.getInstance().stop(this);
    }

    private void stopSongOperations()
    {
        StbSongOptOperation.getInstance().stop(this);
        CollectSongOptOperation.getInstance().stop(this);
    }

    public void cancelAll() {
        stopSungRequest();
        stopSongOperations();
    }

    /**
     * Returns false only when a first request is disabled; unknown update types return true
     * without requesting, though the timestamp is still reset to "0".
     */
    public boolean refresh(ListCallbacks.UpdateType updateType){
        int begin = 0;
        int end = -1;
        int cnt = PAGE_SIZE-PAGE_SIZE/4;
        dataModel.timestamp = "0";

        switch (updateType) {
            case Update_FirstRequest:
                if (requestEnabled == false) {
                    return false;
                }
                clearPending = true;
                // First and newest pages start from -1 rather than a stored position.
                begin = -1;
                cnt = PAGE_SIZE-PAGE_SIZE/4;
                break;
            case Update_FirstPageNewest:
                clearPending = true;
                begin = -1;
                cnt = PAGE_SIZE-PAGE_SIZE/4;
                break;
            // Pages backwards from the saved startPos without clearing: startPos 40 gives begin
            // 25, count 15; startPos 10 gives begin 0, count 10; startPos 0 gives count 0.
            case Update_NextPage:
                end = dataModel.startPos;
                if (end < PAGE_SIZE-PAGE_SIZE/4) {
                    begin = 0;
                    cnt = end;
                } else {
                    begin = end-(PAGE_SIZE-PAGE_SIZE/4);
                    cnt = PAGE_SIZE-PAGE_SIZE/4;
                }
                break;
            default:
                return true;
        }
        requestSungSongs(begin, cnt);
        return true;
    }
}

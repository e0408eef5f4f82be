/*
 * A variant of SelectedSongModel that replaces its list request, song operations, action handling
 * and cancelling. The list request sends no session token, timestamp or filter type, and its
 * results are handled by songListListener2 here, because the parent's list listener is private.
 * Song operations send a kp code derived from the song type instead of the song's own kp. Collect
 * does nothing, and cancelAll, inherited from the parent, reaches the overridden cancel methods,
 * so it does not stop collect or sung-count requests.
 */
package com.cynonex.duochang.phone.Stb.Song.Selected;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.Operation.SongOperation.StbSong.StbSongOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.utils.ListCallbacks;

import java.util.List;

public class SelectedSongModel_UDP extends SelectedSongModel
{
    public SelectedSongModel_UDP(SelectedSongData state)
    {
        super(state);
    }

    /**
     * Unlike the parent's listener, it also skips null entries, does not store the timestamp or
     * totalNum, and always updates the selected count since there is no filter here.
     */
    private final EvSDKRequest.OperationListener songListListener2 = new EvSDKRequest.OperationListener()
    {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event)
        {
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

            List<SongInfo> songInfoList = result.songs;

            state.songs.clear();
            // count tracks only the songs kept, so it can be less than size when entries are null
            // or lack an id.
            int size = songInfoList.size();
            int count = 0;
            for (int i = 0; i < size; i++)
            {
                if (songInfoList.get(i) == null)
                {
                    continue;
                }

                if (songInfoList.get(i).songId == null)
                {
                    continue;
                }
                state.songs.add(songInfoList.get(i));
                count++;
            }
            state.startPos = result.startPos;
            if (result.totalNum == 0)
            {
                state.empty = true;
            }

            StbSyncUtil.setSelectedNum(String.valueOf(result.totalNum));
            // On the first page: when it is empty, both names are cleared; otherwise the current
            // name is the first kept song and the next name the second, or none.
            if (0 == result.startPos && 0 == count)
            {
                StbSyncUtil.setCurrentSongName(null);
                StbSyncUtil.setNextSongName(null);
            }

            if (0 == result.startPos && count > 0)
            {
                StbSyncUtil.setCurrentSongName(state.songs.get(0).songName);
                StbSyncUtil.setNextSongName(count > 1 ? state.songs.get(1).songName : null);
            }

            if (listListener != null)
            {
                listListener.onResult(ListCallbacks.ResultCode.Result_Success, result);
            }
        }
    };

    /**
     * Maps song type 2 or 3 to "8"; every other type, including 1, gives "0".
     */
    public String getSongTypeCode(int songType)
    {

        switch (songType)
        {
            case 2:
            case 3:
                return "8";
            case 1:
                break;
            default:
                break;

        }

        return "0";
    }

    /**
     * Sends only the operation type, song id and type code, with no session token, flow id, song
     * info or psid, which is why the extra string from performAction is unused here.
     */
    private void sendSongOpt(StbSongOptOperation.StbSongOptType optType, SongInfo info)
    {
        //param
        StbSongOptOperation.StbSongOptOperationParam param = new StbSongOptOperation.StbSongOptOperationParam();
        param.optType = optType;
        param.songId = info.songId;
        param.kp = getSongTypeCode(info.songType);

        EvSDKRequest.OperationObserver operationObserver = new StbSongOptOperation.StbSongOptOperationObserver();
        operationObserver.setOwner(this);
        operationObserver.onFinishListener = new EvSDKRequest.OperationListener()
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

        StbSongOptOperation.getInstance().start(param, operationObserver);
    }

    //process user action
    @Override
    public void performAction(int type, int idx, String extraInfo)
    {
        SongInfo songToProcess = state.getSong(idx);
        // Unlike the parent, a missing song fails every action including skip, so skipping needs a
        // valid index.
        if (songToProcess == null)
        {
            if (operationListener != null)
            {
                operationListener.onResult(ListCallbacks.ResultCode.Result_Fail, null);
            }

            return;
        }

        switch (type)
        {
            // Collect starts no request and sends no callback.
            case ACTION_COLLECT:
                break;
            case ACTION_TOP:
                sendSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Top, songToProcess);
                break;
            case ACTION_ADD:
                sendSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Add, songToProcess);
                break;
            case ACTION_DEL:
                sendSongOpt(StbSongOptOperation.StbSongOptType.StbSongOptType_Del, songToProcess);
                break;
            case ACTION_SKIP:
                skipSong();
                break;
            default:
                break;
        }
    }

    /**
     * These overrides narrow cancelAll: sung-count and collect requests are not stopped here.
     */
    @Override
    protected void cancelSongRequests()//请求已点歌单
    {
        StbSongOperation.getInstance().stop(this);
    }

    @Override
    protected void cancelOptRequests()//已点歌曲的各种操作请求
    {
        InteractionOperation.getInstance().stop(this);
        StbSongOptOperation.getInstance().stop(this);
    }

    //request selected song list
    @Override
    public void requestPage(final ListCallbacks.UpdateType type)
    {
        //prepare
        int startPos = 0;

        //determine start position
        switch (type)
        {
            // Update_FirstRequest falls to default and starts at 0; no case changes the timestamp.
            case Update_NextPage:
            {
                // Next page always advances by 15, matching the fixed request size below, instead
                // of using the state's page size.
                startPos = state.startPos + 15;
            }
            break;
            case Update_PrevPage:
            {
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

        //request the list
        requestSongList(startPos, 15);
    }


    /**
     * cancelSongRequests dispatches to this class's override, so only the list request is stopped
     * before the new one starts.
     */
    private void requestSongList(int _startPos, int _num)
    {
        //cancel previous requests
        cancelSongRequests();

        //param
        StbSongOperation.StbSongOperationParam param = new StbSongOperation.StbSongOperationParam();
        param.sungState = StbSongOperation.SungState.StbSongType_Unsung;
        param.startPos = _startPos;
        param.num = _num;

        EvSDKRequest.OperationObserver operationObserver = new EvSDKRequest.OperationObserver();
        operationObserver.setOwner(this);
        operationObserver.onFinishListener = songListListener2;

        StbSongOperation.getInstance().start(param, operationObserver);

    }
}

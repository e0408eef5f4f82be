/*
 * Supplies the private (collected) song list to the shared song-list model and handles removing a
 * song from that list. loadPage asks the collect-song operation for pages of 20 songs for the
 * current customer and collection type. Its listener appends them to pickSongState.songList,
 * emptying it first when a refresh is pending, and sets isLastPage. Deleting goes through the
 * inherited startCollectOpt with deleteListener, which turns the reply into a SongOptInfo for
 * resultListener. Loads are owned by getOwner(), which stopOpts uses to stop them.
 */
package com.cynonex.duochang.phone.PickSong.Private;

import static com.cynonex.duochang.phone.utils.ListCallbacks.ResultCode.Result_Fail;
import static com.cynonex.duochang.phone.utils.ListCallbacks.ResultCode.Result_Success;

import com.cynonex.Common.Operation.SongOperation.CollectSong.CollectSongOperation;
import com.cynonex.Common.Operation.SongOptOperation.CollectSongOpt.CollectSongOptOperation;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.duochang.phone.PickSong.CommonSongModel;
import com.cynonex.duochang.phone.PickSong.HotSongData;

import java.util.ArrayList;

/**
 * 
 * @description 私藏歌曲界面的数据模型
 * 
 */
public class PrivateSongModel extends CommonSongModel {
    private static final String tag = "PrivateSongModel";

    /**
     * Builds a delete-result record and reports success only when the event result exists and is
     * Success. The server's error message wins; otherwise a fixed success or failure text is used.
     * Nothing is reported when no resultListener is set.
     */
    private final OperationListener deleteListener = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {
            CollectSongOptOperation.CollectSongOptOperationResult result = (CollectSongOptOperation.CollectSongOptOperationResult) event.result;
            String message = null;
            SongOptInfo info = new SongOptInfo();
            info.optType = SongOptType.Opt_CollectSong_Del;
            // The cast yields null when the event has no result, so code and message keep their
            // defaults.
            if (result != null) {
                message = result.errorMessage;
                info.code = result.errorCode;
                info.message = result.errorMessage;
            }

            if (event.result != null && event.result.resultType == ResultType.Success) {
                if (resultListener != null) {
                    info.message = message == null ? "操作成功！" : message;
                    resultListener.onResult(Result_Success, info);
                }
            } else {
                if (resultListener != null) {
                    info.message = message == null ? "操作失败！" : message;
                    resultListener.onResult(Result_Fail, info);
                }
            }
        }
    };

    public PrivateSongModel(HotSongData data) {
        super(data);
    }

    /**
     * 删除收藏
     */
    @Override
    protected void deleteCollect(int songId) {
        // The incoming id is mapped through pickSongState.getSongId before being sent.
        startCollectOpt(CollectSongOptOperation.CollectOptType.CollectOptType_Del,
                pickSongState.getSongId(songId), deleteListener);
    }

    @Override
    protected String getLogTag() {
        return tag;
    }

    // 私藏歌曲回调
    private final OperationListener collectListener2 = new OperationListener() {
        @Override
        public void onEvent(OperationEvent event) {
            CollectSongOperation.CollectSongOperationResult result = (CollectSongOperation.CollectSongOperationResult) event.result;
            // A Success with an empty but non-null list still counts as success and marks the last
            // page.
            if (event.result.resultType == ResultType.Success && result.songList != null) {
                hasMore = false;
                // Clearing happens on the reply, so the old songs stay in the list until the new
                // page is in hand; the flag is reset so later pages append.
                if (refreshing) {
                    refreshing = false;
                    pickSongState.songList.clear();
                }
                pickSongState.pkMatchHeaderUrl = result.pkMatchHeaderUrl;

                ArrayList<SongInfo> list = result.songList;
                pickSongState.songList.addAll(list);
                // Fewer than 20 songs, the fixed page size, means there is nothing more: 13 songs
                // sets isLastPage to true, while exactly 20 leaves it false.
                if (result.songList.size() < 20) {
                    pickSongState.isLastPage = true;
                } else {
                    pickSongState.isLastPage = false;
                }

                if (loadListener != null) {
                    loadListener.onResult(Result_Success, result);
                }
            } else {
                if (loadListener != null) {
                    loadListener.onResult(Result_Fail, result);
                }
            }
        }
    };

    @Override
    protected void loadPage(int startPos, int requestNum) {
        // Stops any earlier load for this owner before starting a new one.
        CollectSongOperation.getInstance().stop(getOwner());
        CollectSongOperation.CollectSongOperationParam param = new CollectSongOperation.CollectSongOperationParam();
        param.customerId = EvAppState.getInstance().getProfile().getCustomerId();
        param.collectionTypeId = pickSongState.getCollectionTypeId();
        param.startPos = startPos;
        // The page size is fixed at 20, whatever requestNum holds, which matches the last-page
        // check in collectListener2.
        param.requestNum = 20;

        OperationObserver observer = new CollectSongOperation.CollectSongOperationObserver();
        observer.setOwner(getOwner());
        observer.onFinishListener = collectListener2;
        CollectSongOperation.getInstance().start(param, observer);
    }

    @Override
    public void stopOpts() {
        CollectSongOperation.getInstance().stop(getOwner());
        super.stopOpts();
    }
}

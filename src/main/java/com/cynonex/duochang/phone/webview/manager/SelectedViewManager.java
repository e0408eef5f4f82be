package com.cynonex.duochang.phone.webview.manager;

import com.cynonex.Common.Operation.SongOperation.StbSong.StbSongOperation;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.webview.ToastHelper;

/**
 * The room's queue as the web page's order list (page "page_orderList") shows it: while the page
 * is shown it gets the queue (a result named "page_orderList"), again after each top, delete or
 * skip done from it (through ControlOperationManager, which calls back here on success).
 */
public class SelectedViewManager extends BaseManager implements OperationCallback {

    static final String PAGE = "page_orderList";
    /** The page lists the queue whole, up to this many songs. */
    private static final int QUEUE_SIZE = 100;

    private static SelectedViewManager instance = null;

    private boolean pageShown = false;

    public static synchronized SelectedViewManager getInstance() {
        if (instance == null) {
            instance = new SelectedViewManager();
        }
        return instance;
    }

    public void onPageStart() {
        pageShown = true;
        requestList();
    }

    public void onPageFinish() {
        pageShown = false;
        StbSongOperation.getInstance().stop(this);
    }

    public void topSong(String songOrderId, String songStatus) {
        ControlOperationManager.getInstance().topSongWithCallback(songOrderId, "", this);
    }

    /** songStatus is the song's kind (kp), which a delete tells the box. */
    public void deleteSong(String songOrderId, String songStatus, String name) {
        ControlOperationManager.getInstance().deleteSongWithCallback(songOrderId, songStatus, this, "");
    }

    public void cutSong() {
        ControlOperationManager.getInstance().startControl(this);
    }

    @Override
    public void onSkipSong() {
        requestList();
    }

    @Override
    public void onTopSong(String songId) {
        ToastHelper.getInstance().show("success", ContextHolder.getContext().getString(R.string.top_song_success), 1000);
        requestList();
    }

    @Override
    public void onDeleteSong(String songId) {
        ToastHelper.getInstance().show("success", ContextHolder.getContext().getString(R.string.Delete_Success), 1000);
        requestList();
    }

    private void requestList() {
        if (!pageShown) {
            return;
        }
        StbSongOperation operation = StbSongOperation.getInstance();
        operation.stop(this);
        StbSongOperation.StbSongOperationParam param = new StbSongOperation.StbSongOperationParam();
        param.sungState = StbSongOperation.SungState.StbSongType_Unsung;
        param.num = QUEUE_SIZE;
        operation.start(param, operation.createObserver(this, null, new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                StbSongOperation.StbSongOperationResult result = (StbSongOperation.StbSongOperationResult) event.result;
                if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                    sendError(PAGE, result.errorCode, result.errorMessage);
                    return;
                }
                sendList(PAGE, Math.max(result.totalNum, result.songs.size()), result.startPos, toRecords(result.songs));
            }
        }));
    }
}

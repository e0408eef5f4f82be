package com.cynonex.duochang.phone.webview.manager;

import com.cynonex.Common.Operation.SongOperation.StbSungSong.StbSungSongOperation;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvUtils.EvSDKRequest;

/**
 * The room's sung list as the web page's sung list (page "page_sungList") shows it, a page at a
 * time: the first page when the page shows, the next one when the page asks (a result named
 * "page_sungList" each, startpos telling where it goes).
 */
public class SungListManager extends BaseManager {

    static final String PAGE = "page_sungList";
    private static final int PAGE_SIZE = 20;

    private static SungListManager instance = null;

    private int nextPos = 0;
    private String timestamp = "0";

    public static synchronized SungListManager getInstance() {
        if (instance == null) {
            instance = new SungListManager();
        }
        return instance;
    }

    public void onPageStart() {
        nextPos = 0;
        timestamp = "0";
        requestNextPage();
    }

    public void onPageFinish() {
        StbSungSongOperation.getInstance().stop(this);
    }

    public void requestNextPage() {
        StbSungSongOperation operation = StbSungSongOperation.getInstance();
        final StbSungSongOperation.StbSungSongOperationParam param = new StbSungSongOperation.StbSungSongOperationParam();
        param.keyword = EvAppState.getInstance().getSession().getSessionToken();
        param.timestamp = timestamp;
        param.startPos = nextPos;
        param.num = PAGE_SIZE;
        operation.start(param, operation.createObserver(this, null, new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                StbSungSongOperation.StbSungSongOperationResult result = (StbSungSongOperation.StbSungSongOperationResult) event.result;
                if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                    sendError(PAGE, result.errorCode, result.errorMessage);
                    return;
                }
                timestamp = result.timestamp;
                nextPos = param.startPos + result.songs.size();
                sendList(PAGE, result.totalNum, param.startPos, toRecords(result.songs));
            }
        }));
    }
}

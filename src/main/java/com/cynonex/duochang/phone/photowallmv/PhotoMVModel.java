/*
 * Pages recommended songs from RecommendSongOperation into the PhotoProvider's item list and
 * reports each outcome to a ListCallbacks listener. requestUpdate chooses the start position and
 * calls requestRecommendSongs, which stops any earlier request, builds the parameters from the
 * app's profile and session, and starts the operation with an observer. The observer callback
 * clears loading, replaces or extends the items, recomputes hasMore and notifies the listener. The
 * loading, refreshing and hasMore flags are shared between the request path and the callback.
 */
package com.cynonex.duochang.phone.photowallmv;

import com.cynonex.Common.Operation.RecommendSongOperation;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.utils.ListCallbacks;

/**
 * 相册点歌MV
 */
public class PhotoMVModel {
    private static final String TAG                 = "PhotoMVModel";

    private static final int    PAGE_SIZE           = 20;

    private PhotoProvider photoProvider	= null;
    /**
     * Key that both attaches observers and stops requests, so cancelRequest only stops requests
     * started by this model's owner key.
     */
    private String                      owner               = TAG;
    private ListCallbacks.ResultListener listener           = null;

    private boolean                     loading             = false;
    private boolean                     hasMore             = true;

    /**
     * Captured when a request starts and read in the callback to decide whether old items are
     * cleared before the new ones are added.
     */
    private boolean                     refreshing          = true;

    public PhotoMVModel(PhotoProvider phProvider) {
    	this.photoProvider = phProvider;
    }
    
    public boolean isHasMore() {
        return hasMore;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setListener(ListCallbacks.ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Resets loading so a later requestUpdate is not rejected, then stops the operation's requests
     * registered under owner.
     */
    public void cancelRequest() {
        loading = false;

        RecommendSongOperation operation = RecommendSongOperation.getInstance();
        operation.stop(owner);
    }

    /**
     * Returns false without requesting while a request is in flight, or for any update type other
     * than next page or first request. A next page starts at the current item count: with 40 items
     * it asks for positions 40 onward, 20 at a time.
     */
    public boolean requestUpdate(ListCallbacks.UpdateType type, boolean refreshing) {
        if (loading) {
            return false;
        }

        boolean ret = true;
        this.refreshing = refreshing;

        switch (type) {
        case Update_NextPage:
            int index = photoProvider.getItems().size();
            requestRecommendSongs(index, PAGE_SIZE);
            break;
        case Update_FirstRequest:
            requestRecommendSongs(0, PAGE_SIZE);
            break;
        default:
            ret = false;
            break;
        }

        return ret;
    }

    private void requestRecommendSongs(int index, int count) {
        // Stops the previous request first so only one observer under this owner is active at a
        // time.
        cancelRequest();

        loading = true;

        RecommendSongOperation.RecommendSongOperationParam param = new RecommendSongOperation.RecommendSongOperationParam();
        param.customerId = EvAppState.getInstance().getProfile().getUserId();
        param.companyCode = EvAppState.getInstance().getSession().getCompanyCode();
        param.startPos = index;
        param.requestNum = count;

        Logger.log("test", param.toString());

        RecommendSongOperation operation = RecommendSongOperation.getInstance();

        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(owner);
        observer.onFinishListener = new EvSDKRequest.OperationListener() {

            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                // Cleared before the listener runs so the listener can immediately request the
                // next page.
                loading = false;

                if (event != null && event.result != null) {
                    RecommendSongOperation.RecommendSongOperationResult result = (RecommendSongOperation.RecommendSongOperationResult) event.result;

                    // Items are appended only on result code 0, after the old ones are dropped
                    // when refreshing. The listener gets the result either way, and gets null
                    // when there is no event or result.
                    if (result.errorCode == 0) {
                        if (refreshing) {
                            photoProvider.getItems().clear();
                        }
                        int before = photoProvider.getItems().size();
                        photoProvider.addItems(result.songs);
                        // More pages are assumed only if this response added a full page: 20 new
                        // items keeps hasMore true, while 15 sets it false.
                        hasMore = photoProvider.getItems().size() - before >= PAGE_SIZE;
                    }

                    if (listener != null) {
                        listener.onResult(result.errorCode == 0 ? ListCallbacks.ResultCode.Result_Success : ListCallbacks.ResultCode.Result_Fail, result);
                    }

                } else {
                    if (listener != null) {
                        listener.onResult(ListCallbacks.ResultCode.Result_Fail, null);
                    }
                }
            }

        };

        operation.start(param, observer);
    }

}

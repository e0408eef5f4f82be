package com.cynonex.duochang.phone.PickSong.TypeList;

import com.cynonex.duochang.phone.utils.ListCallbacks;

/**
 * The base of the category list models: requestUpdate asks for the first page (or a refresh) or
 * the next one, a subclass sends the request in requestData and fills the state, and the load
 * listener hears the result.
 */
public abstract class TypeListModel {
    protected static final int PAGE_SIZE = 20;

    protected TypeListState pickSongState;
    protected ListCallbacks.ResultListener loadListener = null;
    /** While false, a first request is refused. */
    protected boolean hasMore = true;
    /** The next request replaces what was loaded. */
    protected boolean refreshing = false;
    private final String owner;

    public TypeListModel(TypeListState pickSongState) {
        this.pickSongState = pickSongState;
        owner = getTag() + System.currentTimeMillis();
    }

    protected abstract String getTag();

    protected abstract void requestData(int retIndex, int requestNum);

    public abstract void stopRequest();

    /** The key the model's requests are started and stopped under. */
    protected Object getOwner() {
        return owner;
    }

    public boolean canLoadMore() {
        return hasMore;
    }

    public void setLoadListener(ListCallbacks.ResultListener loadListener) {
        this.loadListener = loadListener;
    }

    /** Starts the request; false when there is nothing to ask for. */
    public boolean requestUpdate(ListCallbacks.UpdateType updateType) {
        switch (updateType) {
            case Update_FirstRequest:
                if (!hasMore) {
                    return false;
                }
                refreshing = true;
                requestData(1, PAGE_SIZE);
                return true;
            case Update_FirstPageNewest:
                refreshing = true;
                requestData(1, PAGE_SIZE);
                return true;
            case Update_NextPage:
                if (!canLoadMore()) {
                    return false;
                }
                requestData(pickSongState.typeList.size() + 1, PAGE_SIZE);
                return true;
            default:
                return false;
        }
    }
}

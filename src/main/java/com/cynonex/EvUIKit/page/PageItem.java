package com.cynonex.EvUIKit.page;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * A page in a PageActivity's stack: it belongs to a tab, owns one root view, and goes through
 * the PageLifecycle hooks as the activity drives it.
 */
public abstract class PageItem extends PageLifecycle {

    /** Enter params that place the page in a tab (the tab of the page that starts it, usually). */
    public static class ItemParams extends PageEnterParams {
        public int tabIndex;

        public ItemParams(int tabIndex) {
            this.tabIndex = tabIndex;
        }
    }

    enum State { New, Created, Resumed, Paused, Destroyed }

    private PageActivity activity = null;
    private int tabIndex = -1;
    State state = State.New;

    void attach(PageActivity activity, PageEnterParams params) {
        this.activity = activity;
        if (params instanceof ItemParams) {
            this.tabIndex = ((ItemParams) params).tabIndex;
        }
    }

    /** The page's root view, made once when the page is created; null for a page without one. */
    public abstract View getView();

    public PageActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    /** Created and not yet destroyed. */
    public boolean isActive() {
        return state != State.New && state != State.Destroyed;
    }

    /** At the front of its activity. */
    public boolean isResumed() {
        return state == State.Resumed;
    }

    public boolean isFinished() {
        return state == State.Destroyed;
    }

    /** Closes the page: it leaves the stack and is destroyed. */
    public void close() {
        if (null != activity && isActive()) {
            activity.closePage(this);
        }
    }

    @Override
    public void finish() {
        close();
    }

    /** Starts an activity whose result comes back to the callback. */
    public void startActivityForResult(Intent intent, int requestCode,
            ActivityResultHelper.ResultCallback callback) {
        activity.startActivityForResult(intent, requestCode, callback);
    }

    /** The back key or the back button: true when the page handled it itself. */
    protected boolean onBackPressed() {
        return false;
    }

    /** Back: the page's own handling, else it closes. Always handled. */
    protected boolean onBack() {
        if (!onBackPressed()) {
            close();
        }
        return true;
    }
}

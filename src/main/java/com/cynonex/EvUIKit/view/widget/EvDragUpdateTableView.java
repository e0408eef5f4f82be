/*
 * Puts a pull-to-refresh list view from the PullToRefresh library inside the table and connects
 * its gestures to the base class's header and footer update flow. Pulling down or up starts a
 * delayed task whose callback calls startHeaderUpdate or startFooterUpdate, and the base class
 * reports progress back through the header and footer hooks overridden here. Each hook sets or
 * clears the headerRefreshing and footerRefreshing flags, most also call onRefreshComplete to end
 * the library's refreshing state, and updateRefreshMode turns the enabled sides and these flags
 * into one of the library's four modes. Pulling starts out disabled.
 */
package com.cynonex.EvUIKit.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cynonex.EvUIKit.res.style.EvStyleTableView;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUtils.DelayedTask;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 支持下拉刷新和上拉加载的表格控件
 *
 */

public class EvDragUpdateTableView extends DragUpdateTableViewBase {
    /**
     * Created by whichever of createListView or initRefreshView runs first, since both check for
     * null; the list handed to the base class is this view's refreshable list.
     */
    private PullToRefreshAdapterViewBase<ListView> refreshView;
    /**
     * Set only by onHeaderUpdateStarted and cleared by every other header hook; while true,
     * updateRefreshMode keeps pull-down off.
     */
    private boolean headerRefreshing = false;

    /**
     * Footer counterpart of headerRefreshing, set only by onFooterUpdateStarted.
     */
    private boolean footerRefreshing = false;

    //底部加载任务
    private DelayedTask footerLoadTask = new DelayedTask(new DelayedTask.Callback() {
        @Override
        public void onExecute(DelayedTask task, Object param) {
            // Runs when the task fires after a pull-up, starting the footer update through the
            // base class.
            startFooterUpdate();
        }
    }, 10, 0);
    //顶部刷新任务
    private DelayedTask headerRefreshTask = new DelayedTask(new DelayedTask.Callback() {
        @Override
        public void onExecute(DelayedTask task, Object param) {
            startHeaderUpdate();
        }
    }, 10, 0);

    public EvDragUpdateTableView(Context context, EvStyleTableView style) {
        super(context, style);

        initRefreshView(context);
    }

    public EvDragUpdateTableView(Context context, EvTableView.EvTableViewType type) {
        super(context, type);

        initRefreshView(context);
    }

    public EvDragUpdateTableView(Context context) {
        super(context);

        initRefreshView(context);
    }

    public EvDragUpdateTableView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initRefreshView(context);
    }

    /**
     * Adds the refresh view only if createListView did not already create it, then always attaches
     * the pull listener.
     */
    private void initRefreshView(Context context) {
        if (refreshView == null) {
            refreshView = createRefreshView(context);
            addView(refreshView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            ));
        }

        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                headerRefreshTask.start();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                footerLoadTask.start();
            }
        });
        // Pulling stays off here; updateRefreshMode turns it on once the header or footer update
        // is enabled.
        refreshView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    @Override
    protected ListView createListView(Context context) {
        // If this runs first, the refresh view is created and added here and initRefreshView later
        // only attaches its listener.
        if (refreshView == null) {
            refreshView = createRefreshView(context);
            addFullScreenView(refreshView);
        }
        return refreshView.getRefreshableView();
    }

    /**
     * Protected so a subclass can supply another pull-to-refresh adapter view; the default is a
     * ListView with pulling disabled and the flip animation style.
     */
    protected PullToRefreshAdapterViewBase<ListView> createRefreshView(Context context) {
        return new PullToRefreshListView(context, PullToRefreshBase.Mode.DISABLED, PullToRefreshBase.AnimationStyle.FLIP);
    }

    /**
     * 自定义底部的拖动显示文字
     */
    public void setFooterTextDragToLoad(String footerTextDragToLoad) {
        // getLoadingLayoutProxy(false, true) addresses only the end (footer) layout; the header
        // setters below pass (true, false).
        refreshView.getLoadingLayoutProxy(false, true).setPullLabel(footerTextDragToLoad);
    }

    /**
     * 自定义底部的松开刷新显示文字
     */
    public void setFooterTextReleaseToLoad(String footerTextReleaseToLoad) {
        refreshView.getLoadingLayoutProxy(false, true).setReleaseLabel(footerTextReleaseToLoad);
    }

    /**
     * 自定义底部刷新过程显示文字
     */
    public void setFooterTextLoading(String footerTextLoading) {
        refreshView.getLoadingLayoutProxy(false, true).setRefreshingLabel(footerTextLoading);
    }

    public void setHeaderTextDragToLoad(String headerTextDragToLoad) {
        refreshView.getLoadingLayoutProxy(true, false).setPullLabel(headerTextDragToLoad);
    }

    public void setHeaderTextReleaseToLoad(String headerTextReleaseToLoad) {
        refreshView.getLoadingLayoutProxy(true, false).setReleaseLabel(headerTextReleaseToLoad);
    }

    public void setHeaderTextLoading(String headerTextLoading) {
        refreshView.getLoadingLayoutProxy(true, false).setRefreshingLabel(headerTextLoading);
    }

    /**
     * First cancels an update in progress on any side that is no longer enabled, then picks the
     * mode: both sides allowed gives BOTH, only the header PULL_FROM_START, only the footer
     * PULL_FROM_END, neither DISABLED. A side is allowed only if it is enabled and not already
     * refreshing.
     */
    private void updateRefreshMode() {
        if (!isHeaderUpdateEnabled() && isHeaderUpdating()) {
            cancelHeaderUpdate();
        }

        if (!isFooterUpdateEnabled() && isFooterUpdating()) {
            cancelFooterUpdate();
        }

        boolean headerEnable = isHeaderUpdateEnabled() && !headerRefreshing;
        boolean footerEnable = isFooterUpdateEnabled() && !footerRefreshing;

        if (headerEnable) {
            if (footerEnable) {
                refreshView.setMode(PullToRefreshBase.Mode.BOTH);
            } else {
                refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        } else if (footerEnable) {
            refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        } else {
            refreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    @Override
    protected void onFooterUpdateEnabledChanged(boolean animation) {
        // The flag is cleared before recomputing, so the footer is judged only by whether it is
        // enabled.
        footerRefreshing = false;
        updateRefreshMode();
    }

    @Override
    protected void onFooterUpdateFinished() {
        footerRefreshing = false;
        refreshView.onRefreshComplete();
    }

    @Override
    protected void onFooterUpdateFailed() {
        footerRefreshing = false;
        refreshView.onRefreshComplete();
    }

    @Override
    protected void onFooterUpdateStarted() {
        footerRefreshing = true;
        // The flag marks the update as running while onRefreshComplete ends the library's
        // refreshing state left by the pull.
        refreshView.onRefreshComplete();
    }

    @Override
    protected void onFooterUpdateCanceled() {
        footerRefreshing = false;
        refreshView.onRefreshComplete();
    }

    @Override
    protected void onFooterUpdateReset() {
        footerRefreshing = false;
    }

    @Override
    protected void onFooterUpdateTriggered() {
        footerRefreshing = false;
        // The mode is switched to PULL_FROM_END only for the setRefreshing call so it acts on the
        // footer side, and the previous mode is then put back.
        PullToRefreshBase.Mode oldMode = refreshView.getMode();
        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        refreshView.setRefreshing(true);
        refreshView.setMode(oldMode);
    }

    @Override
    protected void onHeaderUpdateEnabledChanged(boolean animation) {
        headerRefreshing = false;
        updateRefreshMode();
    }

    @Override
    protected void onHeaderUpdateFinished() {
        headerRefreshing = false;
        refreshView.onRefreshComplete();
    }

    @Override
    protected void onHeaderUpdateFailed() {
        headerRefreshing = false;
        refreshView.onRefreshComplete();
    }

    @Override
    protected void onHeaderUpdateStarted() {
        headerRefreshing = true;
        refreshView.onRefreshComplete();
    }

    @Override
    protected void onHeaderUpdateCanceled() {
        headerRefreshing = false;
        refreshView.onRefreshComplete();
    }

    @Override
    protected void onHeaderUpdateReset() {
        headerRefreshing = false;
    }

    @Override
    protected void onHeaderUpdateTriggered() {
        headerRefreshing = false;
        // Same as the footer case, with PULL_FROM_START so setRefreshing acts on the header side.
        PullToRefreshBase.Mode oldMode = refreshView.getMode();
        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshView.setRefreshing(true);
        refreshView.setMode(oldMode);
    }
}

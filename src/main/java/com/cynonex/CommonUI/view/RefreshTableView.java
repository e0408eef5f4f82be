package com.cynonex.CommonUI.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cynonex.EvUIKit.view.widget.EvDragUpdateTableView;
import com.cynonex.EvUIKit.view.widget.RefreshView;

/**
 * The app's list: an EvTableView that refreshes when pulled down at its top and loads more when
 * pulled up at its end (or when its footer bar is tapped). While a refresh runs a bar at the top
 * says so; the footer bar shows how loading more goes. The page answers a load with
 * finishHeaderLoad / finishFooterLoad, or a footer state (no more data, failed).
 */
public class RefreshTableView extends EvDragUpdateTableView {

    private RefreshView headerView;
    private RefreshView footerView;
    private RefreshView.OnLoadListener headerOnLoadListener = null;
    private RefreshView.OnLoadListener footerOnLoadListener = null;

    public RefreshTableView(Context context, EvTableViewType type) {
        super(context, type);
        init(context);
    }

    public RefreshTableView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        headerView = new RefreshView(context);
        headerView.setVisibility(View.GONE);
        addView(headerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        footerView = new RefreshView(context);
        footerView.setOnLoadListener(new RefreshView.OnLoadListener() {
            @Override
            public void onLoad(RefreshView refreshView) {
                startFooterUpdate();
            }
        });
    }

    public void setHeaderOnLoadListener(RefreshView.OnLoadListener listener) {
        this.headerOnLoadListener = listener;
    }

    public void setFooterOnLoadListener(RefreshView.OnLoadListener listener) {
        this.footerOnLoadListener = listener;
    }

    public void setHeaderLoadEnabled(boolean enabled) {
        setHeaderUpdateEnabled(enabled, false);
    }

    /** Enabling shows the footer bar, ready to load; disabling hides it. */
    public void setFooterLoadEnabled(boolean enabled) {
        setFooterUpdateEnabled(enabled, false);
        if (enabled) {
            showFooterNormal();
        } else if (footerView.getState() != RefreshView.State.NoMore) {
            hideFooter();
        }
    }

    public RefreshView getFooterView() {
        return footerView;
    }

    public void finishHeaderLoad() {
        finishHeaderUpdate(true);
    }

    public void finishFooterLoad() {
        finishFooterUpdate(true);
    }

    public void showFooterNormal() {
        showFooter(RefreshView.State.Normal);
    }

    public void showFooterLoading() {
        showFooter(RefreshView.State.Loading);
    }

    /** There is no more data: the footer says so, and pulling up loads nothing. */
    public void showFooterNoMore() {
        resetFooterUpdate();
        setFooterUpdateEnabled(false, false);
        showFooter(RefreshView.State.NoMore);
    }

    /** Loading more failed: the footer offers to try again. */
    public void showFooterFailed() {
        if (isFooterUpdating()) {
            finishFooterUpdate(false);
        } else {
            showFooter(RefreshView.State.Failed);
        }
    }

    public void hideFooter() {
        setTableFooterView(null);
    }

    private void showFooter(RefreshView.State state) {
        footerView.setState(state);
        setTableFooterView(footerView);
    }

    @Override
    protected void onHeaderUpdateStarted() {
        super.onHeaderUpdateStarted();
        headerView.setState(RefreshView.State.Loading);
        headerView.setVisibility(View.VISIBLE);
        if (null != headerOnLoadListener) {
            headerOnLoadListener.onLoad(headerView);
        }
    }

    @Override
    protected void onHeaderUpdateFinished() {
        super.onHeaderUpdateFinished();
        headerView.setVisibility(View.GONE);
    }

    @Override
    protected void onHeaderUpdateFailed() {
        super.onHeaderUpdateFailed();
        headerView.setVisibility(View.GONE);
    }

    @Override
    protected void onHeaderUpdateCanceled() {
        super.onHeaderUpdateCanceled();
        headerView.setVisibility(View.GONE);
    }

    @Override
    protected void onFooterUpdateStarted() {
        super.onFooterUpdateStarted();
        showFooterLoading();
        if (null != footerOnLoadListener) {
            footerOnLoadListener.onLoad(footerView);
        }
    }

    @Override
    protected void onFooterUpdateFinished() {
        super.onFooterUpdateFinished();
        showFooterNormal();
    }

    @Override
    protected void onFooterUpdateFailed() {
        super.onFooterUpdateFailed();
        showFooter(RefreshView.State.Failed);
    }

    @Override
    protected void onFooterUpdateCanceled() {
        super.onFooterUpdateCanceled();
        showFooterNormal();
    }
}

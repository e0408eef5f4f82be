/*
 * Hosts a DragTopScrollView inside the pull-to-refresh base so the content can be pulled down from
 * the top, with a DragTopLoadingLayout as the loading indicator. A pull can start only at the top
 * and never from the bottom.
 */
package com.cynonex.CommonUI.view.dragTopView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.DragTopLoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public class PullToRefreshDragTopScrollView extends PullToRefreshBase<DragTopScrollView> {

    public PullToRefreshDragTopScrollView(Context context) {
        super(context);
    }

    public PullToRefreshDragTopScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected DragTopScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new DragTopScrollView(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
        // The indicator is built with this view's fixed vertical direction, so it always lays out
        // for vertical pulls.
        DragTopLoadingLayout layout = new DragTopLoadingLayout(context, mode,
                getPullToRefreshScrollDirection(), attrs);
        return layout;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        // Always false, so pulling past the bottom never starts a refresh.
        return false;
    }

    @Override
    protected boolean isReadyForPullStart() {
        // A pull starts only at scroll offset 0. Any positive offset lets the content scroll
        // normally.
        return getRefreshableView().getScrollY() == 0;
    }
}

package com.cynonex.CommonUI.view;

import android.content.Context;
import android.content.res.TypedArray;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

/**
 * The app's pull-to-refresh header and footer: the loading layout with the app's texts for the
 * edge it stands at.
 */
public class DragTopLoadingLayout extends LoadingLayout {

    public DragTopLoadingLayout(Context context, PullToRefreshBase.Mode mode,
            PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);
        boolean end = mode == PullToRefreshBase.Mode.PULL_FROM_END;
        setPullLabel(end ? "上拉加载更多" : "下拉刷新");
        setReleaseLabel(end ? "松开加载更多" : "松开刷新");
        setRefreshingLabel(end ? "正在加载..." : "正在刷新...");
    }
}

/*
 * Wraps a ScrollObserverHost in the pull-to-refresh base, fixing the pull direction to vertical
 * and drawing indicators with DragTopLoadingLayout. On API 9 and newer the wrapped view is the
 * inner OverScrollView, whose overScrollBy hook forwards each over-scroll to the library's
 * OverscrollHelper together with the child's overflow height. isReadyForPullStart and
 * isReadyForPullEnd tell the base class when the content sits at its top or bottom edge.
 */
package com.cynonex.CommonUI.view.pulltorefresh;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.cynonex.Common.R;
import com.cynonex.CommonUI.view.DragTopLoadingLayout;
import com.cynonex.CommonUI.view.ScrollObserverHost;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public class PullToRefreshEvScrollView extends PullToRefreshBase<ScrollObserverHost>
{
    public PullToRefreshEvScrollView(Context context)
    {
        super(context);
    }

    public PullToRefreshEvScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PullToRefreshEvScrollView(Context context, Mode mode)
    {
        super(context, mode);
    }

    public PullToRefreshEvScrollView(Context context, Mode mode, AnimationStyle style)
    {
        super(context, mode, style);
    }

    /**
     * Final and always vertical; createLoadingLayout passes this value to each
     * DragTopLoadingLayout.
     */
    @Override
    public final Orientation getPullToRefreshScrollDirection()
    {
        return Orientation.VERTICAL;
    }

    /**
     * Created only on API 9 and newer, where the platform's overScrollBy hook exists.
     */
    @TargetApi(9)
    final class OverScrollView extends ScrollObserverHost
    {
        public OverScrollView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        /**
         * Yields 0 with no child or a child that fits; for a 1000-pixel view with paddings 20 and
         * 30 and a 1500-pixel child it is 1500 - 950 = 550.
         */
        private int getOverflowHeight()
        {
            int reval = 0;
            if (getChildCount() > 0)
            {
                // How far the first child extends beyond the visible content area
                int firstChildHeight = getChildAt(0).getHeight();
                reval = Math.max(0, firstChildHeight - (getHeight() - getPaddingBottom() - getPaddingTop()));
            }

            return reval;
        }

        @Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
        {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                boolean isTouchEvent)
        {
        	// The platform scroll runs first and its clamp result is returned unchanged, whatever
        	// the helper does afterwards.
        	boolean ret = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            // Passes the outer wrapper rather than this inner view, so the helper acts on the
            // pull-to-refresh view, with the overflow height as the scroll range.
            com.handmark.pulltorefresh.library.OverscrollHelper.overScrollBy(PullToRefreshEvScrollView.this, deltaX, scrollX, deltaY, scrollY, getOverflowHeight(), isTouchEvent);
            return ret;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected ScrollObserverHost createRefreshableView(Context context, AttributeSet attrs)
    {
    	ScrollObserverHost scrollView;
        // Below API 9 the plain host is used and no over-scroll events are forwarded.
        if (Build.VERSION.SDK_INT >= 9)
        {
            scrollView = new OverScrollView(context, attrs);
            // Over-scrolling is handled by the pull-to-refresh logic instead of the platform
            scrollView.setOverScrollMode(ScrollObserverHost.OVER_SCROLL_NEVER);
           
        }
        else
        {
            scrollView = new ScrollObserverHost(context, attrs);
        }
        scrollView.setId(R.id.scrollview);
        return scrollView;
    }

    @Override
    protected LoadingLayout createLoadingLayout(Context context, Mode mode,
    		TypedArray attrs)
    {
        return new DragTopLoadingLayout(context, mode,
                getPullToRefreshScrollDirection(), attrs);
    }

    /**
     * Compares against the wrapper's height without padding: a 1500-pixel child in a 1000-pixel
     * wrapper is ready from scrollY 500 on. Without a child it never reports ready.
     */
    @Override
    protected boolean isReadyForPullEnd()
    {
        View scrollViewChild = getRefreshableView().getChildAt(0);
        if (null != scrollViewChild)
        {
            return getRefreshableView().getScrollY() >= (scrollViewChild.getHeight() - getHeight());
        }
        return false;
    }
    /**
     * Ready only when the scroll view sits exactly at its top.
     */
    @Override
    protected boolean isReadyForPullStart()
    {
        return getRefreshableView().getScrollY() == 0;
    }
}

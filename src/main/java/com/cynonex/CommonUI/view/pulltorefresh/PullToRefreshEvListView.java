/*
 * List variant of the library's pull-to-refresh list that draws its pull indicators with
 * DragTopLoadingLayout and forwards its four constructors unchanged to the parent.
 */
package com.cynonex.CommonUI.view.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.DragTopLoadingLayout;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public class PullToRefreshEvListView extends com.handmark.pulltorefresh.library.PullToRefreshListView
{
	
    public PullToRefreshEvListView(Context context)
    {
        super(context);
    }

    public PullToRefreshEvListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PullToRefreshEvListView(Context context, Mode mode)
    {
        super(context, mode);
    }

    public PullToRefreshEvListView(Context context, Mode mode, AnimationStyle style)
    {
        super(context, mode, style);
    }

    /**
     * Builds each header or footer indicator as a DragTopLoadingLayout, passing on the mode, the
     * scroll direction reported by the base class and the styled attributes.
     */
    @Override
    protected LoadingLayout createLoadingLayout(Context context, Mode mode,
    		TypedArray attrs)
    {
        return new DragTopLoadingLayout(context, mode,
                getPullToRefreshScrollDirection(), attrs);
    }

}

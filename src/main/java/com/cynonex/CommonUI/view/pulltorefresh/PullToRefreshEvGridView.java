/*
 * Grid variant of the library's pull-to-refresh grid that draws its pull indicators with
 * DragTopLoadingLayout and forwards its four constructors unchanged to the parent.
 */
package com.cynonex.CommonUI.view.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.DragTopLoadingLayout;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public class PullToRefreshEvGridView extends com.handmark.pulltorefresh.library.PullToRefreshGridView
{
	
    public PullToRefreshEvGridView(Context context)
    {
        super(context);
    }


    public PullToRefreshEvGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PullToRefreshEvGridView(Context context, Mode mode)
    {
        super(context, mode);
    }

    public PullToRefreshEvGridView(Context context, Mode mode, AnimationStyle style)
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

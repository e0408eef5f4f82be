package com.cynonex.CommonUI.view.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.cynonex.CommonUI.view.DragTopLoadingLayout;
import com.handmark.pulltorefresh.library.m.d_2;

public class PullToRefreshEvListView extends com.handmark.pulltorefresh.library.i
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

    @Override
    protected d_2 q(Context context, Mode mode,
    		TypedArray attrs)
    {
        return new DragTopLoadingLayout(context, mode,
                getPullToRefreshScrollDirection(), attrs);
    }

}

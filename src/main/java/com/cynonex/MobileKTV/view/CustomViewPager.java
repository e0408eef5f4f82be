/*
 * A ViewPager whose swipe paging can be switched off. While scrollEnabled is false, both touch
 * hooks return false, so the pager neither intercepts nor consumes touches; setCurrentItem still
 * changes pages.
 */
package com.cynonex.MobileKTV.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自定义的ViewPager
 * 
 * @see android.support.v4.view.ViewPager
 */
public class CustomViewPager extends ViewPager {
    // 是否可滑动，默认为true，即可滑动
    private boolean scrollEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置是否可滑动
     * 
     * @param enabled 是否可滑动
     */
    public void setScrollEnable(boolean enabled) {
        // Takes effect from the next touch event; the default is true.
        this.scrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!this.scrollEnabled) {
            return false;
        }
        else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!this.scrollEnabled) {
            return false;
        }
        else {
            return super.onTouchEvent(ev);
        }
    }
}

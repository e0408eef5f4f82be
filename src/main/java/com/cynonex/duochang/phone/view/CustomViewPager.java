/*
 * Acts as a ViewPager whose swipe paging can be switched off with setScrollEnable. While swiping
 * is off, both touch hooks return false, so the pager neither intercepts nor consumes touches and
 * they reach its children and parent. Pages can still be changed in code through the inherited
 * setCurrentItem.
 */
package com.cynonex.duochang.phone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 *
 * 用户可以通过setScrollEnable方法来设置是否允许响应左右滑动事件。
 *
 */
public class CustomViewPager extends ViewPager {

    /**
     * 默认为启用左右滑动事件
     */
    private boolean scrollEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 拦截左右滑动事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves touches to the child views instead of starting a drag.
        if (!scrollEnabled) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * 响应左右滑动事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not consuming the event means a swipe that reaches the pager does not move the page.
        if (!scrollEnabled) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * 设置左右滑动属性
     */
    public void setScrollEnable(boolean enabled) {
        this.scrollEnabled = enabled;
    }
}

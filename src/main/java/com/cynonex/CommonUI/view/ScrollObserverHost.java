/*
 * Forwards every scroll change of a ScrollView to one optional listener, after the view's own
 * handling. Setting a listener replaces the previous one, and null stops the reports.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each change of its scroll position to a listener.
 */
public class ScrollObserverHost extends ScrollView {

    public interface ScrollChangedListener {
        /**
         * l and t are the new horizontal and vertical scroll offsets in pixels; oldl and oldt are
         * the previous ones.
         */
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private ScrollChangedListener scrollChangedListener = null;

    public ScrollObserverHost(Context context) {
        super(context);
    }

    public ScrollObserverHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(ScrollChangedListener listener) {
        this.scrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Calling super first keeps the ScrollView's own scroll handling ahead of the listener.
        super.onScrollChanged(l, t, oldl, oldt);
        if (null != scrollChangedListener) {
            scrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}

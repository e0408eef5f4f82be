package com.cynonex.CommonUI.view.pagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * A view that shows which page of a ViewPager is current, and follows the pager's changes.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPagerAndItem(ViewPager view, int item);

    void setCurrentItem(int item);

    void setCurrentItemSmoothly(int item, boolean smoothScroll);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /** The pager's pages changed: redraw. */
    void refresh();
}

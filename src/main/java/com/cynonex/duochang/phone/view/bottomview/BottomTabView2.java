/*
 * Builds one cell per row of TABS and routes every cell tap through cellClick, which compares the
 * tapped index with checkedTab to choose which listener hears of it. checkedTab is the only state
 * the members share: setCheckedTab and onFrontTabChanged write it and redraw every cell, while
 * findCell looks cells up by index for the badge calls.
 */
package com.cynonex.duochang.phone.view.bottomview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.cynonex.CommonUI.view.BottomBar;
import com.cynonex.duochang.phone.R;

/**
 * The home screen's tab bar: one BottomTabView cell per tab (5 home, 11 discover, 12 the queue,
 * 10 mine). Tapping another tab checks it and tells the tab-changed listener; tapping the checked
 * tab tells the checked-tab listener. A cell can show a badge.
 */
public class BottomTabView2 extends BottomBar {

    public interface OnTabChangedListener {
        void onTabChanged(int newTabIndex, int oldTabIndex);
    }

    public interface OnCheckedTabClickListener {
        void onCheckedTabClick(int tabIndex);
    }

    /**
     * Each row holds the tab index, the normal icon, the checked icon and the title. Row order is
     * the cells' left-to-right order.
     */
    private static final int[][] TABS = {
            {5, R.drawable.home_tab_home, R.drawable.home_tab_home_on, R.string.home_tab_home},
            {11, R.drawable.home_tab_discover, R.drawable.home_tab_discover_on, R.string.home_tab_discover},
            {12, R.drawable.home_tab_songs, R.drawable.home_tab_songs_on, R.string.home_tab_songs},
            {10, R.drawable.home_tab_mine, R.drawable.home_tab_mine_on, R.string.home_tab_mine},
    };

    /**
     * -1 means nothing is checked, and no row uses -1. So the first tap on any cell takes the
     * tab-changed path and reports an old index of -1.
     */
    private int checkedTab = -1;
    private OnTabChangedListener onTabChangedListener = null;
    private OnCheckedTabClickListener onCheckedTabClickListener = null;

    private final View.OnClickListener cellClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast holds because the constructor adds only BottomTabView children.
            int tab = ((BottomTabView) v).getTabIndex();
            if (tab == checkedTab) {
                if (onCheckedTabClickListener != null) {
                    onCheckedTabClickListener.onCheckedTabClick(tab);
                }
                return;
            }
            // The old index is captured before setCheckedTab overwrites it. For example, with 5
            // checked, tapping 11 gives onTabChanged(11, 5).
            int old = checkedTab;
            setCheckedTab(tab);
            if (onTabChangedListener != null) {
                onTabChangedListener.onTabChanged(tab, old);
            }
        }
    };

    public BottomTabView2(Context context) {
        super(context);
        setId(R.id.home_tab_bar);
        setBackgroundColor(getResources().getColor(R.color.tab_bar_background_color));
        int height = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        for (int[] tab : TABS) {
            BottomTabView cell = new BottomTabView(context);
            cell.setTabIndex(tab[0]);
            cell.setIconsAndTitle(tab[1], tab[2], tab[3]);
            cell.setSelectedState(false);
            cell.setOnClickListener(cellClick);
            // A width of 0 with weight 1 splits the bar evenly, so each of the four cells gets a
            // quarter.
            addView(cell, new LinearLayout.LayoutParams(0, height, 1));
        }
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        this.onTabChangedListener = listener;
    }

    public void setOnCheckedTabClickListener(OnCheckedTabClickListener listener) {
        this.onCheckedTabClickListener = listener;
    }

    public int getCheckedTab() {
        return checkedTab;
    }

    /** Checks the tab's cell (no listener is told). */
    public void setCheckedTab(int tabIndex) {
        // An index with no cell is still stored here, and every cell then shows as unselected.
        checkedTab = tabIndex;
        for (int i = 0; i < getChildCount(); i++) {
            BottomTabView cell = (BottomTabView) getChildAt(i);
            cell.setSelectedState(cell.getTabIndex() == tabIndex);
        }
    }

    public void showBadge(int tabIndex) {
        BottomTabView cell = findCell(tabIndex);
        if (cell != null) {
            cell.showTip();
        }
    }

    public void hideBadge(int tabIndex) {
        BottomTabView cell = findCell(tabIndex);
        if (cell != null) {
            cell.hideTip();
        }
    }

    /**
     * This is a linear scan that returns the first match. It returns null when there is no match,
     * so the badge calls do nothing for unknown indexes.
     */
    private BottomTabView findCell(int tabIndex) {
        for (int i = 0; i < getChildCount(); i++) {
            BottomTabView cell = (BottomTabView) getChildAt(i);
            if (cell.getTabIndex() == tabIndex) {
                return cell;
            }
        }
        return null;
    }

    @Override
    protected void onFrontTabChanged(int tabIndex) {
        // An index with no cell here is ignored, so checkedTab keeps its value.
        if (findCell(tabIndex) != null) {
            setCheckedTab(tabIndex);
        }
    }
}

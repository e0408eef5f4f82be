/*
 * Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.handmark.pulltorefresh.library;

/**
 * Lets a fling that runs past an edge show that edge's loading layout for a moment.
 */
public final class OverscrollHelper {

    private OverscrollHelper() {
    }

    /**
     * Called from the refreshable view's overScrollBy. Only a fling counts (not a touch drag,
     * which the pull gesture handles): the amount past 0 or past scrollRange is shown.
     */
    public static void overScrollBy(PullToRefreshBase<?> view, int deltaX, int scrollX,
            int deltaY, int scrollY, int scrollRange, boolean isTouchEvent) {
        if (isTouchEvent || view.getPullToRefreshScrollDirection() != PullToRefreshBase.Orientation.VERTICAL) {
            return;
        }
        int newY = scrollY + deltaY;
        if (newY < 0) {
            view.onOverScrolled(newY);
        } else if (newY > scrollRange) {
            view.onOverScrolled(newY - scrollRange);
        }
    }
}

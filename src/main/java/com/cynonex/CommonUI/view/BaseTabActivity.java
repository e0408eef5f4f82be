package com.cynonex.CommonUI.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cynonex.EvUIKit.page.PageActivity;
import com.cynonex.EvUIKit.page.PageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A page stack with tabs. Every page belongs to a tab (its enter params' tabIndex); the stack
 * holds the pages of all tabs, and the tab in front is the tab of the top page. Switching to a
 * tab brings that tab's pages, in their order, to the top. A bottom bar (createBottomBar) sits
 * under the pages, and an overlay view over everything.
 */
public class BaseTabActivity extends PageActivity {

    protected BottomBar bottomBar = null;
    private FrameLayout overlayView = null;

    @Override
    protected View createContentView(FrameLayout pageArea) {
        FrameLayout root = new FrameLayout(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        column.addView(pageArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        bottomBar = createBottomBar();
        if (null != bottomBar) {
            column.addView(bottomBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        overlayView = new FrameLayout(this);
        overlayView.setVisibility(View.GONE);
        root.addView(overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    public BottomBar getBottomBar() {
        return bottomBar;
    }

    /** The bar under the pages; none by default. */
    protected BottomBar createBottomBar() {
        return null;
    }

    /** A layer over pages and bar, hidden until something is put in it and shown. */
    public FrameLayout getOverlayView() {
        return overlayView;
    }

    public void hideOverlay() {
        overlayView.removeAllViews();
        overlayView.setVisibility(View.GONE);
    }

    /** The index of the tab's root (lowest) page in the stack, or -1 when the tab has none. */
    public int findTabPageIndex(int tabIndex) {
        return findNextTabPageIndex(tabIndex, 0);
    }

    /** The index of the tab's next page at or after fromIndex, or -1. */
    public int findNextTabPageIndex(int tabIndex, int fromIndex) {
        for (int i = Math.max(fromIndex, 0); i < getPageCount(); i++) {
            if (getPageAt(i).getTabIndex() == tabIndex) {
                return i;
            }
        }
        return -1;
    }

    /** The tab of the page in front, or -1. */
    public int getCurrentTabIndex() {
        PageItem front = getFrontPage();
        return null == front ? -1 : front.getTabIndex();
    }

    /** Brings the tab's pages to the front, its top page shown. False when the tab has none. */
    public boolean switchToTab(int tabIndex) {
        List<PageItem> tabPages = new ArrayList<PageItem>();
        for (int i = findTabPageIndex(tabIndex); i >= 0; i = findNextTabPageIndex(tabIndex, i + 1)) {
            tabPages.add(getPageAt(i));
        }
        if (tabPages.isEmpty()) {
            return false;
        }
        bringPagesToFront(tabPages);
        return true;
    }

    @Override
    protected void onFrontPageChanged(PageItem front) {
        if (null != bottomBar) {
            bottomBar.onFrontTabChanged(front.getTabIndex());
        }
        updateBottomBar(front);
    }

    /** The bar shows unless the page in front asked to hide it. */
    void updateBottomBar(PageItem front) {
        if (null != bottomBar && front == getFrontPage()) {
            boolean visible = !(front instanceof BasePage) || ((BasePage) front).isBottomBarVisible();
            bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}

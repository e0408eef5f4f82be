package com.cynonex.duochang.phone.utils;

import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUtils.Logger;

/**
 * Opens a page in the home screen's current tab from anywhere: the home screen registers its
 * listener, which starts the page in the tab that is in front.
 */
public class PageSwitchManager {

    /** Starts the page; with needCompare, nothing happens when that page is already in front. */
    public interface OnSwitchPageListener {
        void onSwitchPage(Class<? extends BasePage> pageClass, PageLifecycle.PageEnterParams params,
                boolean needCompare);
    }

    private static PageSwitchManager instance = null;
    private OnSwitchPageListener listener = null;

    public static synchronized PageSwitchManager getInstance() {
        if (instance == null) {
            instance = new PageSwitchManager();
        }
        return instance;
    }

    public void setOnSwitchPageListener(OnSwitchPageListener listener) {
        this.listener = listener;
    }

    /** Asks the home screen to open the page; false when no home screen listens. */
    public boolean switchPage(Class<? extends BasePage> pageClass, PageLifecycle.PageEnterParams params,
            boolean needCompare) {
        if (listener == null) {
            Logger.warn("PageSwitchManager", "no home screen to open " + pageClass.getSimpleName());
            return false;
        }
        listener.onSwitchPage(pageClass, params, needCompare);
        return true;
    }

    /** The home screen is gone. */
    public void release() {
        listener = null;
    }
}

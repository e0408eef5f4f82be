package com.cynonex.duochang.phone.PickSong.PickSongHome;

import android.view.View;
import android.widget.LinearLayout;

/**
 * The base of the panels a page shows in a tab (the LAN pick-song panel): the panel builds its
 * views into rootView once (create), is shown (onShow, from the page's onResume) and hidden
 * (onHide, from onPause) as its tab and page come and go, and is destroyed with the page.
 */
public abstract class BaseLanView {
    protected LinearLayout rootView = null;
    /** Between onShow and onHide. */
    protected boolean pageVisible = false;

    public abstract void create();

    public abstract void releaseResources();

    public abstract void refresh();

    public abstract void destroy();

    public View getView() {
        return rootView;
    }

    /** The panel is shown; after a configuration change its content is built anew. */
    public void onShow(boolean isConfigChanged) {
        pageVisible = true;
    }

    public void onHide() {
        pageVisible = false;
    }

    public void onResume(boolean isConfigChanged) {
        onShow(isConfigChanged);
    }

    public void onPause() {
        onHide();
    }
}

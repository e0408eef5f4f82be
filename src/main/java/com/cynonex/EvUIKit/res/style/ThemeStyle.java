/*
 * Hands out the web view control bar's background and its back, forward, reload and stop icons
 * from one lazily made instance bound to the ContextHolder context. Each getter goes through
 * BaseStyle.loadDrawable, so every call returns a separate mutated copy, or the drawable itself
 * when it has no constant state, and one bar's bounds or tint do not carry over to another.
 */
package com.cynonex.EvUIKit.res.style;

import android.graphics.drawable.Drawable;

import com.cynonex.EvUIKit.R;
import com.cynonex.EvUtils.ContextHolder;

/**
 * The web view's control bar: its background and the back, forward, reload and stop icons.
 */
public class ThemeStyle extends BaseStyle {

    private static ThemeStyle instance = null;

    private ThemeStyle() {
        super(ContextHolder.getContext());
    }

    /**
     * Synchronized, so two threads calling it at once on first use cannot each build an instance.
     */
    public static synchronized ThemeStyle getInstance() {
        if (instance == null) {
            instance = new ThemeStyle();
        }
        return instance;
    }

    public Drawable getBarBackground() {
        return loadDrawable(R.drawable.ev_webbar_bg);
    }

    public Drawable getBackIcon() {
        return loadDrawable(R.drawable.ev_webbar_back);
    }

    public Drawable getForwardIcon() {
        return loadDrawable(R.drawable.ev_webbar_forward);
    }

    public Drawable getReloadIcon() {
        return loadDrawable(R.drawable.ev_webbar_reload);
    }

    public Drawable getStopIcon() {
        return loadDrawable(R.drawable.ev_webbar_stop);
    }
}

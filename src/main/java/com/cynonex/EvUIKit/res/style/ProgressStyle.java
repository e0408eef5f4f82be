/*
 * Serves the progress bar's track and fill drawables from one lazily made instance bound to the
 * ContextHolder context. Each getter goes through BaseStyle.loadDrawable, so every call loads the
 * resource again and returns a separate mutated copy.
 */
package com.cynonex.EvUIKit.res.style;

import android.graphics.drawable.Drawable;

import com.cynonex.EvUIKit.R;
import com.cynonex.EvUtils.ContextHolder;

/**
 * The two drawables of the progress bar: the track and the filled part.
 */
public class ProgressStyle extends BaseStyle {

    private static ProgressStyle instance = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private ProgressStyle() {
        super(ContextHolder.getContext());
    }

    public static synchronized ProgressStyle getInstance() {
        if (instance == null) {
            instance = new ProgressStyle();
        }
        return instance;
    }

    public Drawable getProgressBg() {
        return loadDrawable(R.drawable.ev_progress_bg);
    }

    public Drawable getProgressFg() {
        return loadDrawable(R.drawable.ev_progress_fg);
    }
}

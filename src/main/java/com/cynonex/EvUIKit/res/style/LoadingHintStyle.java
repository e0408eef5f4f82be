package com.cynonex.EvUIKit.res.style;

import com.cynonex.EvUIKit.R;

/**
 * The loading hint's GIF.
 */
public class LoadingHintStyle {

    private static LoadingHintStyle instance = null;

    public static synchronized LoadingHintStyle getInstance() {
        if (instance == null) {
            instance = new LoadingHintStyle();
        }
        return instance;
    }

    /** The raw resource of the loading GIF. */
    public int getLoadingGif() {
        return R.raw.ev_loading;
    }
}

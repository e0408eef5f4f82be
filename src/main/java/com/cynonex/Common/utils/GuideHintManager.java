package com.cynonex.Common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.EvUtils.ContextHolder;

/**
 * Which one-time guide hints are still to be shown (kept across starts).
 */
public class GuideHintManager {

    private static final String PREFS = "guide_hints";
    private static final String KEY_ALBUM = "album_hint";
    private static GuideHintManager instance = null;

    public static synchronized GuideHintManager getInstance() {
        if (null == instance) {
            instance = new GuideHintManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return ContextHolder.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The hint over the member page that points at the album. */
    public boolean isAlbumHintEnabled() {
        return prefs().getBoolean(KEY_ALBUM, true);
    }

    public void setAlbumHintEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_ALBUM, enabled).apply();
    }
}

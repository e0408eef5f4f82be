package com.cynonex.EvUIKit.res.style;

import com.cynonex.EvUIKit.DisplayUtils;

/**
 * The kit's shared style values: text sizes in sp, paddings and heights in pixels (worked out
 * from the density when the instance is made).
 */
public class StyleManager {

    private static StyleManager instance = null;

    public float textSize = 16;
    public float defaultTextSize = 14;
    public float mainTextSize = 16;
    public float tabTextSize = 14;
    public float buttonTextSize = 15;
    public float titleTextSize = 18;

    public int titleBarHeight;
    public int titleBarPadding;
    public int defaultPadding;
    public int cellPadding;
    public int menuPaddingTop;
    public int statusBarHeight;

    protected StyleManager() {
        float density = DisplayUtils.getDensity();
        titleBarHeight = (int) (48 * density);
        titleBarPadding = (int) (8 * density);
        defaultPadding = (int) (10 * density);
        cellPadding = (int) (6 * density);
        menuPaddingTop = (int) (6 * density);
        statusBarHeight = (int) (24 * density);
    }

    public static synchronized StyleManager getInstance() {
        if (instance == null) {
            instance = new StyleManager();
        }
        return instance;
    }
}

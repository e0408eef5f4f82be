/*
 * Shows the loading hint as an animated GIF: each constructor takes the GIF that the shared
 * LoadingHintStyle instance returns and sets it as this view's resource, so every loading hint
 * built here uses the image configured in that style.
 */
package com.cynonex.EvUIKit.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.cynonex.EvUIKit.res.style.LoadingHintStyle;
import com.cynonex.EvUIKit.view.EvGifView;

public class EvLoadingHintView extends EvGifView {
    public EvLoadingHintView(Context context) {
        super(context);
        initView(context);
    }

    public EvLoadingHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EvLoadingHintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LoadingHintStyle style = LoadingHintStyle.getInstance();
        setGifResource(style.getLoadingGif());
    }
}

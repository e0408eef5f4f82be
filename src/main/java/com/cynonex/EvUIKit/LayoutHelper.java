package com.cynonex.EvUIKit;

import android.widget.RelativeLayout;

/**
 * Alignment flags shared by the kit (EvButton icons, EvWebView's inner views): one of LEFT,
 * CENTER_HORIZONTAL, RIGHT combined with one of TOP, CENTER_VERTICAL, BOTTOM. 0 is left and
 * vertically centred for an icon, and no rule for a layout.
 */
public final class LayoutHelper {

    public static final int LEFT = 1;
    public static final int CENTER_HORIZONTAL = 2;
    public static final int RIGHT = 4;
    public static final int TOP = 8;
    public static final int CENTER_VERTICAL = 16;
    public static final int BOTTOM = 128;

    private LayoutHelper() {
    }

    /** Turns the flags into the matching RelativeLayout rules on the given params. */
    public static void applyAlignment(int align, RelativeLayout.LayoutParams params) {
        if ((align & LEFT) != 0) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        if ((align & CENTER_HORIZONTAL) != 0) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        if ((align & RIGHT) != 0) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        if ((align & TOP) != 0) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        if ((align & CENTER_VERTICAL) != 0) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        if ((align & BOTTOM) != 0) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
    }
}

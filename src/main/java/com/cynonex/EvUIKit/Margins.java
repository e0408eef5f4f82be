package com.cynonex.EvUIKit;

/**
 * Insets in pixels: left, top, right, bottom.
 */
public class Margins {

    public static final Margins ZERO = new Margins();

    /** The default inset of a table cell's expand views: 8 dp on every side. */
    public static final Margins DEFAULT = new Margins((int) (8 * DisplayUtils.getDensity()));

    public int left;
    public int top;
    public int right;
    public int bottom;

    public Margins() {
    }

    public Margins(int all) {
        this(all, all, all, all);
    }

    public Margins(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Margins(Margins src) {
        this(src.left, src.top, src.right, src.bottom);
    }
}

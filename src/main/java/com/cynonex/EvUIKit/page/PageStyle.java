/*
 * Groups the Orientation enum, which maps each presentation choice to the ActivityInfo
 * screen-orientation constant that an activity can be given.
 */
package com.cynonex.EvUIKit.page;

import android.content.pm.ActivityInfo;

/**
 * How a PageActivity presents its pages.
 */
public final class PageStyle {

    public enum Orientation {
        Portrait(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
        Landscape(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
        Auto(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        public final int activityOrientation;

        Orientation(int activityOrientation) {
            this.activityOrientation = activityOrientation;
        }
    }

    /**
     * Private, so no instances exist and the class only holds the enum.
     */
    private PageStyle() {
    }
}

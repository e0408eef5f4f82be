package com.cynonex.CommonUI.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The bar at the bottom of a BaseTabActivity. Subclasses hold the tab buttons and switch tabs
 * through the activity; the activity tells the bar which tab is in front.
 */
public class BottomBar extends LinearLayout {

    public BottomBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /** The page in front now belongs to this tab. */
    protected void onFrontTabChanged(int tabIndex) {
    }
}

package com.cynonex.EvUIKit.res.style;

import com.cynonex.EvUIKit.R;
import com.cynonex.EvUtils.ContextHolder;

/**
 * The plain table style: full-width rows on one state-list background, no gap between sections.
 */
public final class DefaultTableStyle {

    private static EvStyleTableView instance = null;

    private DefaultTableStyle() {
    }

    public static synchronized EvStyleTableView getDefault() {
        if (instance == null) {
            instance = new EvStyleTableView(ContextHolder.getContext());
            // Every row position gets the same background, whatever slot the table reads it from.
            instance.setNormalBackgroundRes(R.drawable.ev_style_tableview_cell_bg);
            instance.setHighlightedBackgroundRes(R.drawable.ev_style_tableview_cell_bg);
            instance.setSelectedBackgroundRes(R.drawable.ev_style_tableview_cell_bg);
            instance.setDisabledBackgroundRes(R.drawable.ev_style_tableview_cell_bg);
            instance.setIndent(0);
        }
        return instance;
    }
}

package com.cynonex.EvUIKit.res.style;

import android.content.Context;

import com.cynonex.EvUIKit.R;
import com.cynonex.EvUtils.ContextHolder;

/**
 * The plain table style: full-width rows on one state-list background, no gap between sections.
 */
public class DefaultTableStyle extends EvStyleTableView {

    private static DefaultTableStyle instance = null;

    public DefaultTableStyle(Context context) {
        super(context);
        // Every row position gets the same background, whatever slot the table reads it from.
        setNormalBackgroundRes(R.drawable.ev_style_tableview_cell_bg);
        setHighlightedBackgroundRes(R.drawable.ev_style_tableview_cell_bg);
        setSelectedBackgroundRes(R.drawable.ev_style_tableview_cell_bg);
        setDisabledBackgroundRes(R.drawable.ev_style_tableview_cell_bg);
        setIndent(0);
    }

    /** The shared instance. */
    public static synchronized EvStyleTableView getDefault() {
        if (instance == null) {
            instance = new DefaultTableStyle(ContextHolder.getContext());
        }
        return instance;
    }
}

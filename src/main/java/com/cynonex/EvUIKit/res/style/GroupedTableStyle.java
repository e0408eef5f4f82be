package com.cynonex.EvUIKit.res.style;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.R;
import com.cynonex.EvUtils.ContextHolder;

/**
 * The grouped table style: inset rows and a 16 dp gap between sections.
 */
public final class GroupedTableStyle {

    private static EvStyleTableView instance = null;

    private GroupedTableStyle() {
    }

    public static synchronized EvStyleTableView getDefault() {
        if (instance == null) {
            instance = new EvStyleTableView(ContextHolder.getContext());
            instance.setNormalBackgroundRes(R.drawable.ev_style_tableview_cell_bg);
            instance.setHighlightedBackgroundRes(R.drawable.ev_style_tableview_cell_bg);
            instance.setSelectedBackgroundRes(R.drawable.ev_style_tableview_cell_bg);
            instance.setDisabledBackgroundRes(R.drawable.ev_style_tableview_cell_bg);
            int inset = (int) (10 * DisplayUtils.getDensity());
            instance.setCellMargin(new Margins(inset, 0, inset, 0));
            instance.setIndent((int) (16 * DisplayUtils.getDensity()));
        }
        return instance;
    }
}

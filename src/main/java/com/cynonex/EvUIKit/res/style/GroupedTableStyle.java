package com.cynonex.EvUIKit.res.style;

import android.content.Context;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUtils.ContextHolder;

/**
 * The grouped table style: rows inset from the sides and a 16 dp gap between sections.
 */
public class GroupedTableStyle extends DefaultTableStyle {

    private static GroupedTableStyle instance = null;

    public GroupedTableStyle(Context context) {
        super(context);
        int inset = (int) (10 * DisplayUtils.getDensity());
        setCellMargin(new Margins(inset, 0, inset, 0));
        setIndent((int) (16 * DisplayUtils.getDensity()));
    }

    /** The shared instance. */
    public static synchronized EvStyleTableView getDefault() {
        if (instance == null) {
            instance = new GroupedTableStyle(ContextHolder.getContext());
        }
        return instance;
    }
}

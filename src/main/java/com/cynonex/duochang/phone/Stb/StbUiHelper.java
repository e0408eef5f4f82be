package com.cynonex.duochang.phone.Stb;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cynonex.EvUIKit.DisplayUtils;

/**
 * What the room's lists share: the filter of their tabs (everything, or only the user's own
 * songs), and the buttons of a row's slide-out menu.
 */
public final class StbUiHelper {

    /** The list's tab: all songs of the room, or the ones this user ordered or recorded. */
    public enum FilterType {
        FILTER_ALL, FILTER_MINE
    }

    /** The selected tab's text and its underline. */
    public static final int ACCENT_TEXT_COLOR = 0xFFF51450;
    public static final int ACCENT_COLOR = 0xFFF51450;

    private StbUiHelper() {
    }

    /** A menu button showing the icon. */
    public static ImageButton createMenuButton(Context context, int iconResId, View.OnClickListener listener) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconResId);
        button.setBackgroundColor(0);
        button.setOnClickListener(listener);
        return button;
    }

    /** Adds a button to the menu, the buttons sharing its width; the first has no gap before it. */
    public static void addMenuButton(Context context, LinearLayout menu, View button, boolean first) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (44 * DisplayUtils.getDensity()), 1);
        if (!first) {
            lp.leftMargin = (int) DisplayUtils.getDensity();
        }
        menu.addView(button, lp);
    }
}

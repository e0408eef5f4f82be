package ui.style.res;

import com.cynonex.Common.R;

/**
 * The title bar's drawables: the bar's background and its side buttons' backgrounds.
 */
public final class TopBarDrawables {

    public static final int background = R.drawable.title_bg;
    public static final int leftButtonBackground = R.drawable.uikit_topbar_button_bg;
    public static final int rightButtonBackground = R.drawable.uikit_topbar_button_bg;

    private TopBarDrawables() {
    }
}

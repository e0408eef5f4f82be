/*
 * Vertical layout of three children: a bar of equally weighted title TextViews, a thin indicator
 * and a FrameLayout that stacks every adapter page. refresh rebuilds titles and pages from the
 * adapter, then showItem colours the chosen title, shows only its page and slides the indicator
 * under it. setCurrentItem wraps that switch in the listener's two calls.
 */
package lib.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs over their pages: a bar of tab titles (with an indicator under the chosen one) and the
 * chosen tab's view below it. A tab is chosen by tapping its title or with setCurrentItem.
 */
public class TabPagerView extends LinearLayout {

    /**
     * Used when no config is given; a height of 0 means 44 dp and a background of 0 means plain
     * white.
     */
    public static class TabViewConfig {
        public int selectedTextColor = 0xffff6400;
        public int textColor = Color.DKGRAY;
        public int backgroundResId = 0;
        public int height = 0;
    }

    public interface TabAdapter {
        View getTabView(int position);

        String getTabTitle(int position);

        int getCount();
    }

    public interface TabChangeListener {
        void onTabSelected(int nFrom);

        void onTabSelectedComplete(int nTo);
    }

    private final TabViewConfig config;
    private final LinearLayout tabBar;
    private final View indicator;
    private final FrameLayout content;
    /**
     * Index i holds tab i's title, so showItem and the indicator math rely on this list matching
     * the adapter's count after refresh.
     */
    private final List<TextView> tabButtons = new ArrayList<TextView>();
    private TabAdapter adapter = null;
    private TabChangeListener listener = null;
    /**
     * Kept so titles built later by refresh get a size set earlier; setItemButtonTextSize also
     * updates the existing ones.
     */
    private float textSize = 16;
    private int currentItem = 0;

    public TabPagerView(Context context) {
        this(context, new TabViewConfig());
    }

    public TabPagerView(Context context, TabViewConfig config) {
        super(context);
        this.config = config;
        setOrientation(VERTICAL);
        float density = DisplayUtils.getDensity();
        tabBar = new LinearLayout(context);
        if (config.backgroundResId != 0) {
            tabBar.setBackgroundResource(config.backgroundResId);
        } else {
            tabBar.setBackgroundColor(Color.WHITE);
        }
        // With density 2.0 and no height set, the bar is 88 px tall.
        addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT,
                config.height > 0 ? config.height : (int) (44 * density)));
        indicator = new View(context);
        indicator.setBackgroundColor(config.selectedTextColor);
        // Width 0 at first; showItem sets the real width once the tabs exist.
        addView(indicator, new LayoutParams(0, (int) (2 * density)));
        content = new FrameLayout(context);
        // Height 0 with weight 1 gives the pages all the space left under the bar and the
        // indicator.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setItemButtonTextSize(float size) {
        textSize = size;
        for (TextView button : tabButtons) {
            button.setTextSize(size);
        }
    }

    public void setTabBarVisible(boolean visible) {
        tabBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setIndicatorVisible(boolean visible) {
        indicator.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Whether a swipe may change the tab: tabs change here by their titles only, never by a swipe. */
    public void setSlideEnable(boolean enable) {
    }

    public void setAdapter(TabAdapter adapter) {
        this.adapter = adapter;
        refresh();
    }

    public void setOnTabItemChangeListener(TabChangeListener listener) {
        this.listener = listener;
    }

    /** Builds the titles and pages from the adapter again and shows the current tab. */
    public void refresh() {
        tabBar.removeAllViews();
        tabButtons.clear();
        content.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setTextSize(textSize);
            button.setText(adapter.getTabTitle(i));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(position);
                }
            });
            tabBar.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            tabButtons.add(button);
            View page = adapter.getTabView(i);
            if (page != null) {
                // addView throws for a child that already has a parent, so a page still attached
                // elsewhere is detached first.
                if (page.getParent() != null) {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
                content.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
        // Keeps the chosen tab in range when the adapter shrinks: at item 4 of 5, a refresh down
        // to 3 tabs moves it to 2, and with no tabs it becomes 0.
        if (currentItem >= tabButtons.size()) {
            currentItem = Math.max(0, tabButtons.size() - 1);
        }
        // Runs even with no tabs; the loop then does nothing and the indicator spans the full
        // width.
        showItem(currentItem);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int position) {
        // A missing adapter or an out-of-range position is ignored without telling the listener.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        int from = currentItem;
        if (listener != null) {
            // onTabSelected gets the old position before the switch and onTabSelectedComplete the
            // new one after it; both fire even when the position is unchanged.
            listener.onTabSelected(from);
        }
        currentItem = position;
        showItem(position);
        if (listener != null) {
            listener.onTabSelectedComplete(position);
        }
    }

    private void showItem(int position) {
        for (int i = 0; i < tabButtons.size(); i++) {
            tabButtons.get(i).setTextColor(i == position ? config.selectedTextColor : config.textColor);
            // Pages are asked of the adapter again rather than kept, so the visibility reaches the
            // added page only if getTabView returns the same view refresh added.
            View page = adapter.getTabView(i);
            if (page != null) {
                page.setVisibility(i == position ? VISIBLE : GONE);
            }
        }
        // The width split is the screen's, not this view's: on a 1080 px screen with 3 tabs each
        // slot is 360 px, and tab 2 moves the indicator 720 px right.
        int count = Math.max(1, tabButtons.size());
        int width = getResources().getDisplayMetrics().widthPixels / count;
        // Changing the layout params has no effect until the requestLayout below.
        indicator.getLayoutParams().width = width;
        indicator.setTranslationX(width * position);
        indicator.requestLayout();
    }
}

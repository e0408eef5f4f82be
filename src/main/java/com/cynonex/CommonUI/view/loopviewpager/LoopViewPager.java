/*
 * Makes a ViewPager loop by wrapping the caller's adapter in a LoopPagerAdapterWrapper and
 * translating between the wrapper's inner positions and the caller's real positions. Callers pass
 * and receive real positions, and the base pager only sees inner ones. An internal listener is
 * registered once at construction and relays events to the caller's listener after conversion.
 * setAdapter must run before setCurrentItem or any page selection, because those paths use the
 * wrapper without a null check.
 */
package com.cynonex.CommonUI.view.loopviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class LoopViewPager extends ViewPager {

    private LoopPagerAdapterWrapper adapterWrapper;
    /**
     * The caller's listener is stored here rather than registered with the base pager, so it only
     * ever sees converted positions.
     */
    ViewPager.OnPageChangeListener userPageChangeListener;
    private ViewPager.OnPageChangeListener internalPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            if (userPageChangeListener != null) {
                userPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (adapterWrapper != null) {
                // Scroll events are dropped entirely while no adapter is set.
                int realPosition = adapterWrapper.toRealPosition(position);
                if (userPageChangeListener != null) {
                    userPageChangeListener.onPageScrolled(realPosition, positionOffset,
                            positionOffsetPixels);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The wrapper is told about the raw inner position before it is converted for the
            // caller.
            adapterWrapper.notifyPageSelected(position);
            int realPosition = adapterWrapper.toRealPosition(position);
            if (userPageChangeListener != null) {
                userPageChangeListener.onPageSelected(realPosition);
            }
        }
    };

    public LoopViewPager(Context context) {
        super(context);
        initViewPager();
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViewPager();
    }

    private void initViewPager() {
        // Calls the base method directly, because the override below only stores a caller listener
        // and would leave this relay unregistered.
        super.setOnPageChangeListener(internalPageListener);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // The item is a real position, converted to the inner position the base pager expects.
        int realItem = adapterWrapper.toInnerPosition(item);
        super.setCurrentItem(realItem, smoothScroll);
    }

    @Override
    public androidx.viewpager.widget.PagerAdapter getAdapter() {
        // Hands back the caller's adapter rather than the wrapper, or null when none has been set.
        return adapterWrapper != null ? adapterWrapper.getRealAdapter() : adapterWrapper;
    }

    @Override
    public int getCurrentItem() {
        // Reports 0 when no adapter is set.
        return adapterWrapper != null ? adapterWrapper.toRealPosition(super.getCurrentItem()) : 0;
    }

    @Override
    public void setAdapter(androidx.viewpager.widget.PagerAdapter adapter) {
        adapterWrapper = new LoopPagerAdapterWrapper(adapter);
        super.setAdapter(adapterWrapper);
        // Starts on real page 0, jumping without animation.
        setCurrentItem(0, false);
    }

    @Override
    public void setCurrentItem(int item) {
        // Only scroll when the requested position differs from the current one
        if (getCurrentItem() != item) {
            // Both sides of the comparison are real positions, since getCurrentItem is overridden.
            // The two-argument call then converts back to an inner position.
            setCurrentItem(item, true);
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Replaces any earlier listener and is not passed to the base pager, so the internal relay
        // stays registered.
        userPageChangeListener = listener;
    }
}

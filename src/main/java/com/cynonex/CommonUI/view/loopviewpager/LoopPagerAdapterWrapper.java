package com.cynonex.CommonUI.view.loopviewpager;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Makes a pager endless: it offers the real adapter's pages many times over, so a swipe past
 * either end goes on to the other end's page. Inner positions map to real ones modulo the real
 * count; pages start in the middle of the range.
 */
public class LoopPagerAdapterWrapper extends PagerAdapter {

    private static final int CYCLES = 1000;

    private final PagerAdapter realAdapter;
    private int selectedInner = -1;

    public LoopPagerAdapterWrapper(PagerAdapter realAdapter) {
        this.realAdapter = realAdapter;
    }

    public PagerAdapter getRealAdapter() {
        return realAdapter;
    }

    private int realCount() {
        return null == realAdapter ? 0 : realAdapter.getCount();
    }

    public int toRealPosition(int innerPosition) {
        int n = realCount();
        return n == 0 ? 0 : ((innerPosition % n) + n) % n;
    }

    /** The inner position of a real page in the cycle of the page last selected (or the middle). */
    public int toInnerPosition(int realPosition) {
        int n = realCount();
        if (n == 0) {
            return 0;
        }
        int current = selectedInner >= 0 ? selectedInner : (CYCLES / 2) * n;
        return current - toRealPosition(current) + toRealPosition(realPosition);
    }

    public void notifyPageSelected(int innerPosition) {
        selectedInner = innerPosition;
    }

    @Override
    public int getCount() {
        return realCount() * CYCLES;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return realAdapter.instantiateItem(container, toRealPosition(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        realAdapter.destroyItem(container, toRealPosition(position), object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return realAdapter.isViewFromObject(view, object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        realAdapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        realAdapter.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        realAdapter.setPrimaryItem(container, toRealPosition(position), object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return realAdapter.getPageTitle(toRealPosition(position));
    }

    @Override
    public Parcelable saveState() {
        return realAdapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        realAdapter.restoreState(state, loader);
    }
}

package com.cynonex.view.evviewpager;

import android.view.View;
import android.view.ViewGroup;

/**
 * The pages of an EvViewPager: made when shown, let go when replaced.
 */
public abstract class EvPagerAdapter {

    public abstract View createView(ViewGroup container, int position);

    public abstract void destroyView(ViewGroup container, int position, View convertView);

    public abstract int getCount();
}

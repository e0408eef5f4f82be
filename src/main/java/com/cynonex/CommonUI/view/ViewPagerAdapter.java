package com.cynonex.CommonUI.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * A PagerAdapter whose pages are plain views: the subclass makes a page's view and hears when it
 * is removed; adding and removing them from the pager is done here.
 */
public abstract class ViewPagerAdapter extends PagerAdapter {

    public abstract View instantiateView(ViewGroup container, int position);

    public abstract void destroyView(ViewGroup container, int position, View view);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = instantiateView(container, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        destroyView(container, position, view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

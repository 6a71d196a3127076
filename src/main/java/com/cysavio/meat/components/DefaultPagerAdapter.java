/*
 * Feeds a ViewPager from a fixed list of prebuilt views. Each page is added to the container when
 * the pager asks for it and removed when the pager drops it, and the view itself serves as the
 * page key.
 */
package com.cysavio.meat.components;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A pager over views that are already built: page i is views.get(i).
 */
public class DefaultPagerAdapter extends PagerAdapter {

    private final List<View> views;

    public DefaultPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Comparing identity works because instantiateItem returns the view itself as the key.
        return view == object;
    }
}

/*
 * Supplies image slides for a pager, choosing the drawable set once, at construction, by comparing
 * the current date with three fixed season boundaries. Each page is a new SliderFragment wrapping
 * one drawable; the state pager adapter destroys and rebuilds pages as they scroll off and back.
 */
package com.bravara.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bravara.R;

import java.util.Date;

class SliderAdapter extends FragmentStatePagerAdapter {
    /**
     * Drawable ids in page order; the length is the page count.
     */
    int mSlideResources[];

    int mBaseSlide = 0;

    public SliderAdapter(FragmentManager fm) {
        super(fm);

        // years count from 1900, months from 0
        Date seasonLaunch = new Date(115, 4, 11);
        Date seasonal1Start = new Date(115, 5, 8);
        Date seasonal2Start = new Date(115, 6, 6);

        Date today = new Date();

        // Boundaries are tested latest first, so the first match wins: after the second seasonal
        // start only the home slide shows, between the first and second seasonal starts home plus
        // two slides, and before launch only home. Date.after is strict, so at a boundary's exact
        // instant the earlier branch applies.
        if (today.after(seasonal2Start)) {
            mSlideResources = new int[]{
                    R.drawable.slider_offthestick_home
            };
        }
        else if (today.after(seasonal1Start)) {
            mSlideResources = new int[]{
                    R.drawable.slider_offthestick_home,
                    R.drawable.slider_offthestick_bigpop,
                    R.drawable.slider_offthestick_banana
            };
        }
        else if (today.after(seasonLaunch)) {
            mSlideResources = new int[]{
                    R.drawable.slider_offthestick_home,
                    R.drawable.slider_offthestick_strawberry,
                    R.drawable.slider_offthestick_grape
            };
        }
        else {
            mSlideResources = new int[]{
                    R.drawable.slider_offthestick_home
            };
        }
    }

    public SliderAdapter(FragmentManager fm, int baseSlide) {
        this(fm);
        mBaseSlide = baseSlide;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside the array return null rather than throw.
        if (position >= 0 && position < getCount()) {
            return new SliderFragment(drawableForIndex(position));
        }
        else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return mSlideResources.length;
    }

    /**
     * No bounds check here; an out-of-range position throws ArrayIndexOutOfBoundsException.
     */
    public int drawableForIndex(int position) {
        return mSlideResources[position];
    }
}

/*
 * Serves two slider pages from a table of four slide images, starting at a base offset chosen at
 * construction. The default constructor uses offset 2 once the current time is past a fixed cutoff
 * and 0 before it, so the pages show slides 0–1 or slides 2–3.
 */
package com.bravara.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bravara.R;

import java.util.Date;

class GetRealSliderAdapter extends FragmentPagerAdapter {
	static int[] sSlideResources = new int[] {
		R.drawable.getreal_0,
		R.drawable.getreal_1,
		R.drawable.getreal_2,
		R.drawable.getreal_3
	};
	
	int m_nBaseSlide = 0;
	
	public GetRealSliderAdapter(FragmentManager fm) {
		super( fm);
		
		// The deprecated Date constructor counts years from 1900 and months from zero.
		Date dt = new Date( 114, 5, 9);
		Date now = new Date();
		
		m_nBaseSlide = now.after( dt) ? 2 : 0;
	}

	public GetRealSliderAdapter(FragmentManager fm, int nBaseSlide) {
		super( fm);
		
		// The caller must keep nBaseSlide + getCount() within the four table entries.
		m_nBaseSlide = nBaseSlide;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions outside 0 to getCount()-1 return null instead of a fragment.
		return ((position < 0) || (position >= getCount())) ? null : new GetRealSliderFragment( drawableForIndex( position));
	}

	@Override
	public int getCount() {
		return 2;
	}
	
	public int drawableForIndex( int position) {
		// With base 2 and position 1, this reads index 3, the last slide.
		return sSlideResources[ m_nBaseSlide + position];
	}
}

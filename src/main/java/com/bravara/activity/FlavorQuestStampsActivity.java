/*
 * Shows a paged set of stamps whose background and banner change with the page, plus a reload
 * button in the action bar. onCreate builds the pager and then calls setupActionBar, which creates
 * the reload widget, before calling onReloadRequested with that widget. onReloadRequested
 * dereferences the widget, so this order must stay. A reload starts a RefreshPxTask for this
 * activity, and setReloadDate stops the widget's spinner and shows the given time. Page
 * backgrounds come from a static map filled once per process, and the selected page is saved to
 * and restored from the instance state.
 */
package com.bravara.activity;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.toolkit.util.BBLog;
import com.bravara.R;
import com.bravara.widgets.FlavorQuestReloadWidget;
import com.bravara.widgets.FlavorQuestStampWidget;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FlavorQuestStampsActivity extends FlavorQuestBaseActivity implements FlavorQuestReloadWidget.ReloadListener, ViewPager.OnPageChangeListener {
	protected StampsPagerAdapter mStampAdapter;
	
	protected ViewPager mStampPager;
	
	protected ViewFlipper mBackgroundFlipper;
	
	protected int mScrollPosition;
	
	protected ViewFlipper mBannerFlipper;
	
	/**
	 * Guards the one-time fill of sPositionToBackground; the flag is shared by every instance in
	 * the process.
	 */
	protected static boolean sStaticsInitialized = false;
	
	/**
	 * Maps page index to background for pages 0 to 4. onPageSelected never attaches these
	 * drawables directly; it builds a new drawable from each one's constant state.
	 */
	protected static Map<Integer, Drawable> sPositionToBackground;
	
	protected Date mReloadDate;
	protected FlavorQuestReloadWidget mReloadWidget;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentViewWithDefaultLayout(savedInstanceState, R.layout.flavorquest_stamps_activity);
		mReloadDate = new Date();
		
		mStampPager = (ViewPager) findViewById(R.id.stamps_pager);
		mStampAdapter = new StampsPagerAdapter(getSupportFragmentManager());
		mStampPager.setAdapter(mStampAdapter);
		// The support ViewPager raises any limit below 1 to 1, so neighbouring pages are still
		// kept.
		mStampPager.setOffscreenPageLimit(0);
		
		mStampPager.setOnPageChangeListener(this);
		
		setNavBackgroundColor(0x84ffffff);
		
		setupActionBar();
		
		mBackgroundFlipper = (ViewFlipper) findViewById(R.id.background_layer);
		
		mBannerFlipper = (ViewFlipper) findViewById(R.id.banner);
		
		// Runs after setupActionBar, so mReloadWidget is not null here; it does nothing unless the
		// user is logged in.
		onReloadRequested(mReloadWidget);
		
		// Filled before onCreate returns, so the map is ready by the time onPageSelected reads it.
		if(!sStaticsInitialized) {
			Resources r = getResources();
			sPositionToBackground = new HashMap<Integer, Drawable>();
			sPositionToBackground.put(0, r.getDrawable(R.drawable.fq_bg_0));
			sPositionToBackground.put(1, r.getDrawable(R.drawable.fq_bg_1));
			sPositionToBackground.put(2, r.getDrawable(R.drawable.fq_bg_2));
			sPositionToBackground.put(3, r.getDrawable(R.drawable.fq_bg_3));
			sPositionToBackground.put(4, r.getDrawable(R.drawable.fq_bg_4));
			
			sStaticsInitialized = true;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mStampPager.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_up_delayed));
		
		// Refreshes the pager's pages each time the screen returns, then clears the shared
		// selection flag.
		updateStamps();
		
		FlavorQuestStampWidget.sStampSelected = false;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Stored so that onSaveInstanceState can save it.
		mScrollPosition = position;
		
		// Repaints the child at index 0 and then moves it to the end; with two children it lands
		// at index 1, which is then shown. For example, [A, B] becomes [B, A] with A visible, and
		// the next selection repaints B.
		View otherChild = mBackgroundFlipper.getChildAt(0);
		Drawable background = sPositionToBackground.get(position);
		// A position with no entry, such as 5, clears the background.
		otherChild.setBackgroundDrawable(background == null ? null : background.getConstantState().newDrawable(getResources()));
		mBackgroundFlipper.bringChildToFront(otherChild);
		mBackgroundFlipper.setDisplayedChild(1);
		// Banner children must be ordered by page index, because the page position is used
		// directly as the child index.
		mBannerFlipper.setDisplayedChild(mScrollPosition);
	}
	
    /**
     * Sets up the action bar title and the reload button
     */
    public void setupActionBar() {
    	ActionBar ab = getSupportActionBar();
    	
    	setActionBarTitle(getString(R.string.fq_passport_title));
    	
		LinearLayout rightButtons = (LinearLayout) ab.getCustomView().findViewById(R.id.bbmeat_abs_rightmenu_buttons);
		
		mReloadWidget = new FlavorQuestReloadWidget(this);
		mReloadWidget.setReloadListener(this);
		
		rightButtons.addView(mReloadWidget);

		setReloadDate(new Date());
    }
    
    
    @Override
    public void onReloadRequested(FlavorQuestReloadWidget reloadWidget) {
    	// Skips the request while a reload is already running, so repeated taps do not start
    	// overlapping tasks.
    	if(isLoggedIn() && !reloadWidget.isReloading()) {
	    	mReloadWidget.startLoading();
	    	
	    	RefreshPxTask mRefreshPxTask = new RefreshPxTask();
	    	mRefreshPxTask.execute(new FlavorQuestStampsActivity[]{this});
    	}
    }
    
    public void setReloadDate(Date d) {
    	mReloadDate = d;
    	
    	// Also ends the loading state started by onReloadRequested.
    	mReloadWidget.stopLoading();
    	mReloadWidget.updateTime(mReloadDate);
    }
    
    public Date getReloadDate() {
    	return mReloadDate;
    }
    
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		state.putInt("currentPage", mScrollPosition);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		// A failure in the base restore is only logged, so the page index below is still applied.
		try {
			super.onRestoreInstanceState(inState);
		} catch (RuntimeException e) {
			BBLog.e(e.toString());
		}
		
		// Falls back to the first page when no index was saved.
		mStampPager.setCurrentItem(inState.getInt("currentPage", 0));
	}
	
	public void updateStamps() {
		// The adapter is refreshed only for a logged-in user; otherwise the pages are left as they
		// are.
		if(isLoggedIn()) {
			if(mStampAdapter != null)
				mStampAdapter.notifyDataSetChanged();
		}
	}
}

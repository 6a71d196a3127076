/*
 * Shows the static reward-level layout, setting json from CardTabJsonManager before the base
 * onCreate, and reports the page view and activity start and stop to BBAnalytics.
 */
package com.bravara.activity;

import android.os.Bundle;

import com.cysavio.meat.BBAnalytics;
import com.bravara.R;
import com.bravara.utils.CardTabJsonManager;

public class MyCardRewardLevelActivity extends BaseFragmentActivity {
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		json = CardTabJsonManager.getInstance().getJson();

	    setContentView(R.layout.mycard_rewardlevel_activity);
	   
	    super.onCreate(savedInstanceState);
	    BBAnalytics.getInstance(getApplication()).trackPageView();
	   
	}
	
	@Override
	public void onStart(){
		BBAnalytics.getInstance(getApplication()).activityStart(this); 
		super.onStart();
	}

	@Override
	protected void onStop(){
		BBAnalytics.getInstance(getApplication()).activityStop(this);
		super.onStop();
	}
}

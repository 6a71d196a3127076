/*
 * Shows the flavor step of registration and goes on to the personal-details step when continue is
 * pressed; the list view is looked up but given no adapter or data here.
 */
package com.bravara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.cysavio.meat.BBAnalytics;
import com.bravara.R;
import com.bravara.utils.CardTabJsonManager;

public class RegistrationFlavorListActivity extends BaseFragmentActivity {

	ListView flavorList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Loads the shared card-tab JSON into the inherited json field before the layout is set.
		json = CardTabJsonManager.getInstance().getJson();
		
		setContentView(R.layout.registration_flavorlist);
		
		flavorList = (ListView) findViewById(R.id.flavor_list);
		// this is just a placeholder - add actual list and logic to it
		
		BBAnalytics.getInstance(getApplication()).trackPageView();
	}
	
	@Override
	public void onStart() {
		BBAnalytics.getInstance(getApplication()).activityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		BBAnalytics.getInstance(getApplication()).activityStop(this);
		super.onStop();
	}
	
	/**
	 * Moves forward without reading any selection from the list.
	 */
	public void continuePressed(View v) {
		Intent i = new Intent(this, RegistrationPersonalActivity.class);
		startActivity(i);
	}
}

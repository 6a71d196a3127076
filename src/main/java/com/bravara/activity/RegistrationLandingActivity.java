/*
 * Entry screen of registration with four button handlers: only createAccountPressed opens the
 * existing-card step, while login, register-later and learn-more all go straight to account
 * registration. Unlike the other registration screens it extends SherlockActivity and loads no
 * card-tab JSON.
 */
package com.bravara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.cysavio.meat.BBAnalytics;
import com.bravara.R;

public class RegistrationLandingActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.registration_landing);
		
		BBAnalytics.getInstance(getApplication()).trackPageView();
	}
	
	@Override
	public void onStart() {
		// Analytics start is recorded before super.onStart, and stop before super.onStop.
		BBAnalytics.getInstance(getApplication()).activityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		BBAnalytics.getInstance(getApplication()).activityStop(this);
		super.onStop();
	}
	
	public void loginPressed(View v) {
		Intent i = new Intent(this, RegistrationAccountActivity.class);
		startActivity(i);
	}
	
	public void createAccountPressed(View v) {
		Intent i = new Intent(this, RegistrationExistingCardActivity.class);
		startActivity(i);
	}
	
	public void registerLaterPressed(View v) {
		Intent i = new Intent(this, RegistrationAccountActivity.class);
		startActivity(i);
	}
	
	public void learnMorePressed(View v) {
		Intent i = new Intent(this, RegistrationAccountActivity.class);
		startActivity(i);
	}
}

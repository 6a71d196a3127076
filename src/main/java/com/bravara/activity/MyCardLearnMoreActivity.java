/*
 * Displays the static learn-more layout under the action bar title "About Real Rewards".
 */
package com.bravara.activity;

import android.os.Bundle;

import com.bravara.R;

public class MyCardLearnMoreActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycard_learnmore_activity);
		
		setActionBarTitle("About Real Rewards");
	}
	
	
}

/*
 * Shows the signed-in account's reward tier and enrollment date, opens the reward detail screens,
 * and signs the user out after confirmation. It reads the shared pxAccountInformation from
 * CardAccountManager, so an account must be loaded when the screen is created. The button handlers
 * only start other activities, except logout, which deletes the stored login and resets the
 * manager.
 */
package com.bravara.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cysavio.meat.BBAnalytics;
import com.cysavio.toolkit.util.BBLog;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.bravara.utils.CardTabJsonManager;

public class MyCardRewardsActivity extends BaseFragmentActivity {
	
	TextView rewardsLevel;
	TextView memberSince;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		json = CardTabJsonManager.getInstance().getJson();

	    setContentView(R.layout.mycard_rewards_activity);
	   
	    super.onCreate(savedInstanceState);
	    
	    rewardsLevel = (TextView) findViewById(R.id.rewards_level);
	    memberSince = (TextView) findViewById(R.id.member_since);
	    
	    // Not guarded: a null pxAccountInformation throws here. A null or empty label shows "GREEN
	    // TIER", and any other label is upper-cased, so "Gold" becomes "GOLD".
	    String lvlText = CardAccountManager.getInstance().pxAccountInformation.getTierLabel();
	    if(lvlText == null || lvlText.equals("")){
	    	lvlText = "GREEN TIER";
	    }
	    else{
	    	lvlText = lvlText.toUpperCase();
	    }
	    
	    rewardsLevel.setText(lvlText);
	    
	    // If the enroll date lookup throws, member_since keeps its text from the layout.
	    try{
	    	String enrollDate = CardAccountManager.getInstance().pxAccountInformation.getFields().getEnrollDate();
	        memberSince.setText("Member since " + enrollDate);
	    	
	    }
	    catch(Exception e){
	    	BBLog.d("EXCEPTION WHILE GETTING CARD NUMBER: " + e);
	    	e.printStackTrace();
	    }
	    
	    
	    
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
	
	public void realRewardsPressed(View v){
		Intent i = new Intent(this, MyCardRewardLevelActivity.class);
		startActivity(i);
	}
	
	public void freeYogurtPressed(View v){
		Intent i = new Intent(this, MyCardFreeYogurtActivity.class);
		startActivity(i);
	}
	
	public void unlimitedCupPressed(View v){
		Intent i = new Intent(this, MyCardUnlimitedCupActivity.class);
		startActivity(i);
	}
	
	public void logoutPressed(View v){
		new AlertDialog.Builder(this)
			.setMessage("Are you sure you want to sign out of your account?")
			.setPositiveButton("YES",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						CardAccountManager.getInstance();
                        CardAccountManager.deleteLoginFromPreferences(MyCardRewardsActivity.this);
                        // The stored login is deleted before the manager is reset, so a later load
                        // from preferences finds no credentials.
                        CardAccountManager.getInstance().newInstance();
                        Intent i = new Intent(MyCardRewardsActivity.this, MyCardHomeActivity.class);
                  		// If MyCardHomeActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP
                  		// finishes the activities above it, this one included.
                  		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
					}
				}
			)
			.setNegativeButton("NO",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();					
					}
				}
			)
		    .create()
		    .show();
	}
}

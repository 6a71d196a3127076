/*
 * Shows the free yogurt screen: the ounces remaining and the rewards tier label, both read from
 * CardAccountManager, after loading the shared card-tab JSON before the base onCreate.
 */
package com.bravara.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.bravara.utils.CardTabJsonManager;

public class MyCardFreeYogurtActivity extends BaseFragmentActivity {

	TextView ozCount;
	TextView rewardLevel;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		json = CardTabJsonManager.getInstance().getJson();

		setContentView(R.layout.mycard_freeyogurt_activity);
		super.onCreate(savedInstanceState);
		ozCount = (TextView) findViewById(R.id.ounces_count);
		ozCount.setText(CardAccountManager.getInstance() .ouncesRemaining + "");
		rewardLevel = (TextView) findViewById(R.id.rewardLevelText);
		rewardLevel.setText("Your rewards level is " + CardAccountManager.getInstance().pxAccountInformation.getTierLabel());

	}

}

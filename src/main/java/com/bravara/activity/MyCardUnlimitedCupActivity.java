/*
 * Shows how many ounces remain in the current 520-ounce cycle, taken from the wallet-7 point
 * balance of the shared pxAccountInformation, which must be non-null when the screen opens.
 */
package com.bravara.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.cysavio.meat.BBAnalytics;
import com.cysavio.toolkit.util.BBLog;
import com.jalvivio.client.android.api.Balance;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.bravara.utils.CardTabJsonManager;

import java.math.BigDecimal;
import java.util.List;

public class MyCardUnlimitedCupActivity extends BaseFragmentActivity {

	public TextView ouncesCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		json = CardTabJsonManager.getInstance().getJson();

		setContentView(R.layout.mycard_unlimitedcup_activity);

		super.onCreate(savedInstanceState);

		ouncesCount = (TextView) findViewById(R.id.ounces_count);
      	List<Balance> balances = CardAccountManager.getInstance().pxAccountInformation.getPointBalances();
		for(Balance b : balances){
			Integer walletCode = b.getWalletCode();
			String name = b.getName();
			BigDecimal balance = b.getBalance();
			BBLog.d("BALANCE: " + walletCode + " --> " + name + " :: " + balance);

			// Ounces left in the current 520 oz cycle
			if(walletCode == 7) {
				// The modulo restarts the count every 520: balance 1100 gives 1100 % 520 = 60 and
				// so 460 remaining, while balance 1040 gives 0 and shows 520. If several balances
				// have code 7, the last one sets the text.
				int ozRemaining = (int) Math.ceil(520. - (balance.doubleValue() % 520.));
				ouncesCount.setText("" + ozRemaining);
			}
		}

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
}

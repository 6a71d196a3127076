/*
 * Shows the back of the member's card: a barcode and the printed number of the primary card, and a
 * list with one row per reward unit from the account's reward balances. onCreate reads everything
 * from the CardAccountManager singleton, builds listData and hands that same list to the inner
 * StandardAdapter. The adapter turns each map's title and expiration into a back_perk_list row.
 */
package com.bravara.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BasicUtil;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.Expiration;
import com.bravara.R;
import com.bravara.component.BarCodeGenerator;
import com.bravara.model.CardAccountManager;
import com.bravara.utils.CardTabJsonManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCardBackActivity extends BaseFragmentActivity {

	ListView perksListView;
	
	public ArrayList<Map<String, String>> listData;

	private StandardAdapter listAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Reads the JSON that MyCardHomeActivity stored in CardTabJsonManager into the inherited
		// json field before the base onCreate runs.
		json = CardTabJsonManager.getInstance().getJson();
		
		setContentView(R.layout.mycard_back_activity);
		perksListView = (ListView) findViewById(R.id.perk_list);

		CardAccountManager card = CardAccountManager.getInstance();
		String cardNumber = "";
		
		// A failure anywhere along the account, primary card or number chain is logged and
		// skipped, so the barcode and label below are still created.
		try {
			cardNumber = card.pxAccountInformation.getPrimaryCard().getPrintedCardNumber();
		} catch (Exception e) {
			BBLog.e("EXCEPTION WHILE GETTING CARD NUMBER: " + e);
			e.printStackTrace();
		}

		// add the barcode
		BarCodeGenerator barGen = new BarCodeGenerator(this, cardNumber, getResources().getDisplayMetrics().widthPixels, 100);

		LinearLayout barcodeSection = (LinearLayout) findViewById(R.id.barcode_section);
		barcodeSection.addView(barGen);

		TextView cardNumberText = (TextView) findViewById(R.id.card_number);
		cardNumberText.setText(cardNumber);

		listData = new ArrayList<Map<String, String>>();
		
		try {
			for (Balance b : card.pxAccountInformation.getRewardBalances()) {

				b.getWalletCode();
				String name = b.getName();

				if (name != null) {
					// Strips the suffix, so a name like "Free Yogurt Real Reward" shows as "Free
					// Yogurt"; a null name gets the default title instead.
					name = name.replace(" Real Reward", "");
				}else{
					name = "Free Yogurt";
				}

				b.getBalance();
				List<Expiration> expirations = b.getExpirations();
				String expirationString = "";
				
				int amount = 1;
				
				if(!BasicUtil.empty(expirations)){
					
					// the last expiration decides the row count and the shown date
					for (Expiration e : b.getExpirations()) {
						Date expiration = e.getExpirationDate();
						amount = e.getAmount().intValue();

						// java.sql.Date.toString gives yyyy-mm-dd, which is split on the dashes
						// and reordered to mm/dd/yyyy.
						String[] expirationArr = expiration.toString().split("-");
						
						if (expirationArr != null && expirationArr.length >= 3) {
							expirationString = expirationArr[1] + "/" + expirationArr[2] + "/" + expirationArr[0];
						}
					}
					
				}else{
					amount = 1;
				}
				
				// Adds one identical row per unit, so an amount of 3 gives three rows and 0 gives
				// none; a balance without expirations gets one row with an empty expiration.
				for (int i = 0; i < amount; i++) {
					HashMap<String, String> reward = new HashMap<String, String>();
					reward.put("title", name);
					reward.put("image", "image");
					reward.put("expiration", expirationString);

					listData.add(reward);
				}

				
			}
		} catch (Exception e) {
			// An exception stops the loop over later balances but keeps the rows already added,
			// and the list is still shown.
			BBLog.e("Exception caught while getting balances: " + e);
			e.printStackTrace();
		}

		listAdapter = new StandardAdapter(this, R.layout.back_perk_list, listData, R.id.perk_row_title);
		perksListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		
		super.onCreate(savedInstanceState);
	}
	
	
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	public void doneButtonPressed(View v) {
		finish();
	}

	/**
	 * Binds each map in listData to a back_perk_list row, reading only its title and expiration
	 * keys.
	 */
	public class StandardAdapter extends ArrayAdapter<Map<String, String>> {

		ArrayList<Map<String, String>> titles;
		int titleResourceId;
		Context activityContext;

		public StandardAdapter(Context context, int layoutResourceId, List<Map<String, String>> items, int titleResourceId) {
			super(context, layoutResourceId, items);
			this.titleResourceId = titleResourceId;
			// The cast relies on the caller passing an ArrayList, as onCreate does with listData.
			titles = (ArrayList<Map<String, String>>) items;
			activityContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Reuses a recycled row when the ListView offers one and inflates a new row only
			// otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.back_perk_list, null);
			}

			Map<String, String> rowMap = titles.get(position);

			String titleStr = rowMap.get("title");
			String expireStr = rowMap.get("expiration");
			
			TextView titleText = (TextView) v.findViewById(titleResourceId);

			titleText.setText(titleStr);
			
			// Rows without an expiration clear the expiration view.
			TextView expireText = (TextView) v.findViewById(R.id.expiration);
			if(!BasicUtil.empty(expireStr)){
				expireText.setText("EXPIRES " + expireStr);
			}else{
				expireText.setText("");
			}

			return v;

		}

	}
}

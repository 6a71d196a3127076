/*
 * Shows the account's tier, enrollment date and balances, plus a list of transaction rows.
 * onCreate fills the header and balances from the account cached in the CardAccountManager
 * singleton and attaches StandardAdapter to listData. Each onResume starts
 * refreshTransactionHistory, whose background thread fetches the history through PxApiManager and
 * caches it. That thread turns each transaction detail into a date/store/activity map, then
 * replaces listData's contents on the UI thread. The adapter holds listData by reference, so the
 * list is changed in place and never reassigned.
 */
package com.bravara.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.meat.BBAnalytics;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.cysavio.toolkit.util.BasicUtil;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.Transaction;
import com.jalvivio.client.android.api.TransactionDetail;
import com.jalvivio.client.android.api.TransactionHistory;
import com.jalvivio.client.android.api.TransactionWallet;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;
import com.bravara.utils.CardTabJsonManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyCardRechargeHistoryActivity extends BaseFragmentActivity {
	
	/**
	 * Backing list shared with listAdapter. It is cleared and refilled only inside the UI-thread
	 * runnable posted by getTransactionHistory.
	 */
	public ArrayList<Map<String, String>> listData; 
	
	/**
	 * Account fields are read inside a try, so a missing cached account leaves the tier blank and
	 * the date line reading just "Member since " instead of crashing. The adapter is attached
	 * before updatePointsRemaining runs and before onResume loads the history.
	 */
	public void onCreate(Bundle savedInstanceState) {
		json = CardTabJsonManager.getInstance().getJson();
		
		setContentView(R.layout.mycard_rechargehistory_activity);
		
		super.onCreate(savedInstanceState);
		
		ActionBar ab = this.getSupportActionBar();
		ab.getCustomView().findViewById(R.id.bbmeat_abs_title_image).setVisibility(View.GONE);
		((TextView) ab.getCustomView().findViewById(R.id.bbmeat_abs_title_text)).setText("HISTORY");
		ab.show();

		transactionListView = (ListView) this.findViewById(R.id.transaction_list);
		
		String enrollDate = "";
		String tierLabel = "";
		try {
			enrollDate = CardAccountManager.getInstance().pxAccountInformation.getFields().getEnrollDate();
			tierLabel = CardAccountManager.getInstance().pxAccountInformation.getTierLabel();
		}catch(Exception e) {
			BBLog.e("EXCEPTION WHILE GETTING CARD NUMBER: " + e);
			e.printStackTrace();
		}
		

		levelText = (TextView) this.findViewById(R.id.level_text);
		levelText.setText(tierLabel);
		
		sinceText = (TextView) this.findViewById(R.id.level_member_since);
		sinceText.setText("Member since " + enrollDate);
		
		cardBalanceText = (TextView) this.findViewById(R.id.card_balance);
		pointsNextText = (TextView) this.findViewById(R.id.points_next);
		pointsYearText = (TextView) this.findViewById(R.id.points_year);
		pointsFQText = (TextView) this.findViewById(R.id.points_fq);

		listData = new ArrayList<Map<String, String>>();
		listAdapter = new StandardAdapter(this, R.layout.recharge_history_row, listData);
		transactionListView.setAdapter(listAdapter);		
		listAdapter.notifyDataSetChanged();
		
		this.updatePointsRemaining();
		
		BBAnalytics.getInstance(this.getApplication()).trackPageView();
	}
	
	@Override
	public void onStart() {
		BBAnalytics.getInstance(this.getApplication()).activityStart(this);
		super.onStart();
	}

	protected void onStop() {
		BBAnalytics.getInstance(this.getApplication()).activityStop(this);
		super.onStop();
	}

	@Override
	public void onResume() {
		this.refreshTransactionHistory();
		super.onResume();
	}
	
	public void detailsClicked(View v) {
		Intent i = new Intent(this, MyCardRewardsActivity.class);
		this.startActivity(i);
	}	
	
	/**
	 * Does nothing when no account is cached. It is called on the UI thread from onCreate, so the
	 * runnables it posts run at once. Point balances are matched by wallet code: 6 fills
	 * pointsNextText and 7 fills pointsYearText, each with one decimal (e.g. 3 gives "3.0"). Code
	 * 15 is stored as an exact int in FlavorQuestBaseActivity.sPointCount and shown. Any
	 * exception, including intValueExact on a fractional balance, stops the remaining wallets and
	 * is only logged.
	 */
	public void updatePointsRemaining() {
		
		if(CardAccountManager.getInstance().pxAccountInformation != null) {
		
		try {
			// The stored-value balance is shown with two decimals after a dollar sign, e.g. 5
			// gives "$5.00"; a null balance leaves the text unchanged.
			Balance stored = CardAccountManager.getInstance().pxAccountInformation.getStoredValueBalance();
			
			if(stored != null)
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyCardRechargeHistoryActivity.this.cardBalanceText.setText("$" + String.format("%.2f", stored.getBalance().doubleValue()));	
				}
			});
			
			Integer tierCode = CardAccountManager.getInstance().pxAccountInformation.getTierCode();
			String tierLabel = CardAccountManager.getInstance().pxAccountInformation.getTierLabel();
			this.levelText.setText(tierLabel);
			if(tierCode != null && tierCode >= 2) {
				if(tierCode.intValue()==2){
				}
				else if(tierCode.intValue()>2){
				}
			}
			
			for (final Balance b : CardAccountManager.getInstance().pxAccountInformation.getPointBalances()) {
				Integer walletCode = b.getWalletCode();
				b.getName();
				final BigDecimal balance = b.getBalance() ;
				if (walletCode.intValue() == 6) {
				    final String adjustedOuncesRemaining = "" + String.format("%.1f", balance.doubleValue());
				    this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(adjustedOuncesRemaining != null && adjustedOuncesRemaining.equals("0")) 
								MyCardRechargeHistoryActivity.this.pointsNextText.setText("0.0");
							else MyCardRechargeHistoryActivity.this.pointsNextText.setText(adjustedOuncesRemaining);
						}
				    });
				}
				if (walletCode.intValue() == 7) {
				    final String ozRemaining = "" + String.format("%.1f", balance.doubleValue());
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(ozRemaining != null && ozRemaining.equals("0")) 
								MyCardRechargeHistoryActivity.this.pointsYearText.setText("0.0");
							else MyCardRechargeHistoryActivity.this.pointsYearText.setText(ozRemaining);
						}
				    });
				}
				if (walletCode.intValue() == 15) {
				    FlavorQuestBaseActivity.sPointCount = balance.intValueExact();
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyCardRechargeHistoryActivity.this.pointsFQText.setText("" + FlavorQuestBaseActivity.sPointCount);
						}
				    });
				}
			}
		}
		catch (Exception e) {
			BBLog.e("Exception caught while getting balances: " + e);
			e.printStackTrace();
		}
	
		
		}
		
	}

	/**
	 * Runs on every onResume, so returning to this screen reloads the list. Each call starts its
	 * own thread.
	 */
	public void refreshTransactionHistory() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MyCardRechargeHistoryActivity.this.getTransactionHistory();
			}			
		}).start();
	}
	
	/**
	 * Blocks on the network and runs off the UI thread. Rows are built in a local list and handed
	 * to the UI thread in one step, so this thread never touches the adapter's list. If building
	 * rows fails partway, the rows built so far are still published. If the API call fails,
	 * nothing is published and the old rows stay. The finally block dismisses the dialog either
	 * way.
	 */
	public void getTransactionHistory() {
		try
		{
			this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					BBProgressDialogManager.getInstance().show(MyCardRechargeHistoryActivity.this);
				}
			});
			
			// Passes null as the second argument, and the result replaces the cached history in
			// CardAccountManager.
			TransactionHistory history = PxApiManager.getInstance().getApi().getTransactionHistory(this, null);
			
			CardAccountManager.getInstance().pxTransactionHistory = history;
			
			final ArrayList<Map<String, String>> newData = new ArrayList<Map<String, String>>();
			
			try {
				Integer walletCode;
				String walletName;
				// Maps each wallet code to the name sent with the history; if a code repeats, the
				// later wallet's name wins.
				HashMap<Integer, String> walletInfo = new HashMap<Integer, String>();
				for (TransactionWallet w : CardAccountManager.getInstance().pxTransactionHistory.getWallets()) {
					String name = w.getName();
					Integer code = w.getWalletCode();
					walletInfo.put(code, name);
				}
				BigDecimal amountAdded = null;
				HashMap<String, String> reward;
				int numAdded = 0;
				for (Transaction t : CardAccountManager.getInstance().pxTransactionHistory.getTransactions()) {
					String date = "" + t.getDateTime();
					String store = t.getStoreName();
					// Store names longer than 10 characters get a line break at every space, e.g.
					// "North Main Plaza" becomes three lines.
					if(store != null && store.length() > 10) store = store.replaceAll(" ", "\n");
					String dateArr[] = null;
					String activityString, dateString;
					String accruedString, redeemedString = "";
					List<TransactionDetail> tdList;
					t.getTransactionType();
					// The date is reformatted only when the text has at least three
					// space-separated parts and the first part has three dash-separated parts.
					// Then a value shaped "YYYY-MM-DD ..." becomes "MM/DD/YY", keeping the last
					// two year digits. Any other shape keeps the raw text.
					dateArr = date.toString().split(" ");
					if(dateArr != null && dateArr.length >=3) {
						dateString = "" + dateArr[0];
						dateArr = dateString.split("-");
						if(dateArr != null && dateArr.length >=3) {
							String year = dateArr[0];
							if(year != null)
								year = year.substring(Math.max(year.length() - 2, 0));
							dateString = dateArr[1] + "/" + dateArr[2] + "/" + year;
							date = dateString;
						}
					}
					String activityTextString = "";
					String currentActivityString = "";
					tdList = t.getDetails();
					numAdded = 0;
					// Each detail becomes its own row, so one transaction can give several rows
					// with the same date and store. A transaction with no details gives none.
					if (!BasicUtil.empty(tdList)) {
						Iterator<TransactionDetail> iInner = tdList.iterator();
						while(iInner.hasNext()) {
							TransactionDetail d = iInner.next();
							amountAdded = d.getAccrued();
							d.getBalance();
							BigDecimal pointsAdded = d.getRedeemed();

							walletCode = d.getWalletCode();
							walletName = walletInfo.get(walletCode);
							// When the history gives no name for the wallet, codes 6 and 7 fall
							// back to fixed labels and all other codes to an empty label.
							if(BasicUtil.empty(walletName)) {
								if(walletCode.intValue() == 6) walletName = "Ounces towards next reward";
								else if(walletCode.intValue() == 7) walletName = "Ounces for the year";
								else walletName = "";
							}
							activityTextString = walletName;
							accruedString = "";
							redeemedString = "";
							currentActivityString = "";
							// A non-zero accrued amount reads "Accrued" when positive and "Deduct"
							// when negative, keeping its sign, e.g. -2.5 gives the wallet label, a
							// newline, then "Deduct -2.5". Zero or null adds nothing. Redeemed
							// amounts follow the same rule with "Converted" and "Void Converted".
							// When both are present they are joined by a newline and a space. A
							// detail with neither still adds a row, with an empty activity.
							if(amountAdded != null && amountAdded.compareTo(BigDecimal.ZERO) != 0) {
								if(amountAdded.compareTo(BigDecimal.ZERO) > 0) accruedString = activityTextString + "\nAccrued " + amountAdded;
								else accruedString = activityTextString + "\nDeduct " + amountAdded;
							}
							if(pointsAdded != null && pointsAdded.compareTo(BigDecimal.ZERO) != 0) {
								if(pointsAdded.compareTo(BigDecimal.ZERO) > 0) redeemedString = activityTextString + "\nConverted " + pointsAdded;
								else redeemedString = activityTextString + "\nVoid Converted " + pointsAdded;
							}
							if(!BasicUtil.empty(accruedString) && !BasicUtil.empty(redeemedString)) currentActivityString = accruedString + "\n " + redeemedString;
							else if(!BasicUtil.empty(accruedString)) currentActivityString = accruedString;
							else if(!BasicUtil.empty(redeemedString)) currentActivityString = redeemedString;
							
							activityString = currentActivityString;
							reward = new HashMap<String, String>();
							reward.put("date", date);
							reward.put("store", store);
							reward.put("activity", activityString);
							newData.add(reward);
							numAdded++;
							
						}
					}
				} 
			}
			catch (Exception e) {
				BBLog.e("Exception caught while getting balances: " + e);
				e.printStackTrace();
			}
			
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Rebuild the list so repeated refreshes don't duplicate rows
					listData.clear();
					listData.addAll(newData);
					MyCardRechargeHistoryActivity.this.listAdapter.notifyDataSetChanged();
					BBProgressDialogManager.getInstance().dismiss();			
				}				
			});

		}
		catch(PxException e) {
			BBLog.e("Caught px exception: " + e.getResponse());
			e.printStackTrace();
		}catch(PxInvalidTokenException e) {
			BBLog.e("Caught invalid token exception: " + e.getMessage());
			e.printStackTrace();
		}catch(IOException e) {
			BBLog.e("Caught IO exception: " + e.getMessage());
			e.printStackTrace();
		}catch(Exception e) {
			BBLog.e("Generic Exception caught while logging in: " + e.getMessage());
			e.printStackTrace();
		}
		finally {

			this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					BBProgressDialogManager.getInstance().dismiss();
				}
			});
		}
	}
	
    /**
     * Binds each map in the shared list to a row's date and activity text views.
     */
    public class StandardAdapter extends ArrayAdapter<Map<String,String>>{
		
		ArrayList<Map<String, String>> titles;

		
		Context activityContext;
		
		public StandardAdapter(Context context, int layoutResourceId, List<Map<String,String>> items) {
			super(context, layoutResourceId, items);
			// Keeps the very list object passed in, which must be an ArrayList for this cast.
			// Clearing and refilling listData therefore changes what getView reads.
			this.titles = (ArrayList<Map<String, String>>) items;
			this.activityContext = context;
		}
		
		/**
		 * Reuses convertView when one is given. Both fields are always set, to an empty string
		 * when the value is missing, so a recycled row never keeps text from an earlier position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
		
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.recharge_history_row, null);
			}
			
			Map<String, String> rowMap = titles.get(position);
			
			String dateStr = rowMap.get("date");
			String activityStr = rowMap.get("activity");
		

			if(!BasicUtil.empty(dateStr)) {
				TextView dateText = (TextView) v.findViewById(R.id.date);
				dateText.setText(dateStr);
			} else {
				((TextView) v.findViewById(R.id.date)).setText("");
			}
			
			if(!BasicUtil.empty(activityStr)) {
				TextView activityText = (TextView) v.findViewById(R.id.activity);
				activityText.setText(activityStr);	
			} else {
				((TextView) v.findViewById(R.id.activity)).setText("");
			}

			return v;
		}
		
	}
	/**
	 * View references bound in onCreate and updated both from onCreate and from runnables posted
	 * by updatePointsRemaining.
	 */
	TextView levelText;
	TextView sinceText;
	TextView cardBalanceText;
	TextView pointsNextText;
	TextView pointsYearText;
	TextView pointsFQText;
	
	private StandardAdapter listAdapter;
	ListView transactionListView;	
}

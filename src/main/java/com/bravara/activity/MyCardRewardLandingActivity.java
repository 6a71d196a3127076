/*
 * Shows the signed-in card's tier, enrollment date and one list row per unredeemed reward, and
 * refreshes them on request. onCreate reads the account data held by CardAccountManager, fills the
 * header views and builds the list through updateListData. refreshClicked runs
 * updateAccountInformation and then updateListData on a worker thread. The network step replaces
 * the shared pxAccountInformation, falling back to a sign-in with stored credentials when the
 * saved-token call returns null. View updates are posted back with runOnUiThread, and the progress
 * dialog shown before each network call is dismissed in a finally block.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavio.meat.BBAnalytics;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.cysavio.toolkit.util.BasicUtil;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.Expiration;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;
import com.bravara.utils.CardTabJsonManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCardRewardLandingActivity extends BaseFragmentActivity {

	TextView updatedText;
	TextView levelText;
	TextView sinceText;
	/**
	 * Backing list for listAdapter, which holds this same ArrayList object, so rows are only
	 * replaced on the UI thread and followed by notifyDataSetChanged, as updateListData does.
	 */
	public ArrayList<Map<String,String>> listData;
	private StandardAdapter listAdapter;
	ListView perksListView;




	@SuppressWarnings("unchecked")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		json = CardTabJsonManager.getInstance().getJson();

		setContentView(R.layout.mycard_rewardlanding_activity);

		perksListView = (ListView) findViewById(R.id.perk_list);
		CardAccountManager card = CardAccountManager.getInstance();

		// Empty defaults keep the header valid when a lookup below throws; for example, a null
		// pxAccountInformation leaves the tier blank and the date line reading just "Member since
		// ".
		String enrollDate = "";
		String tierLabel = "";
		
		try {
		   card.pxAccountInformation.getPrimaryCard().getPrintedCardNumber();
		}
		catch (Exception e){
			BBLog.d("EXCEPTION WHILE GETTING CARD NUMBER: " + e);
			e.printStackTrace();
		}

		// Each lookup has its own try so one failing field does not stop the others from being
		// read.
		try{
			enrollDate = card.pxAccountInformation.getFields().getEnrollDate();
		}
		catch (Exception e){
			BBLog.d("EXCEPTION WHILE GETTING ENROLL DATE: " + e);
			e.printStackTrace();
		}

		try{
			tierLabel = card.pxAccountInformation.getTierLabel();
		}
		catch (Exception e){
			BBLog.d("EXCEPTION WHILE GETTING TIER LABEL: " + e);
			e.printStackTrace();
		}
		
		levelText = (TextView) findViewById(R.id.level_text);
		levelText.setText(tierLabel);

		sinceText = (TextView) findViewById(R.id.level_member_since);
		sinceText.setText("Member since " + enrollDate);

		updatedText = (TextView) findViewById(R.id.summary_last_updated);


		RelativeLayout historyLayout = (RelativeLayout) findViewById(R.id.history_container);
		historyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(MyCardRewardLandingActivity.this, MyCardRechargeHistoryActivity.class);
				startActivity(i);
			}
		});






		listData = new ArrayList<Map<String,String>>();

		// Passing listData itself lets the adapter see the later clear and addAll calls without
		// being rebuilt.
		listAdapter = new StandardAdapter(this, R.layout.back_perk_list,(List<Map<String, String>>) listData ,R.id.perk_row_title);
		
		// Called here on the UI thread, the runOnUiThread block inside updateListData runs at
		// once, so the list is filled before setAdapter.
		updateListData();

		perksListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();

		
		
		

		super.onCreate(savedInstanceState);
		BBAnalytics.getInstance(getApplication()).trackPageView();

	}
	
	/**
	 * Rebuilds the reward rows from the reward balances: each balance yields one row per unit
	 * listed in its expirations, labelled with that expiry, then undated rows for any units the
	 * expirations did not cover. Rows are built in a local list on the calling thread, which may
	 * be a worker thread, and swapped into listData on the UI thread. Example: balance 3 with one
	 * expiration of amount 2 gives 2 dated rows and 1 undated row; balance 1 with expirations
	 * totalling 2 gives 2 dated rows and none undated.
	 */
	protected void updateListData(){
		CardAccountManager card = CardAccountManager.getInstance();

		final ArrayList<Map<String,String>> rows = new ArrayList<Map<String,String>>();
		
		try {
		   List<Balance> balances = card.pxAccountInformation.getRewardBalances();
           for (Balance b : balances) {
               Integer walletCode = b.getWalletCode();
               String name = b.getName();
               // A missing name becomes "Free Yogurt"; otherwise every " Real Reward" substring is
               // removed, so "Free Yogurt Real Reward" is shown as "Free Yogurt".
               name = (name != null ? name.replace(" Real Reward", "") : "Free Yogurt");
               int balance = b.getBalance().intValue();
               int numAdded = 0;
               List<Expiration> expirations = b.getExpirations();
               String expirationString = "";

               if (!BasicUtil.empty(expirations)) {
                  for (Expiration e : b.getExpirations()) {
                     Date expiration = e.getExpirationDate();
                     int amount = e.getAmount().intValue();

                     // java.sql.Date.toString gives yyyy-mm-dd, so the split yields year, month
                     // and day, and the label keeps only month/day.
                     String[] expirationArr = expiration.toString().split("-");
                     if (expirationArr != null && expirationArr.length >= 3) {
                        expirationString = expirationArr[1] + "/" + expirationArr[2];
                     }

                     // amount is truncated to an int; zero or a negative amount adds no rows.
                     for (int i = 0; i < amount; i++) {
                        HashMap<String, String> reward = new HashMap<String, String>();
                        reward.put("title", name);
                        reward.put("image", "image");
                        reward.put("expiration", expirationString);
                        rows.add(reward);
                        numAdded++;
                     }
                  }
               }

               // numAdded counts only this balance's dated rows, so only the shortfall against the
               // balance gets undated rows.
               if (numAdded < balance) {
                  int numToAdd = balance - numAdded;
                  for (int i = 0; i < numToAdd; i++) {
                     HashMap<String, String> reward = new HashMap<String, String>();
                     reward.put("title", name);
                     reward.put("image", "image");
                     reward.put("expiration", "");
                     rows.add(reward);
                  }
               }
            }
		}
		catch (Exception e){
			// Any failure, including a null balance list, ends the loop, but the rows built so far
			// are still posted below; with none built the list is emptied.
			BBLog.d("Exception caught while getting balances: " + e);
			e.printStackTrace();
		}
		
		
		// clear, addAll and notifyDataSetChanged run together on the UI thread so the ListView
		// never draws a half-replaced list.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				listData.clear();
				listData.addAll(rows);
				listAdapter.notifyDataSetChanged();
			}
			
		});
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
	
	@Override
	public void onResume(){
		super.onResume();

	}

	public void detailsClicked(View v){

		Intent i = new Intent(this, MyCardRewardsActivity.class);
		startActivity(i);


	}


	/**
	 * Both steps can block on the network, hence the new thread; account data is replaced first so
	 * the list is rebuilt from the fresh balances.
	 */
	public void refreshClicked(View v){
		new Thread(new Runnable(){

			@Override
			public void run() {
				updateAccountInformation();
				updateListData();
			}

		}).start();









	}




	/**
	 * Row adapter over the shared list of maps: each row shows the "title" value and, when
	 * "expiration" is non-empty, "EXPIRES" with the date on the next line.
	 */
	public class StandardAdapter extends ArrayAdapter<Map<String, String>> {
		ArrayList<Map<String, String>> titles;
		Context activityContext;
		int titleResourceId;

		public StandardAdapter(Context context, int layoutResourceId, List<Map<String, String>> items, int titleResourceId) {
			super(context, layoutResourceId, items);
			this.titleResourceId = titleResourceId;
			// Throws ClassCastException unless items is an ArrayList; titles and the adapter's own
			// data are the same list object.
			titles = (ArrayList<Map<String, String>>) items;
			activityContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Recycled rows are reused as they are; only a missing view inflates a new
			// back_perk_list row.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)activityContext.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.back_perk_list, null);
			}


			Map<String, String> rowMap = titles.get(position);

			String titleStr = rowMap.get("title");
			String expireStr = rowMap.get("expiration");

			TextView titleText = (TextView) v.findViewById(titleResourceId);
			titleText.setText(titleStr);

			TextView expireText = (TextView) v.findViewById(R.id.expiration);
			// The empty branch resets the text so a recycled row does not keep the previous row's
			// date.
			if(!BasicUtil.empty(expireStr)){
				expireText.setText("EXPIRES \n" + expireStr);
			}
			else{
				expireText.setText("");
			}

			return v;
		}
	}
	
	
	/**
	 * Blocks on the network, so it runs off the UI thread. It fetches account data with the saved
	 * token; a null result goes on to refreshTokenAndUpdateAccountInformation, otherwise the
	 * result replaces the shared pxAccountInformation and updatePointsRemaining runs on the UI
	 * thread. Exceptions are logged and leave the previous account data in place.
	 */
	public void updateAccountInformation(){
		try{
			//show the progress dialog
			
			
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					
					
					BBProgressDialogManager.getInstance().show(MyCardRewardLandingActivity.this);
				}
    	    	
    	    });
			
			//call px account with saved token 
			//if fails, then call px account with saved credentials
			
			AccountInformation info = PxApiManager.getInstance().getApi().getAccountInformation(this);
			
			if(info == null){
				//Another px API call required
				refreshTokenAndUpdateAccountInformation();
			}
			else{
				CardAccountManager.getInstance().pxAccountInformation = info;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						
						updatePointsRemaining();
						BBProgressDialogManager.getInstance().dismiss();
						
						
						
					}
	    	    });
			}
		}
		catch(PxException e){
			BBLog.d("Caught px exception: " + e.getResponse());
			e.printStackTrace();
		}
		catch(PxInvalidTokenException e){
			BBLog.d("Caught invalid token exception: " + e.getMessage());
			e.printStackTrace();
		}
		catch(IOException e){
			BBLog.d("Caught IO exception: " + e.getMessage());
			e.printStackTrace();
		}
		catch(Exception e){
			BBLog.d("Generic Exception caught while registering: " + e.getMessage());
			e.printStackTrace();
		}
		finally{
			// Dismissal is posted on every path, including after the fallback, which posts its own
			// show and dismiss.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
				
					BBProgressDialogManager.getInstance().dismiss();
					
				}
    	    });
		}
	}
	
	/**
	 * Blocking sign-in with the stored userName and password and the PxApiManager cardCode; the
	 * result and the current time in milliseconds are stored in CardAccountManager and lastAuth is
	 * persisted. The fields are assigned only after signIn returns, so a thrown exception leaves
	 * the old account data and lastAuth unchanged.
	 */
	public void refreshTokenAndUpdateAccountInformation(){
		try{
			//show the progress dialog
			
			
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					
					
					BBProgressDialogManager.getInstance().show(MyCardRewardLandingActivity.this);
				}
    	    });
			
			GuestAuthenticationFields fields = new GuestAuthenticationFields();
			fields.setUsername(CardAccountManager.getInstance().userName);
			fields.setPassword(CardAccountManager.getInstance().password);
					
			AccountInformation info = PxApiManager.getInstance().getApi().signIn(this, PxApiManager.getInstance().cardCode, fields);
			CardAccountManager.getInstance().pxAccountInformation = info;
			CardAccountManager.getInstance().lastAuth = System.currentTimeMillis();
			
			CardAccountManager.saveLastAuthToPreferences(this);
			
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					
					updatePointsRemaining();
					BBProgressDialogManager.getInstance().dismiss();
				}
    	    });
			
		}catch(PxInvalidInputsException e){ 
	        //Inputs for one or more fields failed validation. The exception contains a map 
	        //from field to a list of reasons that input failed validation. 
			BBLog.e("Invalid Inputs Exception caught while registering: " + e.getErrorsByField());
			e.printStackTrace();
			 }catch(PxException e){ 
			    		//some error occured with making the API call. getResponse() is the raw JSON returned 
			    		//from the server 
			 BBLog.e("Caught px exception: " + e.getResponse());
			 		e.printStackTrace();
			}catch(PxInsufficientAuthInfoException e){ 
			    		//the server has requested additional information before it can complete the authentication 
			    		//call. 
			 BBLog.e("Caught px exception: " + e.getAuthenticationMethods());
			 		e.printStackTrace();
			}catch(PxInsufficientTokenScopeException e){ 
			    		//the token is valid, but does not give the required permissions. The response field will 
			    		//be populated with the response from the server. 
			 BBLog.e("Caught invalid token exception: " + e.getResponse());
			 		e.printStackTrace();
			}catch(PxInvalidTokenException e){ 
		    		//the user's token is invalid. This usually means that the user needs to log in again 
			 BBLog.e("Caught invalid token exception: " + e.getMessage());
			 		e.printStackTrace();
			}
			catch(IOException e){
				BBLog.e("Caught IO exception: " + e.getMessage());
						e.printStackTrace();
			}
			catch(Exception e){
				BBLog.e("Generic Exception caught while registering: " + e.getMessage());
				e.printStackTrace();
			}
			finally{
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
					
						BBProgressDialogManager.getInstance().dismiss();
						
					}
	    	    });
				
			}
		
	}
	
	/**
	 * Both callers run this on the UI thread, which lets it set levelText directly. It refreshes
	 * the tier label and stores in ouncesRemaining the tier start minus the wallet-6 point
	 * balance, rounded up, then stamps the update time. Example: tierCode 2 and balance 20.5 give
	 * ceil(36 - 20.5) = 16; tierCode 1 and balance 70 give ceil(60 - 70) = -10.
	 */
	public void updatePointsRemaining(){
		if(CardAccountManager.getInstance().pxAccountInformation != null){
			
			try {
				
				Balance storedValue = CardAccountManager.getInstance().pxAccountInformation.getStoredValueBalance();
				Balance chargeBalance = CardAccountManager.getInstance().pxAccountInformation.getChargeBalance();
				
				Integer tierCode = CardAccountManager.getInstance().pxAccountInformation.getTierCode();
				String tierLabel = CardAccountManager.getInstance().pxAccountInformation.getTierLabel();
				
				levelText.setText(tierLabel);
				
				// The start stays 60 for a null tierCode or one below 2, and is 36 for a code of 2
				// or above.
				double tierRemainingStart = 60.;
				if(tierCode != null){

					if(tierCode < 2){
						tierRemainingStart = 60.;
					}
					else if(tierCode == 2){
						tierRemainingStart = 36.;
					}
					else if(tierCode > 2){
						tierRemainingStart = 36.;
					}
				}
				
	
				
				List<Balance> balances = CardAccountManager.getInstance().pxAccountInformation.getPointBalances();
	            for (Balance b : balances) {
	               Integer walletCode = b.getWalletCode();
	               String name = b.getName();
	               BigDecimal balance = b.getBalance();
	
	               // walletCode is unboxed here, so a null code throws and the outer catch ends
	               // the loop; updatedText changes only when a wallet-6 balance is found.
	               if(walletCode == 6) {
	            	   
	            	   // Convert to ounces remaining
	                  CardAccountManager.getInstance().ouncesRemaining = (int) Math.ceil(tierRemainingStart - balance.doubleValue());
	                  final String s = "" + CardAccountManager.getInstance().ouncesRemaining;
	                  runOnUiThread(new Runnable() {
	                     @Override
	                     public void run() {
	                        // Show the time of this refresh
	                        Calendar c = Calendar.getInstance();
	                        // Calendar.HOUR runs 0 to 11, so 0 is shown as 12, for example "12:05
	                        // PM" just after noon.
	                        int hour = c.get(Calendar.HOUR);
	                        if(hour == 0) {
	                           hour = 12;
	                        }
	                        int minute = c.get(Calendar.MINUTE);
	                        int isPm = c.get(Calendar.AM_PM);
	                        String amPm = "AM";
	                        if(isPm == Calendar.PM) {
	                           amPm = "PM";
	                        }

	                        // Minutes are zero-padded, giving "2:05 PM" rather than "2:5 PM".
	                        updatedText.setText("Updated Today at " + hour + ":" + String.format("%02d", minute) + " " + amPm);
	                     }
	                  });
	               }
	            }
			} catch(Exception e) {
				BBLog.d("Exception caught while getting balances: " + e);
				e.printStackTrace();
			}
		}
	}

}

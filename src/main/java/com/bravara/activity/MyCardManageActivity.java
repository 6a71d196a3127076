/*
 * Shows the user's saved credit card and lets them add one or delete it. onCreate binds the views
 * and calls refreshSavedCard, which runs getSavedCard on a new thread. getSavedCard fetches the
 * card through PxApiManager, caches it in the CardAccountManager singleton's pxSavedCreditCard,
 * then posts to the UI thread to show either the card container or the no-cards text.
 * deleteCardPressed also leaves the UI thread and either turns off auto-recharge or deletes the
 * card and clears that cached field. In these call paths the API calls run on background threads,
 * and view changes are posted back through runOnUiThread.
 */
package com.bravara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.meat.BBAnalytics;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.cysavio.toolkit.util.BasicUtil;
import com.jalvivio.client.android.api.SavedCreditCard;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;
import com.bravara.utils.CardTabJsonManager;

import java.io.IOException;

public class MyCardManageActivity extends BaseFragmentActivity {

	/**
	 * The json field and the layout are set before the base onCreate runs, and the action bar's
	 * custom view is read only after it. The view fields are bound before refreshSavedCard starts,
	 * because the updates it posts write to them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		json = CardTabJsonManager.getInstance().getJson();
		
		setContentView(R.layout.mycard_manage_activity);
		
		super.onCreate(savedInstanceState);
		
		ActionBar ab = this.getSupportActionBar();
		ab.getCustomView().findViewById(R.id.bbmeat_abs_title_image).setVisibility(View.GONE);
		((TextView) ab.getCustomView().findViewById(R.id.bbmeat_abs_title_text)).setText("MANAGE CREDIT CARD");
		ab.show();

		this.noCardsText = (TextView) this.findViewById(R.id.no_cards);
		this.cardInformation = (TextView) this.findViewById(R.id.card_information);
		this.savedCardContainer = (LinearLayout) this.findViewById(R.id.saved_card_container);
		
		this.refreshSavedCard();
		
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
	
	/**
	 * Click handler taking the clicked View, the form used for onClick attributes in layouts. It
	 * opens the add-card screen without waiting for a result. The card shown here is reloaded only
	 * by refreshSavedCard, which this class calls from onCreate.
	 */
	public void addCardPressed(View v) {
		Intent i = new Intent(this, MyCardAddCreditCardActivity.class);
		startActivity(i);	
	}
	
	/**
	 * Picks one of two flows on a background thread. When the cached account has
	 * isAutoRechargeEnrolled set, only auto-recharge is disabled and the card is kept; otherwise
	 * the saved card is deleted.
	 */
	public void deleteCardPressed(View v) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(CardAccountManager.getInstance().isAutoRechargeEnrolled)
					MyCardManageActivity.this.disableAutoReload();
				else MyCardManageActivity.this.deleteCreditCard();
			}			
		}).start();
		
	}
	
	/**
	 * Blocks on the network, so callers run it off the UI thread. It shows the progress dialog,
	 * sends the cached card's last four digits and saved-card code to the delete call, then clears
	 * the cache and hides the card view. If no card is cached, both values stay empty strings and
	 * are still sent. Any exception skips the clear and the view switch and is only logged. The
	 * finally block dismisses the dialog in every case, so on success dismiss is posted twice.
	 */
	public void deleteCreditCard() {
		try
		{
			
			this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					BBProgressDialogManager.getInstance().show(MyCardManageActivity.this);
				}
			});
			
			String lastFour = "";
			String savedCardCode = "";
			if(CardAccountManager.getInstance().pxSavedCreditCard != null) {
				lastFour = CardAccountManager.getInstance().pxSavedCreditCard.getLastFour();
				savedCardCode = CardAccountManager.getInstance().pxSavedCreditCard.getSavedCardCode();
			}			
			PxApiManager.getInstance().getApi().deleteSavedCard(this, lastFour, savedCardCode );
			

			// Cleared only after the delete call returns without throwing, so a failed delete
			// leaves the cached card in place.
			CardAccountManager.getInstance().pxSavedCreditCard = null;

			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BBProgressDialogManager.getInstance().dismiss();
					MyCardManageActivity.this.savedCardContainer.setVisibility(View.GONE);
					MyCardManageActivity.this.noCardsText.setVisibility(View.VISIBLE);					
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
	 * getSavedCard makes a blocking API call, so it is moved onto a new thread. Each call starts a
	 * separate thread, and nothing stops two refreshes from overlapping.
	 */
	public void refreshSavedCard() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MyCardManageActivity.this.getSavedCard();
			}			
		}).start();
	}
	
	/**
	 * Replaces the cached card only when the API returns a card with non-empty last four digits. A
	 * null or empty result leaves any earlier cached card untouched, so the check below can still
	 * show it.
	 */
	public void getSavedCard() {
		try
		{
			this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					BBProgressDialogManager.getInstance().show(MyCardManageActivity.this);
				}
			});
			
			SavedCreditCard scc = PxApiManager.getInstance().getApi().getSavedCard(this);
			if(scc != null) {
				if(!BasicUtil.empty(scc.getLastFour())) {
					CardAccountManager.getInstance().pxSavedCreditCard = scc;
				}
			}
			
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BBProgressDialogManager.getInstance().dismiss();
					// A cached card with digits is shown as its type plus the masked last four,
					// e.g. type X and digits 1234 give "X ****1234"; anything else shows the
					// no-cards text.
					if(!BasicUtil.empty(CardAccountManager.getInstance().pxSavedCreditCard) && !BasicUtil.empty(CardAccountManager.getInstance().pxSavedCreditCard.getLastFour())) {
						MyCardManageActivity.this.savedCardContainer.setVisibility(View.VISIBLE);
						MyCardManageActivity.this.noCardsText.setVisibility(View.GONE);
						MyCardManageActivity.this.cardInformation.setText(CardAccountManager.getInstance().pxSavedCreditCard.getCardType() + " ****" + CardAccountManager.getInstance().pxSavedCreditCard.getLastFour());
					}
					else {
						MyCardManageActivity.this.savedCardContainer.setVisibility(View.GONE);
						MyCardManageActivity.this.noCardsText.setVisibility(View.VISIBLE);	
					}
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
	 * Starts yet another thread for disableRecharge. When reached from deleteCardPressed it is
	 * already on a background thread.
	 */
	public void disableAutoReload() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MyCardManageActivity.this.disableRecharge();
			}
		}).start();
	}
	
	/**
	 * Calls autoRechargeDisable with false and only logs failures. No progress dialog or view
	 * update follows, and the cached card and isAutoRechargeEnrolled are not changed here.
	 */
	public void disableRecharge() {
		
		try {
			PxApiManager.getInstance().getApi().autoRechargeDisable(this, false);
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
	}

/**
 * View references bound in onCreate and written from runnables posted to the UI thread.
 */
TextView noCardsText;
TextView cardInformation;
LinearLayout savedCardContainer;
	
}

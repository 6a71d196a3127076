/*
 * Drives a screen where the user picks a one-time reload amount and, when the intent extra
 * "auto_reloading" is true, also an auto-reload threshold. Both values are then handed to
 * MyCardReloadSummaryActivity through the CardAccountManager singleton. The checkboxes behave as
 * two radio-like groups: valueButtonPressed records a fixed amount string or reveals an 'Other'
 * field, and reloadPressed validates the choices and copies the final values. Account, balance and
 * saved-card data come from PxApiManager's API on worker threads. Each fetch shows the shared
 * progress dialog through runOnUiThread, stores its result in CardAccountManager and redraws views
 * on the UI thread. onResume signs in again when CardAccountManager.authExpired reports an old
 * login, and a failed account fetch falls back to a fresh sign-in.
 */
package com.bravara.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.meat.BBAnalytics;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.cysavio.toolkit.util.BasicUtil;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.SavedCreditCard;
import com.jalvivio.client.android.api.UserFields;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class MyCardReloadActivity extends BaseFragmentActivity {
	
	TextView cardBalanceText;
	TextView lastUpdatedText;
	TextView autoReloadTitle;
	ImageView cardImage;
	
	/**
	 * Set once in onCreate from the "auto_reloading" extra. When true, the threshold group is
	 * shown, a threshold becomes required in reloadPressed, and the flag is forwarded to the
	 * card-entry and summary screens.
	 */
	boolean isAutoReloading;
	
	EditText otherAmount;
	LinearLayout otherAmountContainer;
	boolean otherButtonToggled;
	
	EditText autoReloadOtherAmount;
	boolean autoReloadOtherButtonToggled;
	
	LinearLayout autoReloadContainer;
	LinearLayout autoReloadAmountContainer;
	
	Button paymentTypeButton;
	CheckBox reloadFifteenCheckBox;
	CheckBox reloadTwentyfiveCheckBox;
	CheckBox reloadFiftyCheckBox;
	CheckBox reloadSeventyfiveCheckBox;
	CheckBox reloadOtherCheckBox;
	
	CheckBox autoreloadZeroCheckBox;
	CheckBox autoreloadFiveCheckBox;
	CheckBox autoreloadTenCheckBox;
	CheckBox autoreloadFifteenCheckBox;
	CheckBox autoreloadOtherCheckBox;
	
	/**
	 * Holds an amount string such as "15.00" or the raw Other text, and an empty string means
	 * nothing is picked. reloadPressed refuses to continue while it is empty and otherwise writes
	 * it to CardAccountManager.paymentAmount.
	 */
	String selectedPaymentAmount;
	/**
	 * Same scheme for the auto-reload threshold, written to CardAccountManager.reloadThreshold; it
	 * only has to be non-empty when isAutoReloading is true.
	 */
	String selectedAutoreloadAmount;
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // A typed card number in CardAccountManager takes precedence over the saved card fetched
	    // from the API. Only its last four characters are shown after a fixed mask: a number
	    // ending 4242 shows as the type, three spaces, twelve asterisks, then 4242.
	    if (!BasicUtil.empty(CardAccountManager.getInstance().paymentCardNumber)) {
	    	paymentTypeButton.setText(CardAccountManager.getInstance().paymentCardType + "   " + "************" + CardAccountManager.getInstance().paymentCardNumber.substring(CardAccountManager.getInstance().paymentCardNumber.length() - 4));
	    } else if (!BasicUtil.empty(CardAccountManager.getInstance().pxSavedCreditCard)) {
	    	paymentTypeButton.setText(CardAccountManager.getInstance().pxSavedCreditCard.getCardType() + "   " + "************" + CardAccountManager.getInstance().pxSavedCreditCard.getLastFour());
	    }
	    
	    // Signing in again blocks on the API, so it runs on a plain worker thread;
	    // refreshAuthentication posts its own dialog and UI changes back through runOnUiThread.
	    if (CardAccountManager.authExpired(this)) {
	    	BBLog.d("FORCE RE AUTH");
	    	new Thread(new Runnable() {
	    	    public void run() {
	    	    	refreshAuthentication();
	    	    }
	    	}).start();
	    }
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // json and the layout are set before super.onCreate, so both are already in place when
        // BaseFragmentActivity's onCreate runs.
        this.json = CardTabJsonManager.getInstance().getJson();
		setContentView(R.layout.mycard_reload_activity);
		
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
		
		// Without extras the flag keeps its default of false and the screen stays in one-time
		// reload mode.
		if (b != null) {
			isAutoReloading = b.getBoolean("auto_reloading");
		}
		
		cardBalanceText = (TextView) findViewById(R.id.card_balance);
		lastUpdatedText = (TextView) findViewById(R.id.card_last_updated);
		autoReloadTitle = (TextView) findViewById(R.id.auto_reload_title);
		cardImage = (ImageView) findViewById(R.id.mycard_image);
		
		otherAmount = (EditText) findViewById(R.id.other_amount);
		otherAmountContainer = (LinearLayout) findViewById(R.id.other_amount_container);
		
		
		autoReloadOtherAmount = (EditText) findViewById(R.id.auto_reload_other_amount);
		autoReloadContainer = (LinearLayout) findViewById(R.id.auto_reload_container);
		autoReloadAmountContainer = (LinearLayout) findViewById(R.id.auto_reload_amount_container);
		
		paymentTypeButton = (Button) findViewById(R.id.payment_type_button);
		reloadFifteenCheckBox = (CheckBox) findViewById(R.id.reload_fifteen);
		reloadTwentyfiveCheckBox = (CheckBox) findViewById(R.id.reload_twentyfive);
		reloadFiftyCheckBox = (CheckBox) findViewById(R.id.reload_fifty);
		reloadSeventyfiveCheckBox = (CheckBox) findViewById(R.id.reload_seventyfive);
		reloadOtherCheckBox = (CheckBox) findViewById(R.id.reload_other);
		
		autoreloadZeroCheckBox = (CheckBox) findViewById(R.id.autoreload_zero);
		autoreloadFiveCheckBox = (CheckBox) findViewById(R.id.autoreload_five);
		autoreloadTenCheckBox = (CheckBox) findViewById(R.id.autoreload_ten);
		autoreloadFifteenCheckBox = (CheckBox) findViewById(R.id.autoreload_fifteen);
		autoreloadOtherCheckBox = (CheckBox) findViewById(R.id.autoreload_other);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.bbmeat_abs_title_image).setVisibility(View.GONE);
		TextView titleText = (TextView)actionBar.getCustomView().findViewById(R.id.bbmeat_abs_title_text); 
		titleText.setText("RELOAD");
		// Auto-reload mode retitles the bar and reveals the threshold checkboxes, which otherwise
		// stay hidden.
		if (isAutoReloading) {
			titleText.setText("AUTO RELOAD");
			autoReloadContainer.setVisibility(View.VISIBLE);
			autoReloadTitle.setVisibility(View.VISIBLE);
		}
		actionBar.show();
		
		// onCreate runs on the UI thread, so runOnUiThread executes this at once, painting the
		// cached balance and the last-updated text cached in CardAccountManager.
		runOnUiThread(new Runnable() {
	        public void run() {
	            updatePointsRemaining();
	            lastUpdatedText.setText(CardAccountManager.getInstance().lastUpdatedTime);
	        }
	    });
		
		// The saved card is fetched on every creation, and getSavedCard overwrites the payment
		// button text once it returns.
		refreshSavedCard();
		
		// Sends page view analytic tag
		BBAnalytics.getInstance(getApplication()).trackPageView();
	}
	

    /**
     * Analytics start and stop calls bracket the visible lifetime of this screen.
     */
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
     * Opens the card-entry screen. is_editing is put as true only when a saved card with last four
     * digits or a typed card number already exists; otherwise the extra is absent.
     */
    public void addCardPressed(View v) {
    	Intent i = new Intent(this, MyCardAddCreditCardActivity.class);
    	
    	if ((CardAccountManager.getInstance().pxSavedCreditCard != null &&
    			!BasicUtil.empty(CardAccountManager.getInstance().pxSavedCreditCard.getLastFour())) || 
    			!BasicUtil.empty(CardAccountManager.getInstance().paymentCardNumber)) {
    		i.putExtra("is_editing", true);
    	}
    	
    	i.putExtra("is_auto_reloading", isAutoReloading);
    	
    	// Either amount field may hold the keyboard, so it is dismissed for each field's window
    	// token before the next screen opens.
    	InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
    	imm.hideSoftInputFromWindow(otherAmount.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(autoReloadOtherAmount.getWindowToken(), 0);
    	
    	startActivity(i);
    }
    
    /**
     * Makes the one-time reload checkboxes behave like a radio group: every box whose id differs
     * from currSelected is unchecked. Choosing any fixed amount also hides the Other amount field,
     * while its typed text is left in place.
     */
    public void clearOtherReloadSelections(int currSelected) {
    	
    	// add all buttons to the arraylist
    	ArrayList<CheckBox> buttons = new ArrayList<CheckBox>(Arrays.asList(
    			reloadFifteenCheckBox,
    			reloadTwentyfiveCheckBox,
    			reloadFiftyCheckBox,
    			reloadSeventyfiveCheckBox,
    			reloadOtherCheckBox));
    	
    	
    	for (CheckBox cb : buttons) {
    		if (cb.getId() != currSelected) {
    			//TOGGLE IT OFF
    			cb.setChecked(false); 
    		}
    	}
    	
    	if (currSelected != reloadOtherCheckBox.getId()) {
    		hideReloadOtherAmount();
    	}
    }
    
    /**
     * Same radio-group rule for the auto-reload threshold boxes, hiding the threshold Other field
     * unless Other is the box kept.
     */
    public void clearOtherAutoreloadSelections(int currSelected) {
    	
    	// add all buttons to the arraylist
    	ArrayList<CheckBox> buttons = new ArrayList<CheckBox>(Arrays.asList(
    			autoreloadZeroCheckBox,
    			autoreloadFiveCheckBox,
    			autoreloadTenCheckBox,
    			autoreloadFifteenCheckBox,
    			autoreloadOtherCheckBox));
    	
    	
    	for (CheckBox cb : buttons) {
    		if (cb.getId() != currSelected) {
    			//TOGGLE IT OFF
    			cb.setChecked(false); 
    		}
    	}
    	
    	if (currSelected != autoreloadOtherCheckBox.getId()) {
    		hideAutoreloadOtherAmount();
    	}
    }
    
    /**
     * Shared click handler for all ten amount checkboxes, matched by view id. A CheckBox flips its
     * own state before the click callback runs, so isChecked here is the new state. Unchecking
     * clears the matching amount string; checking unchecks the rest of its group and stores the
     * fixed amount. Example: tapping the 25 box while 15 is checked leaves only 25 checked and
     * sets selectedPaymentAmount to "25.00".
     */
    public void valueButtonPressed(View v) {
    	if (v.getId() == reloadFifteenCheckBox.getId()) {
    		if (!reloadFifteenCheckBox.isChecked()) {
    			reloadFifteenCheckBox.setChecked(false);
    			selectedPaymentAmount = "";
    		} else {
    			reloadFifteenCheckBox.setChecked(true);
    			clearOtherReloadSelections(reloadFifteenCheckBox.getId());
    			selectedPaymentAmount = "15.00";
    		}
    	} else if (v.getId() == reloadTwentyfiveCheckBox.getId()) {
    		if (!reloadTwentyfiveCheckBox.isChecked()) {
    			reloadTwentyfiveCheckBox.setChecked(false);
    			selectedPaymentAmount = "";
    		} else {
    			reloadTwentyfiveCheckBox.setChecked(true);
    			clearOtherReloadSelections(reloadTwentyfiveCheckBox.getId());
    			selectedPaymentAmount = "25.00";
    		}
    	} else if (v.getId() == reloadFiftyCheckBox.getId()) {
    		if (!reloadFiftyCheckBox.isChecked()) {
    			reloadFiftyCheckBox.setChecked(false);
    			selectedPaymentAmount = "";
    		} else {
    			reloadFiftyCheckBox.setChecked(true);
    			clearOtherReloadSelections(reloadFiftyCheckBox.getId());
    			selectedPaymentAmount = "50.00";
    		}
    	} else if (v.getId() == reloadSeventyfiveCheckBox.getId()) {
    		if (!reloadSeventyfiveCheckBox.isChecked()) {
    			reloadSeventyfiveCheckBox.setChecked(false);
    			selectedPaymentAmount = "";
    		} else {
    			reloadSeventyfiveCheckBox.setChecked(true);
    			clearOtherReloadSelections(reloadSeventyfiveCheckBox.getId());
    			selectedPaymentAmount = "75.00";
    		}
    	} else if (v.getId() == reloadOtherCheckBox.getId()) {
    		// Unchecking Other hides the field and clears selectedPaymentAmount, which may hold
    		// the typed amount copied in by reloadPressed.
    		if (!reloadOtherCheckBox.isChecked()) {
    			reloadOtherCheckBox.setChecked(false);
    			hideReloadOtherAmount();
    			selectedPaymentAmount = "";
    		} else {
    			// Checking Other empties selectedPaymentAmount through showReloadOtherAmount, so a
    			// fixed amount picked earlier no longer counts.
    			reloadOtherCheckBox.setChecked(true);
    			clearOtherReloadSelections(reloadOtherCheckBox.getId());
    			showReloadOtherAmount();
    		}
    	} else if (v.getId() == autoreloadZeroCheckBox.getId()) {
    		// Threshold boxes follow the same pattern and write selectedAutoreloadAmount. The zero
    		// option stores "0.00", which counts as a selection because the string is non-empty.
    		if (!autoreloadZeroCheckBox.isChecked()) {
    			autoreloadZeroCheckBox.setChecked(false);
    			selectedAutoreloadAmount = "";
    		} else {
    			autoreloadZeroCheckBox.setChecked(true);
    			clearOtherAutoreloadSelections(autoreloadZeroCheckBox.getId());
    			selectedAutoreloadAmount = "0.00";
    		}
    	} else if (v.getId() == autoreloadFiveCheckBox.getId()) {
    		if (!autoreloadFiveCheckBox.isChecked()) {
    			autoreloadFiveCheckBox.setChecked(false);
    			selectedAutoreloadAmount = "";
    		} else {
    			autoreloadFiveCheckBox.setChecked(true);
    			clearOtherAutoreloadSelections(autoreloadFiveCheckBox.getId());
    			selectedAutoreloadAmount = "5.00";
    		}
    	} else if (v.getId() == autoreloadTenCheckBox.getId()) {
    		if (!autoreloadTenCheckBox.isChecked()) {
    			autoreloadTenCheckBox.setChecked(false);
    			selectedAutoreloadAmount = "";
    		} else {
    			autoreloadTenCheckBox.setChecked(true);
    			clearOtherAutoreloadSelections(autoreloadTenCheckBox.getId());
    			selectedAutoreloadAmount = "10.00";
    		}
    	} else if (v.getId() == autoreloadFifteenCheckBox.getId()) {
    		if (!autoreloadFifteenCheckBox.isChecked()) {
    			autoreloadFifteenCheckBox.setChecked(false);
    			selectedAutoreloadAmount = "";
    		} else {
    			autoreloadFifteenCheckBox.setChecked(true);
    			clearOtherAutoreloadSelections(autoreloadFifteenCheckBox.getId());
    			selectedAutoreloadAmount = "15.00";
    		}
    	} else if (v.getId() == autoreloadOtherCheckBox.getId()) {
    		// Unchecking the threshold Other box only hides its field; selectedAutoreloadAmount
    		// keeps whatever value it last held.
    		if (!autoreloadOtherCheckBox.isChecked()) {
    			autoreloadOtherCheckBox.setChecked(false);
    			hideAutoreloadOtherAmount();
    		} else {
    			autoreloadOtherCheckBox.setChecked(true);
    			clearOtherAutoreloadSelections(autoreloadOtherCheckBox.getId());
    			showAutoreloadOtherAmount();
    		}
    	}
    }
    
    public void hideReloadOtherAmount() {
    	otherAmountContainer.setVisibility(View.GONE);
    }
    
    /**
     * Showing the Other field resets the stored amount, so a previously picked fixed amount is not
     * submitted alongside Other; reloadPressed then fills it from the text field.
     */
    public void showReloadOtherAmount() {
    	otherAmountContainer.setVisibility(View.VISIBLE);
    	selectedPaymentAmount = "";
    }
    
    public void hideAutoreloadOtherAmount() {
    	autoReloadAmountContainer.setVisibility(View.GONE);
    }
    
    /**
     * Same reset for the threshold, filled later from autoReloadOtherAmount in reloadPressed.
     */
    public void showAutoreloadOtherAmount() {
    	autoReloadAmountContainer.setVisibility(View.VISIBLE);
    	selectedAutoreloadAmount = "";
    }
    
    /**
     * Validates the selections and, if all checks pass, publishes them to CardAccountManager and
     * opens the summary screen. Each failing check overwrites errText, so only the last failing
     * one is shown. The checks run in this order: Other amount, threshold Other amount, missing
     * payment amount, missing threshold, missing payment method. Example: Other checked with 5 and
     * no card on file shows the payment-method message, not the range message.
     */
    public void reloadPressed(View v) {
    	// Check for errors
    	String errText = "";
    	// An Other amount must lie between 10 and 100 inclusive, because the test uses strict <
    	// and >: "10" and "100" pass, while "9.99" and "100.01" fail.
    	if (reloadOtherCheckBox.isChecked() && BasicUtil.empty(otherAmount.getText().toString())) {
    		errText = "You must enter an amount if the 'Other' option is selected.";
    	} else if (reloadOtherCheckBox.isChecked() && !BasicUtil.empty(otherAmount.getText().toString()) &&
    			(Double.valueOf(otherAmount.getText().toString()) < 10.0 || 
    					Double.valueOf(otherAmount.getText().toString()) > 100.0)) {
    		errText = "You must enter an amount between $10.00 and $100.00 if the 'Other' option is selected.";
    	}
    	// The typed Other text is copied even when it is out of range; errText then keeps it from
    	// being sent on.
    	if (reloadOtherCheckBox.isChecked() && !BasicUtil.empty(otherAmount.getText().toString())) {
    		selectedPaymentAmount = otherAmount.getText().toString();
    	}
    	
    	// The threshold Other field uses the same 10 to 100 rule and copy step as the one-time
    	// amount.
    	if (autoreloadOtherCheckBox.isChecked() && BasicUtil.empty(autoReloadOtherAmount.getText().toString())) {
    		errText = "You must enter an amount if the auto recharge threshold 'Other' option is selected.";
    	} else if (autoreloadOtherCheckBox.isChecked() && !BasicUtil.empty(autoReloadOtherAmount.getText().toString()) &&
    			(Double.valueOf(autoReloadOtherAmount.getText().toString()) < 10.0 || 
    					Double.valueOf(autoReloadOtherAmount.getText().toString()) > 100.0)) {
    		errText = "You must enter an amount between $10.00 and $100.00 if the auto recharge threshold 'Other' option is selected.";
    	}
    	if (autoreloadOtherCheckBox.isChecked() && !BasicUtil.empty(autoReloadOtherAmount.getText().toString())) {
    		selectedAutoreloadAmount = autoReloadOtherAmount.getText().toString();
    	}
    	
    	// An empty amount can come from never choosing, unchecking a box, or checking Other
    	// without typing a value.
    	if (BasicUtil.empty(selectedPaymentAmount)) {
    		errText = "You must select a payment amount before continuing.";
    	}
    	
    	// The threshold is required only in auto-reload mode, and its message reuses the
    	// payment-amount wording.
    	if (isAutoReloading && BasicUtil.empty(selectedAutoreloadAmount)) {
    		errText = "You must select a payment amount before continuing.";
    	}
    	
    	// Either a saved card from the API or a typed card number satisfies the payment-method
    	// check.
    	if (CardAccountManager.getInstance().pxSavedCreditCard == null && BasicUtil.empty(CardAccountManager.getInstance().paymentCardNumber)) {
    		errText = "You must enter a payment method before continuing.";
    	}
    	
    	if (!BasicUtil.empty(errText)) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(errText)
    		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.dismiss();
    		           }
    		       });
    		AlertDialog dialog = builder.create();
    		dialog.show();
    	} else {
    		
    		// The summary screen receives the amounts through the shared CardAccountManager
    		// singleton; only the mode flag travels in the intent.
    		CardAccountManager.getInstance().paymentAmount = selectedPaymentAmount;
    		CardAccountManager.getInstance().reloadThreshold = selectedAutoreloadAmount;
    		
    		Intent i = new Intent(this, MyCardReloadSummaryActivity.class);
    		if (isAutoReloading) {
    			i.putExtra("auto_reloading", true);
    		}
    		
    		InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
        	imm.hideSoftInputFromWindow(otherAmount.getWindowToken(), 0);
        	imm.hideSoftInputFromWindow(autoReloadOtherAmount.getWindowToken(), 0);
        	
    		startActivity(i);
    	}
    }
    
    
    /**
     * Runs the account fetch on a worker thread, because updateAccountInformation blocks on the
     * API and reports back through runOnUiThread.
     */
    public void refreshPressed(View v) {
    	new Thread(new Runnable() {
    	    public void run() {
    	    	updateAccountInformation();
    	    }
    	}).start();
    }
    
    /**
     * Paints the balance and card artwork from cached account information. With none cached, it
     * shows $0.00 and the small green card. Otherwise the stored-value balance is formatted to two
     * decimals, so 12.5 becomes $12.50, and the tier code chooses the image: below 2 green,
     * exactly 2 raspberry, above 2 platinum. A null tier or null balance leaves that view as it
     * was.
     */
    public void updatePointsRemaining() {
    	if (CardAccountManager.getInstance().pxAccountInformation == null) {
    		cardBalanceText.setText("$0.00");
    		cardImage.setBackgroundResource(R.drawable.mycard_green_small);
    	} else {
    		try {
    			Balance point_balance = CardAccountManager.getInstance().pxAccountInformation.getStoredValueBalance();
    			Balance charge_balance = CardAccountManager.getInstance().pxAccountInformation.getChargeBalance();
    			if (point_balance != null) {
    				cardBalanceText.setText("$" + String.format("%.2f", point_balance.getBalance().doubleValue()));
    			}
    			Integer tierCode = CardAccountManager.getInstance().pxAccountInformation.getTierCode();
    			String tierLabel = CardAccountManager.getInstance().pxAccountInformation.getTierLabel();
    		
    			if (tierCode != null) {
    				if (tierCode.intValue() < 2) {
    					// Every caller of this method in this class is already on the UI thread,
    					// so runOnUiThread applies the image at once.
    					runOnUiThread(new Runnable() {
	    				    public void run() {
	    				    	cardImage.setBackgroundResource(R.drawable.mycard_reload_card_green);
	    				    }
    					});
    				} else if (tierCode.intValue() == 2) {
    					runOnUiThread(new Runnable() {
	    				    public void run() {
	    				    	cardImage.setBackgroundResource(R.drawable.mycard_reload_card_raspberry);
	    				    }
    					});
    				} else if (tierCode.intValue() > 2) {
    					runOnUiThread(new Runnable() {
	    				    public void run() {
	    				    	cardImage.setBackgroundResource(R.drawable.mycard_reload_card_platinum);
	    				    }
    					});
    				}
    			}
    		} catch (Exception e) {
    			BBLog.e("Exception caught while getting balances: " + e);
    			e.printStackTrace();
    		}
    	}
    }
	
	/**
	 * Blocking fetch of account information, run from refreshPressed's worker thread. A successful
	 * result replaces CardAccountManager.pxAccountInformation and refreshes balance, card image
	 * and timestamp on the UI thread. A null result or any caught exception falls through to
	 * refreshTokenAndUpdateAccountInformation, which signs in again and stores the sign-in's
	 * account information instead.
	 */
	public void updateAccountInformation() {
		boolean err = false;
		try {
			runOnUiThread(new Runnable() {
    		    public void run() {
    		    	BBProgressDialogManager.getInstance();
    				BBProgressDialogManager.show(MyCardReloadActivity.this);
    		    }
    		});
			
			
			
			AccountInformation accountInformation = PxApiManager.getInstance().getApi().getAccountInformation(this);
			
			
			if (accountInformation == null) {
				refreshTokenAndUpdateAccountInformation();
			} else {
				
				CardAccountManager.getInstance().pxAccountInformation = accountInformation;
				
				runOnUiThread(new Runnable() {
    			    public void run() {
    			    	updatePointsRemaining();
    			        updateLastUpdatedText();
    					BBProgressDialogManager.getInstance();
    					BBProgressDialogManager.dismiss();
    			    }
    			});
			}
			
		} catch (PxException ppe) {
			// Every failure type is only logged and flags err; the finally block below decides the
			// retry for all of them alike.
			BBLog.e("Caught px exception: " + ppe.getResponse());
			err = true;
			
			ppe.printStackTrace();
		
		} catch (PxInvalidTokenException itx) {
			BBLog.e("Caught invalid token exception: " + itx.getMessage());
			err = true;
			
			itx.printStackTrace();
		} catch (IOException iox) {
			BBLog.e("Caught IO exception: " + iox.getMessage());
			err = true;
			
			iox.printStackTrace();
		} catch (Exception e) {
			BBLog.e("Generic Exception caught while logging in: " + e.getMessage());
			err = true;
			
			e.printStackTrace();
		} finally {
			// Runs on every path, so the dialog shown at the start is dismissed even when the call
			// throws.
			runOnUiThread(new Runnable() {
    		    public void run() {
    		    	BBProgressDialogManager.getInstance();
    				BBProgressDialogManager.dismiss();
    		    }
    		});
			// The retry runs on the same worker thread after the dialog is dismissed, and only
			// once, since the retry method does not call back into this one.
			if (err) {
				// Try refreshing the token
				refreshTokenAndUpdateAccountInformation();
			}
		}
	}
	
	/**
	 * Signs in again with the username and password cached in CardAccountManager and the
	 * PxApiManager card code. It uses the account information returned by signIn to redraw the
	 * balance and timestamp. Unlike refreshAuthentication, it leaves lastAuth untouched and does
	 * not reload the saved card. On failure it only logs, so the screen keeps its old values and
	 * no alert appears.
	 */
	public void refreshTokenAndUpdateAccountInformation() {
		try {
			runOnUiThread(new Runnable() {
    		    public void run() {
    		    	BBProgressDialogManager.getInstance();
    				BBProgressDialogManager.show(MyCardReloadActivity.this);
    		    }
    		});
			
			GuestAuthenticationFields guestAuthenticationFields = new GuestAuthenticationFields();
			guestAuthenticationFields.setUsername(CardAccountManager.getInstance().userName);
			guestAuthenticationFields.setPassword(CardAccountManager.getInstance().password);
			
			
			
			AccountInformation accountInformation = PxApiManager.getInstance().getApi().signIn(this, PxApiManager.getInstance().cardCode, guestAuthenticationFields);
			
			CardAccountManager.getInstance().pxAccountInformation = accountInformation;
			
			runOnUiThread(new Runnable() {
			    public void run() {
			    	updatePointsRemaining();
			        updateLastUpdatedText();

			    	BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
			    }
			});
			
		} catch (PxInvalidInputsException e) {
			BBLog.e("Invalid Inputs Exception caught while registering: " + e.getErrorsByField());
			e.printStackTrace();
		} catch (PxException ppe) {
			BBLog.e("Caught px exception: " + ppe.getResponse());
			
			ppe.printStackTrace();
		} catch (PxInsufficientAuthInfoException aie) {
			BBLog.e("Caught px exception: " + aie.getAuthenticationMethods());
			
			aie.printStackTrace();
		} catch (PxInsufficientTokenScopeException e) {
			BBLog.e("Caught invalid token exception: " + e.getResponse());
			
			e.printStackTrace();
		} catch (PxInvalidTokenException itx) {
			BBLog.e("Caught invalid token exception: " + itx.getMessage());
			
			itx.printStackTrace();
		} catch (IOException iox) {
			BBLog.e("Caught IO exception: " + iox.getMessage());
			
			iox.printStackTrace();
		} catch (Exception e) {
			BBLog.e("Generic Exception caught while registering: " + e.getMessage());
			
			e.printStackTrace();
		} finally {
			runOnUiThread(new Runnable() {
			    public void run() {
			    	BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
			    }
			});
		}
	}
	
	/**
	 * Starts getUserInformation on a worker thread. The result is only stored in
	 * CardAccountManager.pxUserInformation, and no view changes.
	 */
	public void refreshUserInformation() {
		new Thread(new Runnable() {
    	    public void run() {
    	    	getUserInformation();
    	    }
    	}).start();
	}
	
	public void getUserInformation() {
		try {
			runOnUiThread(new Runnable() {
    		    public void run() {
    		    	BBProgressDialogManager.getInstance();
    				BBProgressDialogManager.show(MyCardReloadActivity.this);
    		    }
    		});
			
			UserFields userInfo = PxApiManager.getInstance().getApi().getUserInformation(this);

			CardAccountManager.getInstance().pxUserInformation = userInfo;
			runOnUiThread(new Runnable() {
			    public void run() {
			    	BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
			    }
			});
			
		} catch (PxException ppe) {
			BBLog.e("Caught px exception: " + ppe.getResponse());
			
			ppe.printStackTrace();
		} catch (PxInvalidTokenException itx) {
			BBLog.e("Caught invalid token exception: " + itx.getMessage());
			
			itx.printStackTrace();
		} catch (IOException iox) {
			BBLog.e("Caught IO exception: " + iox.getMessage());
			
			iox.printStackTrace();
		} catch (Exception e) {
			BBLog.e("Generic Exception caught while logging in: " + e.getMessage());
			
			e.printStackTrace();
		} finally {
			runOnUiThread(new Runnable() {
			    public void run() {
			    	BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
			    }
			});
		}
	}
	
	/**
	 * Starts getSavedCard on a worker thread; called from onCreate and after each successful
	 * refreshAuthentication.
	 */
	public void refreshSavedCard() {
		new Thread(new Runnable() {
    	    public void run() {
    	    	getSavedCard();
    	    }
    	}).start();
	}
	
	/**
	 * Fetches the saved card and stores the result unconditionally in
	 * CardAccountManager.pxSavedCreditCard, which addCardPressed and reloadPressed consult. On the
	 * UI thread it then shows the card's type and last four on the payment button. This replaces
	 * any text onResume put there from a typed card number.
	 */
	public void getSavedCard() {
		try {
			runOnUiThread(new Runnable() {
    		    public void run() {
    		    	BBProgressDialogManager.getInstance();
    				BBProgressDialogManager.show(MyCardReloadActivity.this);
    		    }
    		});
			
			SavedCreditCard savedCard = PxApiManager.getInstance().getApi().getSavedCard(this);
			CardAccountManager.getInstance().pxSavedCreditCard = savedCard;
			runOnUiThread(new Runnable() {
			    public void run() {
			    	BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
					
					if (!BasicUtil.empty(CardAccountManager.getInstance().pxSavedCreditCard)) {
			    		paymentTypeButton.setText(CardAccountManager.getInstance().pxSavedCreditCard.getCardType() + "   " + "************" + CardAccountManager.getInstance().pxSavedCreditCard.getLastFour());
			    	}
			    }
			});
			
		} catch (PxException ppe) {
			BBLog.e("Caught px exception: " + ppe.getResponse());
			
			ppe.printStackTrace();
		} catch (PxInvalidTokenException itx) {
			BBLog.e("Caught invalid token exception: " + itx.getMessage());
			
			itx.printStackTrace();
		} catch (IOException iox) {
			BBLog.e("Caught IO exception: " + iox.getMessage());
			
			iox.printStackTrace();
		} catch (Exception e) {
			BBLog.e("Generic Exception caught while logging in: " + e.getMessage());
			
			e.printStackTrace();
		} finally {
			runOnUiThread(new Runnable() {
			    public void run() {
			    	BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
			    }
			});
		}
	}
	
	
    /**
     * Builds a 12-hour stamp from the device clock, shows it, and caches the same string in
     * CardAccountManager.lastUpdatedTime for onCreate to reuse. Calendar.HOUR runs 0 to 11, so 0
     * is shown as 12: 00:05 gives "12:05 AM", and 13:07 gives HOUR 1 and "1:07 PM". Minutes are
     * zero-padded, so nine minutes past three shows as 3:09, not 3:9.
     */
    public void updateLastUpdatedText() {
    	Calendar cal = Calendar.getInstance();
    	int currentHour    = cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR);
        int currentMinute  = cal.get(Calendar.MINUTE);
        int currentAmOrPm = cal.get(Calendar.AM_PM);
        String amorpm = "AM";
        if (currentAmOrPm == Calendar.PM) {
        	amorpm = "PM";
        }
        lastUpdatedText.setText("AS OF TODAY\nAT " + currentHour + ":" + String.format("%02d", currentMinute) + " " + amorpm);
        CardAccountManager.getInstance().lastUpdatedTime = "AS OF TODAY\nAT " + currentHour + ":" + String.format("%02d", currentMinute) + " " + amorpm;
    }
	
	/**
	 * Signs in again when onResume finds the login expired. On success it stores the account
	 * information, records the current time in lastAuth and persists it with
	 * saveLastAuthToPreferences, then reloads the saved card. Any caught exception sets err, and
	 * once the dialog is dismissed an alert asks the user to log in again.
	 */
	public void refreshAuthentication() {
		boolean err = false;
		try {
			runOnUiThread(new Runnable() {
    		    public void run() {
    		    	BBProgressDialogManager.getInstance();
    				BBProgressDialogManager.show(MyCardReloadActivity.this);
    		    }
    		});
			
			GuestAuthenticationFields guestAuthenticationFields = new GuestAuthenticationFields();
			guestAuthenticationFields.setUsername(CardAccountManager.getInstance().userName);
			guestAuthenticationFields.setPassword(CardAccountManager.getInstance().password);
			
			AccountInformation accountInformation = PxApiManager.getInstance().getApi().signIn(this, PxApiManager.getInstance().cardCode, guestAuthenticationFields);
			
			CardAccountManager.getInstance().pxAccountInformation = accountInformation;
			CardAccountManager.getInstance().lastAuth = System.currentTimeMillis();
			CardAccountManager.saveLastAuthToPreferences(this);
		
			runOnUiThread(new Runnable() {
			    public void run() {
			    	BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
			    }
			});
			
			// refreshSavedCard starts yet another thread, so the saved-card fetch is not awaited
			// here; it shows and dismisses its own progress dialog.
			refreshSavedCard();
			
		} catch (PxInvalidInputsException e) {
			BBLog.e("Invalid Inputs Exception caught while registering: " + e.getErrorsByField());
			err = true;
			e.printStackTrace();
		} catch (PxException ppe) {
			BBLog.e("Caught px exception: " + ppe.getResponse());
			err = true;
			
			ppe.printStackTrace();
		} catch (PxInsufficientAuthInfoException aie) {
			BBLog.e("Caught px exception: " + aie.getAuthenticationMethods());
			err = true;
			
			aie.printStackTrace();
		} catch (PxInsufficientTokenScopeException e) {
			BBLog.e("Caught invalid token exception: " + e.getResponse());
			err = true;
			
			e.printStackTrace();
		} catch (PxInvalidTokenException itx) {
			BBLog.e("Caught invalid token exception: " + itx.getMessage());
			err = true;
			
			itx.printStackTrace();
		} catch (IOException iox) {
			BBLog.e("Caught IO exception: " + iox.getMessage());
			err = true;
			
			iox.printStackTrace();
		} catch (Exception e) {
			BBLog.e("Generic Exception caught while registering: " + e.getMessage());
			err = true;
			
			e.printStackTrace();
		} finally {
			runOnUiThread(new Runnable() {
			    public void run() {
			    	BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
			    }
			});
			
			// The alert is built inside runOnUiThread because this method runs on the worker
			// thread started by onResume.
			if (err) {
				runOnUiThread(new Runnable() {
				    public void run() {
				    	AlertDialog.Builder builder = new AlertDialog.Builder(MyCardReloadActivity.this);
						builder.setMessage("An error occurred while authorizing your account.  Please go back, log in, and try again.")
						       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.dismiss();
						           }
						       });
						AlertDialog dialog = builder.create();
				    	dialog.show();
				    }
				});
				
			}
		}
	}

}

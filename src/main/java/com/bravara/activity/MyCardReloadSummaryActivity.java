/*
 * Shows a confirmation screen for adding money to a stored-value card, either once or as
 * auto-reload, using payment and address values already held in the CardAccountManager singleton,
 * and then submits the charge through the API from PxApiManager. onCreate reads the auto_reloading
 * extra and fills the views from the singleton. onResume starts a background re-sign-in when
 * CardAccountManager reports the auth expired, and a successful sign-in then fetches the saved
 * card. Network work runs on new threads, and each thread posts its progress and result dialogs
 * back with runOnUiThread. The isAutoReloading flag decides the title, the confirmation text and
 * which API call reloadCard makes.
 */
package com.bravara.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.meat.BBAnalytics;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.cysavio.toolkit.util.BasicUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.SavedCreditCard;
import com.jalvivio.client.android.api.exception.PxCreditCardDeclinedException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.api.exception.PxUnverifiedEmailException;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;
import com.bravara.utils.CardTabJsonManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MyCardReloadSummaryActivity extends BaseFragmentActivity {
	
	/**
	 * Set once in onCreate from the auto_reloading extra; it stays false when the intent has no
	 * extras, which selects the one-time reload path everywhere else.
	 */
	boolean isAutoReloading;
	/**
	 * These view references are looked up in onCreate after setContentView; updatePointsRemaining
	 * and the display runnable write into them, so neither may run before onCreate has assigned
	 * them.
	 */
	TextView cardBalanceText;
	TextView lastUpdatedText;
	TextView autoReloadThreshold;
	TextView payWithCardText;
	TextView paymentAmountText;
	ImageView cardImage;
	RelativeLayout autoReloadContainer;

    /**
     * Runs on each resume. When the stored auth has expired it signs in again on a new thread,
     * because the sign-in blocks on the network; otherwise it does nothing.
     */
    public void onResume() {
        super.onResume();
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
		// Fills the inherited json field from CardTabJsonManager before the base class's onCreate
		// runs.
		json = CardTabJsonManager.getInstance().getJson();
		
		// The layout is set before super.onCreate and before the findViewById calls below, which
		// need its views to exist.
		setContentView(R.layout.mycard_reloadsummary_activity);
		
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// getBoolean returns false when the key is absent, so a bundle without this key also
			// means a one-time reload.
			isAutoReloading = extras.getBoolean("auto_reloading");
		}
		
		final ActionBar ab = getSupportActionBar();
      	// Assumes the action bar has a custom view. The title image is hidden, and the auto-reload
      	// title overrides the default text.
      	ab.getCustomView().findViewById(R.id.bbmeat_abs_title_image).setVisibility(View.GONE);
        TextView titleText = (TextView) ab.getCustomView().findViewById(R.id.bbmeat_abs_title_text);
        titleText.setText("RELOAD SUMMARY");
        if (isAutoReloading) {
			titleText.setText("AUTO RELOAD SUMMARY");
		}
        ab.show();
                
        cardBalanceText = (TextView)findViewById(R.id.card_balance);
		lastUpdatedText = (TextView)findViewById(R.id.card_last_updated);
		autoReloadThreshold = (TextView)findViewById(R.id.auto_reload_threshold);
		payWithCardText = (TextView)findViewById(R.id.pay_with_card);
		paymentAmountText = (TextView)findViewById(R.id.payment_amount);
		cardImage = (ImageView)findViewById(R.id.mycard_image);
		autoReloadContainer = (RelativeLayout)findViewById(R.id.auto_reload_container);
        
        // Fills the views from the singleton. The threshold row is shown only for auto-reload; for
        // example, a threshold of "10" displays a newline followed by "$10".
        runOnUiThread(new Runnable() {
			public void run() {


        		if(isAutoReloading){
        			autoReloadThreshold.setText("\n$" + CardAccountManager.getInstance().reloadThreshold);
        			autoReloadContainer.setVisibility(View.VISIBLE);
        		}
				
        		updatePointsRemaining();
        		
        		lastUpdatedText.setText(CardAccountManager.getInstance().lastUpdatedTime);

                paymentAmountText.setText("$" + CardAccountManager.getInstance().paymentAmount);
                
                // A newly entered card number wins over the saved card. For a number ending 5678,
                // the text is the card type, three spaces and "****5678"; the substring needs at
                // least four characters. If both are empty, the text stays as the layout set it.
                if (!BasicUtil.empty(CardAccountManager.getInstance().paymentCardNumber)) {
                	payWithCardText.setText(CardAccountManager.getInstance().paymentCardType + "   ****" + CardAccountManager.getInstance().paymentCardNumber.substring(CardAccountManager.getInstance().paymentCardNumber.length() - 4));
                } else if (!BasicUtil.empty(CardAccountManager.getInstance().pxSavedCreditCard)) {
                	payWithCardText.setText(CardAccountManager.getInstance().pxSavedCreditCard.getCardType() + "   ****" + CardAccountManager.getInstance().pxSavedCreditCard.getLastFour());
                }
                
			}
		});
        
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
	
	/**
	 * Asks for confirmation. Yes opens MyCardLoggedInActivity and finishes this screen, abandoning
	 * the summary; No only closes the dialog.
	 */
	public void cancelPressed(View v){
		//are you sure you want to cancel?
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to cancel this transaction?")
		
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   Intent i = new Intent(MyCardReloadSummaryActivity.this, MyCardLoggedInActivity.class);
			        	startActivity(i);
			        	finish();
		        	   dialog.dismiss();
		           }
		           
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               dialog.dismiss();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Confirms before charging. For auto-reload with amount "25" and threshold "10", the text
	 * reads "...$25 will be added to your card today, and every time your balance falls below
	 * $10." Yes closes the dialog and then calls submitReload.
	 */
	public void continuePressed(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String message = "Are you sure you want to complete this transaction?";
		
		if(isAutoReloading){
			message = "To set up Auto-Reload, $" + CardAccountManager.getInstance().paymentAmount + " will be added to your card today, and every time your balance falls below $" + CardAccountManager.getInstance().reloadThreshold + ".  Do you want to complete this transaction?";
		}
		
		builder.setMessage(message)
		
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		        	   submitReload();
		           }
		           
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               dialog.dismiss();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Runs reloadCard on a new thread because it blocks on the network; every view or dialog
	 * change inside it goes through runOnUiThread.
	 */
	public void submitReload(){
		new Thread(new Runnable() {
			public void run() {
				reloadCard();
			}
		}).start();
	}
	
	/**
	 * Gathers payment and address values from the singleton and calls autoRechargeEnable or
	 * recharge. It then records analytics and shows a success dialog. Only the catch blocks set
	 * err, errText and reVerifyEmail, and the finally block uses them to pick the error dialog.
	 */
	public void reloadCard(){
		boolean err = false;
		boolean reVerifyEmail = false;
		String errText = "";
		
		try {
			// The progress dialog is posted to the UI thread, since this method runs on a worker
			// thread.
			runOnUiThread(new Runnable() {
				public void run(){
					BBProgressDialogManager.getInstance().show(MyCardReloadSummaryActivity.this);
				}
			});
			
			String cardType = CardAccountManager.getInstance().paymentCardType;
			String cardholderName = CardAccountManager.getInstance().paymentCardholderName;
			String cardNumber = CardAccountManager.getInstance().paymentCardNumber;
			String expirationMonth = CardAccountManager.getInstance().paymentExpirationMonth;
			String expirationYear = CardAccountManager.getInstance().paymentExpirationYear;
			String cardSecurityCode = CardAccountManager.getInstance().paymentSecurityCode;
			String savedCardCode = "";
			String savedCardLastFour = "";
			
			// The saved card is used only when one exists and no new card number was typed. Its
			// code, last four, expiry, holder name and type replace the typed values, and
			// cardNumber stays empty. paymentUseSavedCard is set to true in the shared singleton,
			// so the flag persists for later calls.
			if(CardAccountManager.getInstance().pxSavedCreditCard != null && BasicUtil.empty(CardAccountManager.getInstance().paymentCardNumber)){
				savedCardCode = CardAccountManager.getInstance().pxSavedCreditCard.getSavedCardCode();
				savedCardLastFour = CardAccountManager.getInstance().pxSavedCreditCard.getLastFour();
				// Expiry parts are turned into strings by concatenating them with an empty string,
				// because the API call takes strings here.
				expirationMonth = "" + CardAccountManager.getInstance().pxSavedCreditCard.getExpirationMonth();
				expirationYear = "" + CardAccountManager.getInstance().pxSavedCreditCard.getExpirationYear();
				cardholderName = CardAccountManager.getInstance().pxSavedCreditCard.getCardholderName();
				cardType = CardAccountManager.getInstance().pxSavedCreditCard.getCardType();
				
				CardAccountManager.getInstance().paymentUseSavedCard = true;
			}
			
			String addressStreet = CardAccountManager.getInstance().paymentStreet;
			String addressCity = CardAccountManager.getInstance().paymentCity;
			String addressState = CardAccountManager.getInstance().paymentState;
			String addressZip = CardAccountManager.getInstance().paymentZip;
			String addressCountry = CardAccountManager.getInstance().paymentCountry;
			
			String paymentAmount = CardAccountManager.getInstance().paymentAmount;
			String reloadThreshold = CardAccountManager.getInstance().reloadThreshold;
			
			if(isAutoReloading){
				// Auto-reload passes the threshold and passes true in the position where recharge
				// passes paymentSaveCard.
				PxApiManager.getInstance().getApi().autoRechargeEnable(this, paymentAmount, reloadThreshold, true, CardAccountManager.getInstance().paymentUseSavedCard, cardType, cardholderName, cardNumber, expirationMonth, expirationYear, cardSecurityCode, savedCardCode, savedCardLastFour, addressStreet, addressCity, addressState, addressZip, addressCountry);
				
				// EasyTracker is given this context before getTracker sends the event. The label
				// embeds the values as JSON-like text, for example {"payment_amount": 25,
				// "reload_threshold": 10}.
				EasyTracker.getInstance().setContext(this);
				EasyTracker.getTracker().sendEvent(
						"My Card",//category
						"Auto Reload",//action
						"Submit Auto Reload Form {\"payment_amount\": "+paymentAmount+", \"reload_threshold\": "+reloadThreshold +"}",//label
						null //value
				);
			} else {
				PxApiManager.getInstance().getApi().recharge(this, paymentAmount, CardAccountManager.getInstance().paymentSaveCard, CardAccountManager.getInstance().paymentUseSavedCard,cardType, cardholderName, cardNumber, expirationMonth, expirationYear, cardSecurityCode, savedCardCode, savedCardLastFour, addressStreet, addressCity, addressState, addressZip, addressCountry);
				
				// After a one-time reload, the entered payment details are cleared from the
				// singleton unless the user chose to save the card. The auto-reload branch does
				// not clear them.
				if(!CardAccountManager.getInstance().paymentSaveCard){
					CardAccountManager.getInstance().clearPaymentMethod();
				}
				EasyTracker.getInstance().setContext(this);
				EasyTracker.getTracker().sendEvent(
						"My Card",//category
						"Reload",//action
						"Submit Reload Form {\"payment_amount\":"+paymentAmount+"}",//label
						null //value
				);
			}
			
			//bb analytics tracking events
			BBAnalytics.BBTransaction reloadCardTransaction = BBAnalytics.getInstance(getApplication()).new BBTransaction(
				"order_id",//orderId
				Float.valueOf(paymentAmount),//total
				0f,//shipping
				0f,//tax
				null//paymentMethod 
		    );
			// The transaction total comes from Float.valueOf(paymentAmount). If the text is not a
			// number, NumberFormatException reaches the generic catch and the unknown-error dialog
			// is shown.
			BBAnalytics.getInstance(getApplication()).sendTransaction(reloadCardTransaction);
		
			//dismiss
			runOnUiThread(new Runnable() {
				public void run(){
					// On success the progress dialog is closed and a success dialog shown. Its OK
					// button reopens MyCardLoggedInActivity with force_refresh set to true and
					// finishes this screen.
					BBAnalytics.getInstance(MyCardReloadSummaryActivity.this.getApplication()).sendEvent("Action_SubmitPayment");
					BBProgressDialogManager.getInstance().dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(MyCardReloadSummaryActivity.this);
					builder.setMessage("Your transaction was successful!")
					       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					               dialog.dismiss();
					               
					               Intent i = new Intent(MyCardReloadSummaryActivity.this, MyCardLoggedInActivity.class);
					               i.putExtra("force_refresh", true);
						        	startActivity(i);
						        	finish();
					           }
					           
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		} catch (PxException e) {
			BBLog.e("Caught px exception: " + e.getResponse());
		    e.printStackTrace();
		    // Each exception type gets its own message. Only the first catch clause that matches
		    // the thrown type runs.
		    errText = "An error occurred.  Please contact support for more information.";
			err = true;
		} catch (PxCreditCardDeclinedException e){
			BBLog.e("Caught px cc declined exception: " + e.getResponse());
		    e.printStackTrace();
		    errText = "Credit card was declined.";
			err = true;
		} catch (PxInsufficientTokenScopeException e){
			BBLog.e("Caught invalid token exception: " + e.getResponse());
		    e.printStackTrace();
		    errText = "An invalid token was supplied.  Please go back and sign in before continuing.";
			err = true;
		} catch (PxUnverifiedEmailException e){
			BBLog.e("Caught px unverified email exception: " + e.getResponse());
		    e.printStackTrace();
			// No errText is set here; reVerifyEmail makes the finally block offer to send a
			// verification email instead of showing a message.
			reVerifyEmail = true;
			err = true;
		} catch (PxInvalidTokenException e) {
			BBLog.e("Caught invalid token exception: " + e.getMessage());
		    e.printStackTrace();
		    errText = "An expired token was supplied.  Please go back and sign in before continuing.";
			err = true;
		} catch (PxInvalidInputsException e) {
		    // Builds one line of text for each known error code of each field.
		    BBLog.e("Invalid Inputs Exception caught while registering: " + e.getErrorsByField());
		    errText = "Invalid inputs provided:\n\n";
		    for (Map.Entry<String, List<String>> entry : e.getErrorsByField().entrySet()) {
		    	String key = entry.getKey();
		    	List<String> val = entry.getValue();
		    	
		    	BBLog.d("DERP ENTRY :" + key + "   " + val);
		    	
		    	if(key != null){
			    	// Keeps only the second path segment of the field key: "payment/zip" becomes
			    	// "zip" and "a/b/c" becomes "b". A key without a slash is kept whole.
			    	String[] keyArr = key.split("/");
			    	if(keyArr != null && keyArr.length >= 2){
			    		key = keyArr[1];
			    	}
		    	}
		    	
		    	// Codes not listed here add nothing. If no code matches, errText is just the
		    	// "Invalid inputs provided" heading, which is not empty, so the unknown-error text
		    	// is not substituted.
		    	for (String valString : val) {
					if(valString != null){
						if(valString.equals("too_low")){
							errText += "(" + key + ") - Provided value is too low.\n\n";
						}
						if(valString.equals("too_high")){
							errText += "(" + key + ") - Provided value is too high.\n\n";
						}
						if(valString.equals("null_field")){
							errText += "(" + key + ") - Provided value is empty.\n\n";
						}
						if(valString.equals("too_short")){
							errText += "(" + key + ") - Provided value is too short.\n\n";
						}
						if(valString.equals("too_long")){
							errText += "(" + key + ") - Provided value is too long.\n\n";
						}
						if(valString.equals("invalid_non_integral")){
							errText += "(" + key + ") - Provided value is not a number.\n\n";
						}
						if(valString.equals("invalid_date")){
							errText += "(" + key + ") - Provided value is not a valid date.\n\n";
						}
						if(valString.equals("cannot_auto_recharge_without_saving_card")){
							errText += "(" + key + ") - You cannot auto recharge without saving a card.\n\n";
						}
						if(valString.equals("invalid_zip_state_combo")){
							errText += "(" + key + ") - Zip code and state do not match or are invalid.\n\n";
						}
					}
				}
			}  
			err = true;
		} catch (IOException e){
			BBLog.e("Caught IO exception: " + e.getMessage());
		    e.printStackTrace();
		    // IO and generic failures leave errText empty, so the finally block substitutes the
		    // unknown-error message.
		    err = true;
		} catch (Exception e) {
			BBLog.e("Generic Exception caught while logging in: " + e.getMessage());
		    e.printStackTrace();
		    err = true;
		} finally {
			// The finally block runs on every path, including success, so this dismiss is also
			// posted after the success dialog.
			runOnUiThread(new Runnable() {
				public void run(){
					BBProgressDialogManager.getInstance().dismiss();
				}
			});
			
			// An unverified email takes priority over any message text and shows the send-email
			// choice.
			if (err && reVerifyEmail) {
				runOnUiThread(new Runnable() {
					public void run(){
						AlertDialog.Builder builder = new AlertDialog.Builder(MyCardReloadSummaryActivity.this);
						builder.setMessage("You must verify your email address before continuing")
						       .setPositiveButton("Send Email", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   sendVerificationEmail();
						               dialog.dismiss();
						           }
						           
						       })
						       .setNegativeButton("Don't Send", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						               dialog.dismiss();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			} else if (err) {
				// This covers the catches that set no message, namely IO and generic exceptions.
				if (BasicUtil.empty(errText)) {
					errText = "An unknown error occurred while recharging.";
				}
				final String errDisplay = errText;
				runOnUiThread(new Runnable() {
					public void run(){
						AlertDialog.Builder builder = new AlertDialog.Builder(MyCardReloadSummaryActivity.this);
						builder.setMessage(errDisplay)
						       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						               dialog.dismiss();
						           }
						           
						       });
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
		}
	}
	
	/**
	 * Runs verifyEmail on a new thread because it blocks on the network.
	 */
	public void sendVerificationEmail(){
		new Thread(new Runnable() {
			public void run() {
				verifyEmail();
			}
		}).start();
	}
	
	/**
	 * Sends a verification email to the singleton's email address. On success the dialog names
	 * that address. Any exception results in a single generic error dialog from the finally block.
	 */
	public void verifyEmail(){
		boolean err = false;
		
		try {
			runOnUiThread(new Runnable() {
				public void run(){
					BBProgressDialogManager.getInstance().show(MyCardReloadSummaryActivity.this);
				}
			});
			PxApiManager.getInstance().getApi().sendVerificationEmail(this, CardAccountManager.getInstance().email);
			runOnUiThread(new Runnable() {
				public void run() {
					BBProgressDialogManager.getInstance().dismiss();
		        	AlertDialog.Builder builder = new AlertDialog.Builder(MyCardReloadSummaryActivity.this);
		    		builder.setMessage("The verification email has been sent to " + CardAccountManager.getInstance().email + ".  Please verify then try again.")
		    		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		           public void onClick(DialogInterface dialog, int id) {
		    		               dialog.dismiss();

		    		           }
		    		           
		    		       });
		    		AlertDialog alert = builder.create();
		    		alert.show();
				}
			});
		} catch (PxException e) {
			BBLog.e("Caught px exception: " + e.getResponse());
			BBLog.e("Caught px exception message: " + e.getMessage());
		    e.printStackTrace();
			err = true;
		} catch (PxInsufficientTokenScopeException e) {
			BBLog.e("Caught invalid token exception: " + e.getResponse());
		    e.printStackTrace();
			err = true;
		} catch (IOException e){
			BBLog.e("Caught IO exception: " + e.getMessage());
		    e.printStackTrace();
			err = true;
		} catch (PxInvalidTokenException e) {
			BBLog.e("Caught invalid token exception: " + e.getMessage());
		    e.printStackTrace();
			err = true;
		} catch (Exception e) {
			BBLog.e("Generic Exception caught while logging in: " + e.getMessage());
		    e.printStackTrace();
			err = true;
		} finally {
			// Copied into a final local so the anonymous Runnable can read it.
			final boolean isError = err;
			runOnUiThread(new Runnable() {
				public void run(){
					BBProgressDialogManager.getInstance().dismiss();
					
					if (isError) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MyCardReloadSummaryActivity.this);
			    		builder.setMessage("An error occurred while verifying your email.  Please try again later or contact support.")
			    		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		           public void onClick(DialogInterface dialog, int id) {
			    		               dialog.dismiss();

			    		           }
			    		           
			    		       });
			    		AlertDialog alert = builder.create();
			    		alert.show();
					}
				}
			});
		}
	}
	
	/**
	 * Called from the display runnable in onCreate. Without account info it shows "$0.00" and the
	 * green image. Otherwise a non-null stored-value balance is formatted to two decimals, so 12.5
	 * becomes "$12.50".
	 */
	public void updatePointsRemaining(){
		if (CardAccountManager.getInstance().pxAccountInformation == null) {
			cardBalanceText.setText("$0.00");

			cardImage.setBackgroundResource(R.drawable.mycard_green_small);
		} else {
			try {
				Balance storedValueBal = CardAccountManager.getInstance().pxAccountInformation.getStoredValueBalance();
				CardAccountManager.getInstance().pxAccountInformation.getChargeBalance();


				if(storedValueBal != null){
					cardBalanceText.setText("$" + String.format("%.2f", Double.valueOf(storedValueBal.getBalance().doubleValue())));
				}

				// A null tier code leaves the image unchanged. Codes below 2 (for example 0 or 1)
				// give green, 2 gives raspberry, and 3 or more gives platinum. runOnUiThread runs
				// these immediately when called on the UI thread, as it is from onCreate.
				Integer tierCode = CardAccountManager.getInstance().pxAccountInformation.getTierCode();
				CardAccountManager.getInstance().pxAccountInformation.getTierLabel();

				if(tierCode != null){
					if(tierCode < 2){
						//green
						runOnUiThread(new Runnable() {
							public void run() {
								cardImage.setBackgroundResource(R.drawable.mycard_green_small);
							}
						});
					} else if(tierCode == 2){
						//raz
						runOnUiThread(new Runnable() {
							public void run() {
								cardImage.setBackgroundResource(R.drawable.mycard_raspberry_small);
							}
						});
					} else if(tierCode > 2){
						//platinum
						runOnUiThread(new Runnable() {
							public void run() {
								cardImage.setBackgroundResource(R.drawable.mycard_platinum_small);
							}
						});
					}
				}

			} catch (Exception e) {
				// A failure while reading balances or the tier is only logged; the views keep
				// whatever they already showed.
				BBLog.e("Exception caught while getting balances: " + e);
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Signs in again with the stored username, password and card code. It stores the returned
	 * account info, records the current time as lastAuth and saves it to preferences. Any failure
	 * shows one dialog asking the user to log in again.
	 */
	public void refreshAuthentication() {
        boolean err = false;
        try {
        	runOnUiThread(new Runnable() {
				public void run() {
					BBProgressDialogManager.getInstance().show(MyCardReloadSummaryActivity.this);
				}
			});
        	
            GuestAuthenticationFields fields = new GuestAuthenticationFields();
            fields.setUsername(CardAccountManager.getInstance().userName);
            fields.setPassword(CardAccountManager.getInstance().password);
            
            AccountInformation info = PxApiManager.getInstance().getApi().signIn(this, PxApiManager.getInstance().cardCode, fields);
            // Replaces the account info that updatePointsRemaining reads; the views filled in
            // onCreate are not redrawn here.
            CardAccountManager.getInstance().pxAccountInformation = info;
            CardAccountManager.getInstance().lastAuth = System.currentTimeMillis();
            CardAccountManager.saveLastAuthToPreferences(this);
            
            runOnUiThread(new Runnable() {
				public void run() {
					BBProgressDialogManager.getInstance().dismiss();
				}
			});
            // Reached only when the sign-in succeeded; the saved-card lookup runs on yet another
            // thread.
            checkSavedCard();
            
        } catch (PxInvalidInputsException e) {
            BBLog.e("Invalid Inputs Exception caught while registering: " + e.getErrorsByField());
            e.printStackTrace();
            err = true;
        } catch (PxException e) {
        	BBLog.e("Caught px exception: " + e.getResponse());
            e.printStackTrace();
            err = true;
        } catch (PxInsufficientAuthInfoException e) {
        	BBLog.e("Caught px exception: " + e.getAuthenticationMethods());
            e.printStackTrace();
            err = true;
        } catch (PxInsufficientTokenScopeException e) {
        	BBLog.e("Caught invalid token exception: " + e.getResponse());
            e.printStackTrace();
            err = true;
        } catch (PxInvalidTokenException e) {
        	BBLog.e("Caught invalid token exception: " + e.getMessage());
            e.printStackTrace();
            err = true;
        } catch (IOException e) {
            BBLog.e("Caught IO exception: " + e.getMessage());
            e.printStackTrace();
            err = true;
        } catch (Exception e) {
            BBLog.e("Generic Exception caught while registering: " + e.getMessage());
            e.printStackTrace();
            err = true;
        } finally {
        	final boolean isError = err;
        	runOnUiThread(new Runnable() {
				public void run() {
					BBProgressDialogManager.getInstance().dismiss();
					if (isError) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MyCardReloadSummaryActivity.this);
			    		builder.setMessage("An error occurred while authorizing your account.  Please go back, log in, and try again.")
			    		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		           public void onClick(DialogInterface dialog, int id) {
			    		               dialog.dismiss();
			    		           }
			    		       });
			    		AlertDialog alert = builder.create();
			    		alert.show();
					}
				}
			});
        }
    }
	
	/**
	 * Runs getSavedCard on a new thread because it blocks on the network.
	 */
	public void checkSavedCard(){
		new Thread(new Runnable() {
			public void run() {
				getSavedCard();
			}
		}).start();
	}
	
	/**
	 * Stores the fetched saved card in the singleton, where reloadCard reads it at submit time.
	 * Failures are only logged, and pxSavedCreditCard keeps its previous value.
	 */
	public void getSavedCard(){
        try {
        	
        	SavedCreditCard scc = PxApiManager.getInstance().getApi().getSavedCard(this);
        	CardAccountManager.getInstance().pxSavedCreditCard = scc;
        	
        } catch (PxException e) {
        	BBLog.e("Caught px exception: " + e.getResponse());
            e.printStackTrace();
        } catch (PxInvalidTokenException e) {
        	BBLog.e("Caught invalid token exception: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            BBLog.e("Caught IO exception: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            BBLog.e("Generic Exception caught while logging in: " + e.getMessage());
            e.printStackTrace();
        }
	}
}

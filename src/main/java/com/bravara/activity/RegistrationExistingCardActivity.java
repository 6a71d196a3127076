/*
 * Collects a printed card number and an optional registration code, signs the guest in through the
 * Px API on a worker thread, and moves on to account registration. continuePressed stores the
 * inputs on the shared CardAccountManager singleton, and makeSigninCall reads them back from it,
 * both to build the request and to word any error. The progress dialog shown in continuePressed is
 * dismissed either right away when validation fails or in makeSigninCall's finally block. Every
 * failure type is folded into one of three messages and shown as an alert on the UI thread.
 */
package com.bravara.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.cysavio.meat.BBAnalytics;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.cysavio.toolkit.util.BasicUtil;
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

public class RegistrationExistingCardActivity extends BaseFragmentActivity {
	
	EditText cardNumberInput, regCodeInput;
	RadioButton haveCardInput, noCardInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fills the json field inherited from the base activity with the shared card-tab JSON
		// before the layout is inflated.
		json = CardTabJsonManager.getInstance().getJson();
		
		setContentView(R.layout.registration_existingcard);
		
		cardNumberInput = (EditText) findViewById(R.id.existing_card_number);
		regCodeInput = (EditText) findViewById(R.id.existing_card_regcode);
		haveCardInput = (RadioButton) findViewById(R.id.have_card);
		noCardInput = (RadioButton) findViewById(R.id.no_card);
		
		setActionBarTitle("REGISTRATION: STEP 1");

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
	 * Makes both inputs visible.
	 */
	public void haveCardClicked(View v) {
		cardNumberInput.setVisibility(View.VISIBLE);
		regCodeInput.setVisibility(View.VISIBLE);
	}
	
	public void continuePressed(View v) {
		final CardAccountManager card = CardAccountManager.getInstance();
		
		if (haveCardInput.isChecked()) {
			BBProgressDialogManager.getInstance().show(RegistrationExistingCardActivity.this);
			String givenCardNumber = cardNumberInput.getText().toString();
			String givenRegCode = regCodeInput.getText().toString();
			// Only the card number is required; an empty registration code is still stored and is
			// skipped later when the request is built.
			if (!BasicUtil.empty(givenCardNumber)) {
				card.cardNumber = givenCardNumber;
				card.regCode = givenRegCode;
				// Sign-in runs off the UI thread, and the progress dialog stays up until
				// makeSigninCall's finally block dismisses it.
				new Thread(new Runnable() {
	
					@Override
					public void run() {
						makeSigninCall();
					}
					
				}).start();
			}
			else {
				Toast.makeText(RegistrationExistingCardActivity.this, "A valid card number must be supplied!", Toast.LENGTH_LONG).show();
				BBProgressDialogManager.getInstance().dismiss();
			}
		}		
		else {
			// Blanks the stored card number so a number entered earlier does not carry into the
			// no-card path.
			card.cardNumber = "";
			Intent i = new Intent(this, RegistrationAccountActivity.class);
			startActivity(i);
		}
	}
	
	/**
	 * Builds guest credentials from the singleton, signs in, and starts account registration on
	 * success; otherwise records a log line and raw error text per exception type, then maps that
	 * text to a user message in finally.
	 */
	public void makeSigninCall() {
		boolean errs = false;
		String registerError = "";
		try {
			CardAccountManager card = CardAccountManager.getInstance();
			GuestAuthenticationFields guestInfo = new GuestAuthenticationFields();
			// the guest info fields contain card number and reg code (if supplied) at minimum
			guestInfo.setPrintedCardNumber(card.cardNumber);
			// The registration code is attached only when non-empty, so a card-number-only sign-in
			// is sent without one.
			if (!BasicUtil.empty(card.regCode))
				guestInfo.setRegistrationCode(card.regCode);
			// if we can't find anything matching the card number and reg code, the server will send back a no_matching_guests error
			
			PxApiManager.getInstance().resetApi();
			// The client is reset before each attempt; if signIn throws, the registration activity
			// below is never started.
			PxApiManager.getInstance().getApi().signIn(this, PxApiManager.getInstance().cardCode, guestInfo, false);
			
			// Reached only when signIn returned without throwing.
			Intent i = new Intent(this, RegistrationAccountActivity.class);
			startActivity(i);
		}
		catch (IOException e) {
			e.printStackTrace();
    		errs = true;
    		BBLog.e("Caught io exception: " + e.getMessage());
    		registerError = e.getMessage();
		}
		catch (PxException e) {
			e.printStackTrace();
    		errs = true;
    		BBLog.e("Caught px exception: " + e.getResponse());
    		registerError = e.getResponse();
		}
	    catch (PxInvalidTokenException e) {
    		errs = true;
    		BBLog.e("Caught invalid token exception: " + e.getMessage());
    		registerError = e.getMessage();
	    }
	    catch (PxInvalidInputsException e) {
    		errs = true;
    		BBLog.e("Caught invalid inputs exception: " + e.getErrorsByField());
    		registerError = "Invalid Inputs";
	    }
	    catch (PxInsufficientTokenScopeException e) {
    		errs = true;
    		BBLog.e("Caught invalid token scope exception: " + e.getResponse());
    		registerError = e.getResponse();
    		e.printStackTrace();
	    } 
	    catch (PxInsufficientAuthInfoException e) {
    		errs = true;
    		BBLog.e("Caught insufficient auth info exception: " + e.getAuthenticationMethods());
    		registerError = "Insufficient auth info";
    		e.printStackTrace();
	    }
		catch (Exception e) {
    		errs = true;
    		BBLog.e("Generic Exception caught while registering: " + e.getMessage());
    		e.printStackTrace();
    		registerError = e.getMessage();
		}
		finally {
			// Runs on success and failure alike, so the dialog from continuePressed never stays
			// open.
			BBProgressDialogManager.getInstance().dismiss();
			
			// Example: a PxInvalidInputsException leaves "Invalid Inputs", which is neither empty
			// nor contains no_matching_guests, so the third branch replaces it with the card
			// number and code, so the fixed texts set in the catches never reach the user as they
			// stand.
			if (errs) {
				if (BasicUtil.empty(registerError))
        			registerError = "Invalid card and registration code combination";
        		else if (registerError.contains("no_matching_guests")) {
        			registerError = "No accounts were found matching the card number:\n\n" + CardAccountManager.getInstance().cardNumber;
        		}
        		else {
        			registerError = "Invalid card and registration code combination:\n\n(card number) - " + CardAccountManager.getInstance().cardNumber;
        			
        			if (!BasicUtil.empty(CardAccountManager.getInstance().regCode))
        				registerError += "\n\n (registration code) - " + CardAccountManager.getInstance().regCode;
        		}
				
				// The anonymous Runnable can capture only a final local, and registerError is
				// reassigned above, so a final copy is taken.
				final String finalRegisterError = registerError;
				
				// now run the error on the ui thread
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AlertDialog.Builder errorBldr = new AlertDialog.Builder(RegistrationExistingCardActivity.this);
						errorBldr.setMessage("There was an error with your card number: \n\n" + finalRegisterError)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
						
						AlertDialog errorDialog = errorBldr.create();
						errorDialog.show();
					}
				});
			}
		}
	}
}

/*
 * Collects the second registration step: email, password with confirmation, and a month/day/year
 * birth date. The input is validated and copied into the CardAccountManager singleton before
 * RegistrationPersonalActivity opens. onCreate prefills the birth-date fields from that singleton
 * and, when a logged-in account is present, fills and locks the email and password fields.
 * formValidates serves both the continue button and onStop; the quietCheck flag lets onStop use it
 * only to decide on an incomplete-form analytics event. checkUserExistance tries a sign-in with
 * the stored credentials and routes to MyCardLoggedInActivity on success or
 * RegistrationPersonalActivity on any exception.
 */
package com.bravara.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.meat.BBAnalytics;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.cysavio.toolkit.util.BasicUtil;
import com.jalvivio.client.android.api.AccountInformation;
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
import java.util.Calendar;

// Registration pg 2
public class RegistrationAccountActivity extends BaseFragmentActivity {
	/**
	 * Input views bound in onCreate; formValidates and continuePressed read their text directly,
	 * so they must be set before either runs.
	 */
	EditText emailInput;
	EditText passwordInput;
	EditText passwordConfirmInput;
	EditText dobMMInput;
	EditText dobDDInput;
	EditText dobYYYYInput;
	/**
	 * When true, formValidates still sets field errors but shows no toast and no under-13 dialog;
	 * onStop sets it only around its own call.
	 */
	private boolean quietCheck;
		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// json is not declared here, so this assigns the field inherited from
		// BaseFragmentActivity.
		json = CardTabJsonManager.getInstance().getJson();

		setContentView(R.layout.registration_accountinfo);
		
		emailInput = (EditText)findViewById(R.id.register_email);
		passwordInput = (EditText)findViewById(R.id.register_password);
		passwordConfirmInput = (EditText)findViewById(R.id.register_password_confirm);
		dobMMInput = (EditText)findViewById(R.id.register_dob_mm);
		dobDDInput = (EditText)findViewById(R.id.register_dob_dd);
		dobYYYYInput = (EditText)findViewById(R.id.register_dob_yyyy);
		
		ActionBar ab = getSupportActionBar();
    	TextView abTitle = (TextView)ab.getCustomView().findViewById(R.id.bbmeat_abs_title_text);
    	abTitle.setText("REGISTER: STEP 2");
    	ab.show();

		
		// Birth-date parts saved by an earlier continuePressed are restored, so returning to this
		// step keeps them; empty values leave the fields blank.
		CardAccountManager card = CardAccountManager.getInstance();
		
		if ( !BasicUtil.empty(card.dobMM) ) {
			dobMMInput.setText(card.dobMM);
		}
		if ( !BasicUtil.empty(card.dobDD) ) {
			dobDDInput.setText(card.dobDD);
		}
		if ( !BasicUtil.empty(card.dobYYYY) ) {
			dobYYYYInput.setText(card.dobYYYY);
		}
		
		// prefill the email/password fields in case loggedInDaileyAccount is in cardAccountManager
        if ( CardAccountManager.getInstance().loggedInDaileyAccount != null ) {
        	String prefillEmail = CardAccountManager.getInstance().loggedInDaileyAccount.getEmail();
        	String prefillPassword = CardAccountManager.getInstance().loggedInDaileyAccount.getPassword();
        	
        	if ( ! BasicUtil.empty(prefillEmail ) ) {
        		emailInput.setText(prefillEmail);
        		emailInput.setEnabled(false);
            	emailInput.setFocusable(false);
            	emailInput.setClickable(false);
            	emailInput.setLongClickable(false);
        	}
        	
        	
        	if ( ! BasicUtil.empty(prefillPassword ) ) {
        		passwordInput.setText(prefillPassword);
        		passwordInput.setEnabled(false);
            	passwordInput.setFocusable(false);
            	passwordInput.setClickable(false);
            	passwordInput.setLongClickable(false);
            	
            	// The confirmation gets the same password so the match check in formValidates
            	// passes for a locked, prefilled password.
            	passwordConfirmInput.setText(prefillPassword);
            	passwordConfirmInput.setEnabled(false);
            	passwordConfirmInput.setFocusable(false);
            	passwordConfirmInput.setClickable(false);
            	passwordConfirmInput.setLongClickable(false);
        	}
        }
        
        BBAnalytics.getInstance(getApplication()).trackPageView();
        
	}
	
	public void onStart() {
		// register analytics
		BBAnalytics.getInstance(getApplication()).activityStart(this);
		super.onStart();
	}
	
	protected void onStop() {
		// report analytics
	    BBAnalytics.getInstance(this.getApplication()).activityStop(this);
	    // The event is sent only when the form is incomplete as the user leaves. formValidates
	    // also sets field errors; its toast and dialog are held back while stopping.
	    quietCheck = true;
	    // Validation here can leave red errors on the fields, but the flag suppresses the toast
	    // and the dialog that would finish the activity.
	    boolean complete = formValidates();
	    quietCheck = false;
	    if (! complete ) {
	    	BBAnalytics.getInstance(this.getApplication()).sendEvent("Action_RegisterDetailsNonComplete");
	    }
	    super.onStop();
	}
	
	
	public void continuePressed(View v) {
		// Validate form
        if (! formValidates() ) {
        	return;
        }
        
        
        // userName and email both take the email text, so checkUserExistance signs in with the
        // email as username.
        CardAccountManager card = CardAccountManager.getInstance();
        card.userName = emailInput.getText().toString();
        card.email = emailInput.getText().toString();
        card.password = passwordInput.getText().toString();
        card.dobMM = dobMMInput.getText().toString();
        card.dobDD = dobDDInput.getText().toString();
        card.dobYYYY = dobYYYYInput.getText().toString();
        
        // continue with registration
        BBProgressDialogManager.getInstance().show(this);
        Intent i = null;
        	i = new Intent(RegistrationAccountActivity.this, RegistrationPersonalActivity.class);
        	RegistrationAccountActivity.this.startActivity(i);
 
	}
	
	/**
	 * A successful signIn stores the returned AccountInformation and shows the "account already
	 * exists" dialog. Any exception is treated as no account and registration moves on.
	 */
	public void checkUserExistance() {
		boolean errs = false;
		try {
			CardAccountManager card = CardAccountManager.getInstance();

			GuestAuthenticationFields guestInfo;
			guestInfo = new GuestAuthenticationFields();
			guestInfo.setUsername(card.userName);
			guestInfo.setPassword(card.password);
			AccountInformation info = PxApiManager.getInstance()
					.getApi()
					.signIn(this,
							PxApiManager.getInstance().cardCode,
							guestInfo);

			// Saved on the singleton only after signIn returns without throwing.
			CardAccountManager.getInstance().pxAccountInformation = info;
			
			BBLog.d("ACCOUNT INFO: " + info + "  NAME: "
					+ info.getUsername());

		} catch (IOException cause) {
			cause.printStackTrace();
			// Every catch branch sets errs, and errs alone decides the route taken in the finally
			// block.
			errs = true;
			BBLog.d("Caught io exception: " + cause.getMessage());
			cause.getMessage();
		} catch (PxException cause) {
			cause.printStackTrace();
			errs = true;
			BBLog.d("Caught px exception: " + cause.getResponse());
			cause.getResponse();
		} catch (PxInvalidTokenException cause) {
			errs = true;
			BBLog.d("Caught invalid token exception: " + cause.getMessage());
			cause.getMessage();
		} catch (PxInvalidInputsException cause) {
			errs = true;
			BBLog.d("Caught invalid inputs exception: "
					+ cause.getErrorsByField());
		} catch (PxInsufficientTokenScopeException cause) {
			errs = true;
			BBLog.d("Caught invalid token scope exception: "
					+ cause.getResponse());
			cause.getResponse();
			cause.printStackTrace();
		} catch (PxInsufficientAuthInfoException cause) {
			errs = true;
			BBLog.d("Caught insufficient auth info exception: "
					+ cause.getAuthenticationMethods());
			cause.printStackTrace();
		} catch (Exception genericException) {
			errs = true;
			BBLog.d("Generic Exception caught while registering: "
					+ genericException.getMessage());
			genericException.printStackTrace();
			genericException.getMessage();
		} finally {
			
			// progress dialog ends
			this.runOnUiThread(new Runnable() {
				public void run() {
					BBProgressDialogManager.getInstance().dismiss();
				}
			});
			
			// if account is not found, continue registering
			if ( errs ) {
				// continue to page 3
				Intent personalIntent = new Intent(RegistrationAccountActivity.this, RegistrationPersonalActivity.class);
	        	// This startActivity runs on the calling thread, not inside the posted Runnable.
	        	RegistrationAccountActivity.this.startActivity(personalIntent);	
			} else {
				// show that there's already an account here...
				this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                    	AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationAccountActivity.this);
            			builder.setMessage("There was an error with your registration: \nAn account already exists with this information.")
            			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            			           public void onClick(DialogInterface dialog, int id) {
            			        	   dialog.dismiss();
            			        	   // apparently we have an account, so save the login and go to the card screen
					        		   CardAccountManager.saveLoginToPreferences(RegistrationAccountActivity.this);
					        		   Intent loggedInIntent = new Intent(RegistrationAccountActivity.this, MyCardLoggedInActivity.class);
					        		   RegistrationAccountActivity.this.startActivity(loggedInIntent);
            			           }
            			       });
            			// Create and show the AlertDialog
            			builder.create().show();
                    }
                });
				
			}
		}
	}
	
	/**
	 * Returns false on the first under-13 result without checking email or password. Otherwise,
	 * all checks run so each bad field gets its own error, and later setError calls replace
	 * earlier messages on the same field.
	 */
	public boolean formValidates() {
		boolean validates = true;
		
		String givenEmail = emailInput.getText().toString();
		String givenPassword = passwordInput.getText().toString();
		String givenPasswordConfirm = passwordConfirmInput.getText().toString();
		
		String givenDobMM = dobMMInput.getText().toString();
		String givenDobDD = dobDDInput.getText().toString();
		String givenDobYYYY = dobYYYYInput.getText().toString();
		
		// Both bounds are checked here.
		if ( BasicUtil.empty(givenDobMM) || (Integer.valueOf(givenDobMM) > 12) || (Integer.valueOf(givenDobMM) < 1) ) {
			dobMMInput.setError("Valid month must be entered");
			validates = false;
		}
		
		// Day is limited to 1–31 for every month, so 31 in a 30-day month still passes here.
		if ( BasicUtil.empty(givenDobDD) || (Integer.valueOf(givenDobDD) > 31) || (Integer.valueOf(givenDobDD) < 1) ) {
			dobDDInput.setError("Valid day must be entered");
			validates = false;
		}
		
		// The age test runs only when all three parts are present, and it still runs if the month
		// or day failed its range check above.
		if ( ! BasicUtil.empty(givenDobMM) && ! BasicUtil.empty(givenDobDD) && !BasicUtil.empty(givenDobYYYY) ) {
			long dateDiff = dayDiff(Integer.valueOf(givenDobYYYY), Integer.valueOf(givenDobMM), Integer.valueOf(givenDobDD));
			
			BBLog.d("BIRTH DATE DIFF: " + dateDiff);
			
			// birth date must be at least 13 years in the past
			Calendar cutoff = Calendar.getInstance();
			cutoff.add(Calendar.YEAR, -13);
			// Turns the date 13 years before today into a day offset: about -4748. A birth date
			// later than it has a larger (less negative) offset, so dateDiff > cutoffDiff means
			// under 13, while a birth date on the cutoff day gives equal values and passes.
			long cutoffDiff = dayDiff(cutoff.get(Calendar.YEAR), cutoff.get(Calendar.MONTH) + 1, cutoff.get(Calendar.DAY_OF_MONTH));
			if ( dateDiff > cutoffDiff ) {
				dobYYYYInput.setError("You must be 13 or older to register");
				if ( quietCheck ) {
					// In quiet mode the dialog is skipped, but the result is still false.
					return false;
				}
				
				// show that the age must be 13 or older!
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("We're sorry, the BravaRa loyalty program is only available to guests of age 13 years or older")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									// Pressing OK closes this registration step altogether.
									RegistrationAccountActivity.this.finish();
								}
								
				});
				
				builder.create().show();
				
				return false;
				
			}
			
		}
		
		String regexPattern = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$";
		if ( BasicUtil.empty(givenEmail) ) {
			emailInput.setError("Email address must not be empty");
			validates = false;
		}
		// Guarded by the emptiness check so an empty address shows only the "must not be empty"
		// message.
		if ( ! BasicUtil.empty(givenEmail) && ! givenEmail.matches(regexPattern) ) {
			emailInput.setError("Email address must be valid");
			validates = false;
		}
		
		if ( BasicUtil.empty(givenPassword) ) {
			passwordInput.setError("Password must not be empty");
			validates = false;
		} else if ( givenPassword.length() < 6 ) {
			passwordInput.setError("Password must be 6 or more characters");
			validates = false;
		}
		
		if ( BasicUtil.empty(givenPasswordConfirm) ) {
			passwordConfirmInput.setError("Password confirmation must not be empty");
			validates = false;
		} else if ( givenPasswordConfirm.length() < 6 ) {
			passwordConfirmInput.setError("Password must be 6 or more characters");
			validates = false;
		}
		
		// Runs after the length checks, so a short and different confirmation ends up showing
		// "Passwords must match".
		if ( !BasicUtil.empty(givenPassword) && !BasicUtil.empty(givenPasswordConfirm) && ! givenPassword.equals(givenPasswordConfirm) ) {
			passwordConfirmInput.setError("Passwords must match");
			validates = false;
		}
		
		if ( BasicUtil.empty(givenDobMM) ) {
			dobMMInput.setError("Date of birth month must not be empty");
			validates = false;
		}
		
		if ( BasicUtil.empty(givenDobDD) ) {
			dobDDInput.setError("Date of birth day must not be empty");
			validates = false;
		}
		
		if ( BasicUtil.empty(givenDobYYYY) ) {
			dobYYYYInput.setError("Date of birth year must not be empty");
			validates = false;
		}
		
		// Only the interactive path shows this toast; onStop's quiet call returns its result
		// silently.
		if ( ! validates && ! quietCheck ) {
			CharSequence text = "There were errors in the form.\nPress corresponding red indicator to see further details";
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,  0,  0);
			toast.show();
		}
		
		return validates;
	}
	
	// return the number of days diff between current date and the given year/month/day
	// return is negative for dates in the past and positive for dates in the future
	public long dayDiff(int year, int month, int day) {
		Calendar now = Calendar.getInstance();
		
		Calendar then = Calendar.getInstance();
		// Calendar months start at 0, hence month - 1. Hours, minutes and seconds stay at the
		// current time, so the difference is close to whole days.
		then.set(year, month - 1, day);
		
		long millisecondsNow = now.getTimeInMillis();
		long millisecondsThen = then.getTimeInMillis();
		
		long diff = millisecondsThen - millisecondsNow;
		
		long seconds = diff / 1000;
		long minutes = diff / (60 * 1000);
		long hours = diff / (60 * 60 * 1000);
		// Division truncates toward zero, so a gap a little under a whole day, such as one
		// shortened by a daylight-saving change, counts as one day fewer.
		long diffDays = diff / (24 * 60 * 60 * 1000);
		
		return diffDays;		
	}
}

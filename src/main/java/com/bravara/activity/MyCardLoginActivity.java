/*
 * Runs a login screen that signs the user in to the Jalvivio account API and, with the same
 * credentials, to the Dailey account service. A button tap starts a background thread for the
 * network calls, and every dialog, toast and navigation step is posted back with runOnUiThread.
 * The entered credentials and sign-in results are stored on the shared CardAccountManager
 * singleton, where later steps read them back. When Jalvivio rejects the login with a general
 * PxException, the flow falls back to Dailey alone and may send the user to re-verify through
 * RegistrationExistingCardActivity.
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
import com.bravara.model.DaileyAccount;
import com.bravara.model.DaileyAccountManager;
import com.bravara.model.PxApiManager;
import com.bravara.utils.CardTabJsonManager;

import java.io.IOException;

public class MyCardLoginActivity extends BaseFragmentActivity {
	/**
	 * Activity started after a successful login; subclasses may replace it, and a null value skips
	 * navigation while the screen still closes.
	 */
	protected Class mFollowUpActivityClass = MyCardLoggedInActivity.class;
	EditText emailInput;
	EditText passwordInput;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class json field is filled from the shared CardTabJsonManager instance before
		// the superclass setup runs.
		json = CardTabJsonManager.getInstance().getJson();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycard_login_activity);
		// layout object definitions
		emailInput = (EditText) findViewById(R.id.username);
		// Both fields are read later by formValidates and from the sign-in thread in
		// attemptSignIn.
		passwordInput = (EditText) findViewById(R.id.password);
		
		// set custom header
		ActionBar ab = getSupportActionBar();
		((TextView)ab.getCustomView().findViewById(R.id.bbmeat_abs_title_text)).setText("LOGIN");
		ab.show();		
		
		// ANALYTICS PV TAG
		BBAnalytics.getInstance(getApplication()).trackPageView();
	}
	
	/**
	 * Only starts the forgot-password screen; this login screen stays on the back stack.
	 */
	public void forgotPasswordClicked(View v) {
		Intent i = new Intent(this, MyCardForgotPasswordActivity.class);
		startActivity(i);
	}
	
	/**
	 * The sign-in calls block on network I/O, so they run on a new thread instead of the UI
	 * thread; attemptSignIn posts all UI work back itself.
	 */
	public void loginPressed(View v) {
		Thread loginThread = new Thread(new Runnable() {
			@Override
			public void run() {
				attemptSignIn();
			}
		});
		
		loginThread.start();
	}
	
	/**
	 * Checks every rule, not just the first one, so each failing field gets its own error marker,
	 * and one toast summarises the failures; returns true only if all checks pass.
	 */
	public boolean formValidates() {
		boolean validates = true;
		String givenEmail = emailInput.getText().toString();
		String givenPassword = passwordInput.getText().toString();
		String regexPattern = "^[a-zA-Z0-9._%-+]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$";
		
		if (BasicUtil.empty(givenEmail)) {
			emailInput.setError("Email address must not be empty");
			validates = false;
		}
		
		// Format is only checked on a non-empty value, so an empty email shows the empty-field
		// error and not both.
		if (!BasicUtil.empty(givenEmail)) {
			if (!givenEmail.matches(regexPattern)) {
				emailInput.setError("Email address must be valid");
				validates = false;
			}
		}
		
		if (BasicUtil.empty(givenPassword)) {
			passwordInput.setError("Password must not be empty");
			validates = false;
		}
		else {
			// Length counts chars, so "abcde" (5) fails and "abcdef" (6) passes.
			if (givenPassword.length() < 6) {
				passwordInput.setError("Password must be 6 or more characters");
				validates = false;
			}
			
		}
		if (!validates) {
			CharSequence text = "There were errors in the form.\nPress corresponding red indicator to see further details";
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
		}
		
		return validates;
	}
	
	/**
	 * Jalvivio decides success or failure; a Dailey sign-in with the same credentials is then
	 * tried as a side step. Errors are collected into errText and handled in finally, and so is
	 * the fallback to Dailey.
	 */
	public void attemptSignIn() {
    	// Stays empty on success, which is how finally tells a successful run from a caught error.
    	String errText = "";
		boolean authFailed = false;

    	try {
    		// show progress dialog
    		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BBProgressDialogManager.getInstance().show(MyCardLoginActivity.this);
				}
			});
    		
    		// authenticate with jalvivio
    		AccountInformation info;
        	GuestAuthenticationFields fields = new GuestAuthenticationFields();
    
        	// userName and email both take the email field's text; they are stored on the
        	// singleton because the Dailey sign-in, the preferences save and the fallback all read
        	// them from there.
        	CardAccountManager.getInstance().userName = emailInput.getText().toString();
			CardAccountManager.getInstance().email = emailInput.getText().toString();
			CardAccountManager.getInstance().password = passwordInput.getText().toString();
			
			fields.setUsername(CardAccountManager.getInstance().userName);
			fields.setPassword(CardAccountManager.getInstance().password);
			
			info = 
				PxApiManager.getInstance().getApi().signIn(
						this
						,PxApiManager.getInstance().cardCode
						,fields
				);
			
			// Kept on the singleton so screens opened after login can use the account data.
			CardAccountManager.getInstance().pxAccountInformation = info;

			/*
			 * now try to perform dailey sign in using the same credentials
			 */
			boolean daileySignedIn = DaileyAccountManager.getInstance().signIn(
					this, 
					CardAccountManager.getInstance().email,
					CardAccountManager.getInstance().password);
			BBLog.d("DAILEY SIGNED IN? " + daileySignedIn);
			
			// A failed Dailey sign-in does not fail the login. The Jalvivio result alone decides
			// success.
			if (daileySignedIn) {
				// Built from the entered credentials, not fetched from Dailey; the fallback path
				// in attemptDaileySignin fetches the user object.
				CardAccountManager.getInstance().loggedInDaileyAccount = new DaileyAccount(CardAccountManager.getInstance().email, CardAccountManager.getInstance().password);
				
				BBLog.d("DAILEY USER: " + CardAccountManager.getInstance().loggedInDaileyAccount);
			}
		
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	//display message
		
					CharSequence text = "Login successful!";
					Toast toast = Toast.makeText(MyCardLoginActivity.this, text, Toast.LENGTH_LONG);
					toast.show();

					// save to prefs
					CardAccountManager.saveLoginToPreferences(MyCardLoginActivity.this);

					// The progress dialog is dismissed only after the next activity is started,
					// and finish then removes the login screen from the back stack.
					if (mFollowUpActivityClass != null) {
				    	Intent intentMyCardDetail = new Intent(MyCardLoginActivity.this, mFollowUpActivityClass);
				    	startActivity(intentMyCardDetail);
					}
					
			    	BBProgressDialogManager.getInstance().dismiss();
			    	
			    	// set analytics events
			    	BBAnalytics.getInstance(getApplication()).sendEvent("Action_Login");
					
			    	MyCardLoginActivity.this.finish();
				}
			});
			
    	} catch (PxInvalidInputsException e) {
    		// Leaves authFailed false, so finally shows this message in an alert and does not fall
    		// back to Dailey.
    		BBLog.d("Invalid Inputs Exception caught while authenticating: " + e.getErrorsByField());
    		e.printStackTrace();
    		errText = "Invalid inputs provided, please check username and password.";
    	      	
    	} catch (PxException e) {
    		BBLog.d("Caught px exception: " + e.getResponse());
    		e.printStackTrace();
    		// Only this branch sets authFailed, and it is the only path that leads finally to the
    		// Dailey fallback.
    		errText = "Invalid username or password.";
    		authFailed = true;
    		
    	} catch (PxInsufficientAuthInfoException e) {
    		BBLog.d("Caught px insufficient auth exception: " + e.getAuthenticationMethods());
    		e.printStackTrace();
    		errText = "Username or password incorrect or empty.";
    		
    	} catch (PxInsufficientTokenScopeException e) {
    		BBLog.d("Caught invalid token exception: " + e.getResponse());
    		e.printStackTrace();
    		errText = "Unable to sign in at this time.  Please try again";
    		
    	} catch (PxInvalidTokenException e) {
    		BBLog.d("Caught invalid token exception: " + e.getMessage());
    		e.printStackTrace();
    		errText = "Unable to sign in at this time.  Please try again";
    		
    	} catch (IOException e) {
    		BBLog.d("Caught IO exception: " + e.getMessage());
    		e.printStackTrace();
    		errText = "Unable to sign in at this time.  Please try again";
    		
    	} catch (Exception e) {
    		BBLog.d("Generic Exception caught while authenticating: " + e.getMessage());
    		e.printStackTrace();
    		errText = "Unable to sign in at this time.  Please try again";

    	} finally {
			// Three outcomes: success leaves errText empty and authFailed false, so nothing runs
			// here; a non-Px-credential error shows an alert; authFailed hands over to
			// attemptDaileySignin, which dismisses the progress dialog itself.
			if ((!authFailed) && (!BasicUtil.empty(errText))) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				    	BBProgressDialogManager.getInstance().dismiss();
					}
				});
        		
	    		// Copied into a final local so the anonymous Runnable can capture it.
	    		final String errorMessage = errText;
	    		runOnUiThread(new Runnable() {
					@Override
					public void run() {
					    AlertDialog.Builder builder = new AlertDialog.Builder(MyCardLoginActivity.this);
					    builder.setMessage("An error occurred while logging in: " + errorMessage)
					            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int id) {
					                    // User clicked OK button
					                	dialog.dismiss();
					                }
					            });
					    // Create the AlertDialog
					    AlertDialog dialog = builder.create();
					    dialog.show();
					}
				});
			}
			else if (authFailed) {
				// it failed authentication with jalvivio, so try and authenticate with dailey api
				attemptDaileySignin(CardAccountManager.getInstance().email, CardAccountManager.getInstance().password);
			}
    	}
	}
	
	/**
	 * Runs on the calling thread and blocks on the Dailey sign-in call. If Dailey accepts
	 * credentials that Jalvivio rejected, the user is told to re-verify and OK opens
	 * RegistrationExistingCardActivity. Otherwise a generic invalid email or password alert is
	 * shown.
	 */
	public void attemptDaileySignin(String email, String password) {
		// Called from the sign-in thread through attemptSignIn's finally block, so this blocking
		// call stays off the UI thread.
		boolean daileySignedIn = DaileyAccountManager.getInstance().signIn(this, email, password);
		if (daileySignedIn) {
			// need to get the object with the signed in user
			DaileyAccount signedInUser = 
				DaileyAccountManager.getInstance().getUser(this, email, password);
			
			CardAccountManager.getInstance().loggedInDaileyAccount = signedInUser;
		}
		
		// Both runnables are posted to the UI thread in order, so the progress dialog is gone
		// before the alert appears.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	BBProgressDialogManager.getInstance().dismiss();
			}
		});
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(MyCardLoginActivity.this);
		    	// Captures the result computed on the background thread; true gives a two-button
		    	// re-verify prompt, false gives a single-button error.
		    	if (daileySignedIn) {
				    builder
				    	.setMessage("You must re-verify your account to enroll in the loyalty program.")
					    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                    // User clicked OK button
				                	Intent i = new Intent(MyCardLoginActivity.this, RegistrationExistingCardActivity.class);
				                	// The login screen is not finished here, so it stays behind
				                	// the registration screen.
				                	startActivity(i);
				                	dialog.dismiss();
				                }
				            })
			            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id) {
			                    // User clicked CANCEL button
			                	dialog.dismiss();
			                }
			            });
		    	}
		    	else {
		    		builder
		    			.setMessage("An error occurred while logging in: Invalid email or password.")
					    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                    // User clicked OK button
				                	dialog.dismiss();
				                }
				            });
		    	}
			    
			    // Create the AlertDialog
			    AlertDialog dialog = builder.create();
			    dialog.show();
			}
		});
	}

	/**
	 * Builds a DaileyAccount from fixed literal values instead of form input, asks
	 * DaileyAccountManager to create it on the calling thread, and logs only the boolean result.
	 */
	public void createDaileyAccount() {
		String email = "tester+test9003@mail.example";
		String password = "PASSWORD_PLACEHOLDER";
		String confirm = "PASSWORD_PLACEHOLDER";
		String firstName = "Tester9003";
		String lastName = "Sample9003";
	
		DaileyAccount acct = 
			new DaileyAccount(
					email,
					password,
					confirm,
					firstName, 
					lastName
			);
		
		// Returns whether creation succeeded; the result is logged but not shown to the user.
		boolean acctCreated = 
			DaileyAccountManager.getInstance().createAccount(this, acct);
		
		BBLog.d("CREATED DAILEY ACCOUNT? " + acctCreated);
	}
}

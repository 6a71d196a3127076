/*
 * Runs a card account screen that shows a stored-value balance, an ounces-remaining count and a
 * card image colored by tier, and offers reload, auto reload, saved card, history and sign-out
 * actions. Account state lives in the shared CardAccountManager singleton. onResume either draws
 * the cached account information or, when a saved user name exists, fetches it on a worker thread.
 * Every network call goes through PxApiManager's API off the UI thread and posts its view changes
 * and progress-dialog show or dismiss back with runOnUiThread. A failed or empty fetch falls back
 * to signing in again with the stored user name and password. Each successful fetch also starts
 * lookups for auto reload enrollment and the saved card, which fill the flags the manage menu
 * reads.
 */
package com.bravara.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.meat.BBAnalytics;
import com.cysavio.meat.fragments.AppExitDialogFragment;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.cysavio.toolkit.util.BasicUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.SavedCreditCard;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.database.PxDatabase;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.bravara.model.DaileyAccount;
import com.bravara.model.DaileyAccountManager;
import com.bravara.model.PxApiManager;
import com.bravara.utils.CardTabJsonManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Extends BaseFragmentActivity, from which it takes the json field, setCurrentTab and
 * MY_CARD_TAB_NUMBER used below.
 */
public class MyCardLoggedInActivity extends BaseFragmentActivity {

	/**
	 * These views are bound in onCreate and read from worker-thread callbacks only through
	 * runOnUiThread; the last four are switched between logged-in and logged-out visibility by
	 * onResume and the fetch methods.
	 */
	TextView mFlavorQuestPointCount;
	TextView cardBalanceText;
	TextView cardOuncesText;
	TextView lastUpdatedText;
	ImageButton cardButton; 
	ImageButton manageButton;
	ImageButton registerNowButton;
	ImageButton reloadButton;
	RelativeLayout countContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The tab JSON is taken from the shared CardTabJsonManager before the layout and
		// superclass setup run.
		json = CardTabJsonManager.getInstance().getJson();   

		setContentView(R.layout.mycard_loggedin_activity);

		super.onCreate(savedInstanceState);

		mFlavorQuestPointCount = (TextView) findViewById(R.id.fq_point_count);
		cardBalanceText = (TextView) findViewById(R.id.card_balance);
		cardOuncesText = (TextView) findViewById(R.id.card_ounces);
		lastUpdatedText = (TextView) findViewById(R.id.card_last_updated);
		cardButton = (ImageButton) findViewById(R.id.mycard_image);
		registerNowButton = (ImageButton) findViewById(R.id.register_now_button);
		reloadButton = (ImageButton) findViewById(R.id.reload_button);
		manageButton = (ImageButton) findViewById(R.id.manage_button);
		countContainer = (RelativeLayout) findViewById(R.id.ounce_count_container);

		ActionBar actionBar = getSupportActionBar();
		// The action bar's custom view hides its title image and shows a fixed text title instead.
		actionBar.getCustomView().findViewById(R.id.bbmeat_abs_title_image).setVisibility(View.GONE);
		((TextView)actionBar.getCustomView().findViewById(R.id.bbmeat_abs_title_text)).setText("MY CARD");

		BBAnalytics.getInstance(getApplication()).trackPageView();
		BBAnalytics.getInstance(getApplication()).sendEvent("Views_MyCardScreen");

		actionBar.show();

		// onCreate already runs on the UI thread, so Activity.runOnUiThread runs this block at
		// once rather than queueing it.
		this.runOnUiThread(new Runnable(){
			public void run(){
				Calendar c = Calendar.getInstance(); 
				// Calendar.HOUR is 0 to 11, so 0 is shown as 12. For example 00:05 gives "12:05
				// AM" and 13:07 gives "1:07 PM", since %02d pads the minute 7 to "07".
				int hour = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
				int minute = c.get(Calendar.MINUTE);
				int amPmValue = c.get(Calendar.AM_PM);
				String amPm = "AM";
				if(amPmValue == Calendar.PM){
					amPm = "PM";
				}
				lastUpdatedText.setText("AS OF TODAY\nAT " + hour + ":" + String.format("%02d", minute) + " " + amPm);
				// The same timestamp text is also kept in CardAccountManager so other code can
				// read it.
				CardAccountManager.getInstance().lastUpdatedTime = "AS OF TODAY\nAT " + hour + ":" + String.format("%02d", minute) + " " + amPm;
			}
		});

		setCurrentTab(MY_CARD_TAB_NUMBER);

	}

	@Override
	public void onStart() {
		// Analytics start and stop are paired with the activity lifecycle, before the superclass
		// handlers run.
		BBAnalytics.getInstance(getApplication()).activityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		BBAnalytics.getInstance(getApplication()).activityStop(this);
		super.onStop();
	}

	@Override
	public void onResume(){

		// The extras are read here but checked only after the login branch below, so a forced
		// refresh applies in both the cached and the uncached case.
		Bundle extras = this.getIntent().getExtras();
		// Cached account information means the user is signed in. The screen is drawn from the
		// cache without a network call, and the logged-in controls are shown.
		if(CardAccountManager.getInstance().pxAccountInformation != null){
			this.runOnUiThread(new Runnable(){
				public void run(){
					updatePointsRemaining();
				}
			}); 
			countContainer.setVisibility(View.VISIBLE);
			registerNowButton.setVisibility(View.GONE);
			reloadButton.setVisibility(View.VISIBLE);
			manageButton.setVisibility(View.VISIBLE);
		} else {
			// With no cached account, the saved login is loaded from preferences. If a user name
			// is present, the account is fetched on a worker thread because the API call does
			// network I/O. The logged-out controls set below stay until that fetch succeeds and
			// swaps them.
			CardAccountManager.loadLoginFromPreferences(this);
			if(!BasicUtil.empty(CardAccountManager.getInstance().userName)){
				Thread thread = new Thread(new Runnable(){
					public void run(){
						updateAccountInformation();
					}
				});
				thread.start();
			}


			countContainer.setVisibility(View.GONE);
			registerNowButton.setVisibility(View.VISIBLE);
			reloadButton.setVisibility(View.INVISIBLE);
			manageButton.setVisibility(View.INVISIBLE);
			cardButton.setBackgroundResource(R.drawable.mycard_green);

			//check for dailey login
			DaileyAccountManager.getInstance();
			// A saved Dailey login is signed in separately on its own thread. The account is
			// stored on CardAccountManager only if signIn returns true, and the result is logged
			// either way.
			final DaileyAccount daileyAcct = DaileyAccountManager.loadLoginFromPreferences(this);
			if(daileyAcct != null){
				Thread thread = new Thread(new Runnable(){
					public void run(){
						boolean daileyLoggedIn = DaileyAccountManager.getInstance().signIn(MyCardLoggedInActivity.this, daileyAcct);
						if(daileyLoggedIn){
							CardAccountManager.getInstance().loggedInDaileyAccount = daileyAcct;
							BBLog.d("DAILEY USER: " + daileyAcct);
						}
						BBLog.d("DAILEY LOGGED IN: " + daileyLoggedIn);
					}
				});
				thread.start();
			}
		}
		// A force_refresh extra set to true starts a fetch. This fetch runs in addition to any
		// fetch started above.
		if((extras != null) && extras.getBoolean("force_refresh")){
			Thread thread = new Thread(new Runnable(){
				public void run(){
					updateAccountInformation();
				}
			});
			thread.start();
		}

		super.onResume();
	}

	/**
	 * Refresh does nothing unless an account is already loaded.
	 */
	public void refreshPressed(View v){
		if(CardAccountManager.getInstance().pxAccountInformation != null){
			Thread thread = new Thread(new Runnable(){
				public void run(){
					updateAccountInformation();
				}
			});
			thread.start();
		}
	}

	public void managePressed(View v){
		/*
		 *options title edit auto reload history sign out 
		 */

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// without a saved card the edit option is dropped and the rest move up by one
		int shift = CardAccountManager.getInstance().pxSavedCreditCard != null ? 0 : 1;

		// Without a saved card manageIndex is -1, which no clicked position can equal, so the
		// delete branch cannot be chosen.
		final int manageIndex = 0 - shift;
		final int autoReloadIndex = 1 - shift;
		final int historyIndex = 2 - shift;
		final int signOutIndex = 3 - shift;

		// When shift is 1 the array has three slots. options[0] first receives the edit text and
		// is then overwritten by the auto reload text, because autoReloadIndex is also 0.
		String[] options = new String[4-shift];
		options[0] = getString(R.string.manage_edit_card);
		options[historyIndex] = getString(R.string.manage_view_history);
		options[signOutIndex] = getString(R.string.manage_sign_out);
		// The label depends on isAutoRechargeEnrolled as last stored by getRechargeStatus or
		// disableRecharge, so the menu shows whatever state was known when it opened.
		if(!CardAccountManager.getInstance().isAutoRechargeEnrolled){
			options[autoReloadIndex] = getString(R.string.manage_autoreload_enable);
		} else {
			options[autoReloadIndex] = getString(R.string.manage_autoreload_disable);
		}

		builder.setItems(options, new DialogInterface.OnClickListener() {



			@Override
			public void onClick(DialogInterface dialog, int which) {



				// which is the position tapped in the options array. It is matched against the
				// shifted indexes, so the same position can mean different actions depending on
				// whether a card is saved.
				if(which == manageIndex){
					deleteSavedCardPressed();

					EasyTracker.getInstance().setContext(MyCardLoggedInActivity.this);
					EasyTracker.getTracker().sendEvent("My Card", "Delete Saved Card", "Delete Menu Item", null);
				} else if (which == autoReloadIndex){
					if(CardAccountManager.getInstance().isAutoRechargeEnrolled){
						disableAutoReload();

						EasyTracker.getInstance().setContext(MyCardLoggedInActivity.this);
						EasyTracker.getTracker().sendEvent("My Card", "Disable Autoreload", "Disable Autoreload Menu Item", null);
					} else {

						EasyTracker.getInstance().setContext(MyCardLoggedInActivity.this);
						EasyTracker.getTracker().sendEvent("My Card", "Enable Autoreload", "Enable Autoreload Menu Item", null);

						// Enabling auto reload opens the reload screen with auto_reloading set to
						// true. reloadPressed opens the same screen without that extra.
						Intent i = new Intent(MyCardLoggedInActivity.this, MyCardReloadActivity.class);
						i.putExtra("auto_reloading", true);
						startActivity(i);
					}
				} else if (which == historyIndex){

					EasyTracker.getInstance().setContext(MyCardLoggedInActivity.this);
					EasyTracker.getTracker().sendEvent("My Card", "View Recharge History", "View History Menu Item", null);

					Intent i = new Intent(MyCardLoggedInActivity.this, MyCardRechargeHistoryActivity.class);
					startActivity(i);
				} else if (which == signOutIndex){

					EasyTracker.getInstance().setContext(MyCardLoggedInActivity.this);
					EasyTracker.getTracker().sendEvent("My Card", "Sign Out", "Sign Out Menu Item", null);

					signOutPressed();
				}
			}
		});

		// Create the AlertDialog
		Dialog optionsDialog = builder.create();
		// Touching outside the menu closes it without calling the click listener.
		optionsDialog.setCanceledOnTouchOutside(true);

		optionsDialog.show();
	}

	public void reloadPressed(View v){
		BBAnalytics.getInstance(getApplication()).sendEvent("Views_MyCardSubscreen");
		Intent i = new Intent(this, MyCardReloadActivity.class);
		startActivity(i);
	}

	public void registerNowPressed(View v){
		Intent i = new Intent(this, RegistrationExistingCardActivity.class);
		startActivity(i);
	}

	/**
	 * Signed-in users flip to the card back; anyone else is sent to the login screen.
	 * viewRewardsPressed uses the same gate.
	 */
	public void cardPressed(View v){
		if(CardAccountManager.getInstance().pxAccountInformation != null){
			BBAnalytics.getInstance(getApplication()).sendEvent("Action_FlipBarCode");
			Intent i = new Intent(this, MyCardBackActivity.class);
			startActivity(i);
		} else {
			Intent i = new Intent(this, MyCardLoginActivity.class);
			startActivity(i);
		}
	}

	public void viewRewardsPressed(View v){
		if(CardAccountManager.getInstance().pxAccountInformation != null){
			Intent i = new Intent(this, MyCardRewardLandingActivity.class);
			startActivity(i);
		} else {
			Intent i = new Intent(this, MyCardLoginActivity.class);
			startActivity(i);
		}
	}

	public void viewPassportPressed(View v){
		Intent i = new Intent(this, FlavorQuestStampsActivity.class);
		// setCurrentTab receives 0 before the launch. Passing no_anim for both enter and exit in
		// overridePendingTransition suppresses the transition.
		setCurrentTab(0);
		startActivity(i);
		overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
	}

	public void createAccountPressed(View v){
		Intent i = new Intent(this, RegistrationExistingCardActivity.class);
		startActivity(i);
	}

	/**
	 * Callers invoke this through runOnUiThread, so the nested runOnUiThread blocks inside run
	 * immediately. The method reads only the cached account information and makes no network call.
	 */
	public void updatePointsRemaining(){

		// 60 is the starting ounce total used when no tier code is present or no account is
		// loaded.
		double tierRemainingStart = 60;

		mFlavorQuestPointCount.setText(FlavorQuestBaseActivity.pointCount()+"");

		if(CardAccountManager.getInstance().pxAccountInformation != null){

            try {

                com.jalvivio.client.android.api.Balance stored = CardAccountManager.getInstance().pxAccountInformation.getStoredValueBalance();
                CardAccountManager.getInstance().pxAccountInformation.getChargeBalance();

                // The stored balance is shown with two decimals, for example 12.5 becomes
                // "$12.50".
                if(stored != null){
                    cardBalanceText.setText("$" + String.format("%.2f", stored.getBalance().doubleValue()));
                }

                Integer tierCode = CardAccountManager.getInstance().pxAccountInformation.getTierCode();
                CardAccountManager.getInstance().pxAccountInformation.getTierLabel();

                // Tier codes below 2 use the green card with a start of 60. Code 2 and codes above
                // 2 use the raspberry and platinum images, both with a start of 36.
                if(tierCode != null){

                    if(tierCode < 2){//green
                        tierRemainingStart = 60;
                        this.runOnUiThread(new Runnable(){
                            public void run(){
                                cardButton.setBackgroundResource(R.drawable.mycard_green);
                            }
                        });
                    } else if(tierCode == 2){// raspberry
                        tierRemainingStart = 36;
                        this.runOnUiThread(new Runnable(){
                            public void run(){
                                cardButton.setBackgroundResource(R.drawable.mycard_raspberry);
                            }
                        });
                    } else if (tierCode > 2){// platinum
                        tierRemainingStart = 36;
                        this.runOnUiThread(new Runnable(){
                            public void run(){
                                cardButton.setBackgroundResource(R.drawable.mycard_platinum);
                            }
                        });
                    }
                }


                // Only the point balance with wallet code 6 sets the ounce count. A null wallet
                // code fails on unboxing, and the catch below logs it and ends the loop.
                for(Balance b : CardAccountManager.getInstance().pxAccountInformation.getPointBalances()){
                    Integer walletCode = b.getWalletCode();
                    b.getName();
                    BigDecimal balance = b.getBalance();

                    if(walletCode == 6){
                        // The value is rounded up. For example, tier code 1 with a balance of 45.5
                        // gives ceil(60 - 45.5) = 15, and tier code 2 with 36 gives 0. It is
                        // stored on CardAccountManager and shown as text.
                        CardAccountManager.getInstance().ouncesRemaining = (int) Math.ceil(tierRemainingStart - balance.doubleValue());
                        final String adjustedOuncesRemaining = CardAccountManager.getInstance().ouncesRemaining + "";

                        this.runOnUiThread(new Runnable(){
                            public void run(){

                                Calendar c = Calendar.getInstance();
                                int hour = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
                                int minute = c.get(Calendar.MINUTE);
                                int amPmValue = c.get(Calendar.AM_PM);
                                String amPm = "AM";
                                if(amPmValue == Calendar.PM){
                                    amPm = "PM";
                                }
                                lastUpdatedText.setText("AS OF TODAY\nAT " + hour + ":" + String.format("%02d", minute) + " " + amPm);
                                cardOuncesText.setText(adjustedOuncesRemaining);

                            }
                        });
                    }
                }
            } catch (Exception e){
                BBLog.e("Exception caught while getting balances: " + e);
                e.printStackTrace();
            }
		} else {
			// The logged-out placeholders match the default 60-ounce start and a zero balance.
			cardOuncesText.setText("60");
			cardBalanceText.setText("$0.00");
		}
	}

	/**
	 * This method blocks on network I/O. In this class it is only called from newly started
	 * threads, and it touches views only through runOnUiThread.
	 */
	public void updateAccountInformation(){

		boolean err = false;

		try{
			runOnUiThread(new Runnable(){
				public void run(){
					BBProgressDialogManager.getInstance();
					BBProgressDialogManager.show(MyCardLoggedInActivity.this);
				}
			});


			// A null result is treated like an expired session and handled by signing in again,
			// rather than as an error.
			com.jalvivio.client.android.api.AccountInformation info = PxApiManager.getInstance().getApi().getAccountInformation(this);

			if(info == null){
				refreshTokenAndUpdateAccountInformation();
			} else {
				// On success the account and the current time in milliseconds become the cached
				// session, and the auth time is persisted to preferences.
				CardAccountManager.getInstance().pxAccountInformation = info;
				CardAccountManager.getInstance().lastAuth = System.currentTimeMillis();
				CardAccountManager.saveLastAuthToPreferences(this);

				this.runOnUiThread(new Runnable(){
					public void run(){
						updatePointsRemaining();
						countContainer.setVisibility(View.VISIBLE);
						registerNowButton.setVisibility(View.GONE);
						reloadButton.setVisibility(View.VISIBLE);
						manageButton.setVisibility(View.VISIBLE);
						BBProgressDialogManager.getInstance();
						BBProgressDialogManager.dismiss();
					}
				});

				// Both follow-up lookups start their own threads, so this method returns before
				// the enrollment flag and saved card are known.
				checkAutoReloadStatus();
				checkSavedCard();
			}




		} catch (PxException e) {
			err = true;
			BBLog.e("Caught px exception: " + e.getResponse());
			e.printStackTrace();
		}  catch (PxInvalidTokenException ite) {
			err = true;
			BBLog.e("Caught invalid token exception: " + ite.getMessage());
			ite.printStackTrace();
		} catch (IOException ioe) {
			err = true;
			BBLog.e("Caught IO exception: " + ioe.getMessage());
			ioe.printStackTrace();
		} catch (Exception e) {
			err = true;
			BBLog.e("Generic Exception caught while logging in: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// The dialog is dismissed on every path, including after
			// refreshTokenAndUpdateAccountInformation has already dismissed its own.
			this.runOnUiThread(new Runnable(){
				public void run(){
					BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
				}
			});

			// Any caught exception triggers one re-sign-in with the stored credentials, run on
			// this same worker thread after the finally's dismiss is posted.
			if(err){
				refreshTokenAndUpdateAccountInformation();
			}
		}
	}

	/**
	 * Signs in with the stored user name and password against PxApiManager's cardCode. It then
	 * does the same caching, persisting, UI swap and follow-up lookups as a successful account
	 * fetch. Every failure is only logged; there is no further retry and no message to the user.
	 */
	public void refreshTokenAndUpdateAccountInformation(){
		try{
			runOnUiThread(new Runnable(){
				public void run(){
					BBProgressDialogManager.getInstance();
					BBProgressDialogManager.show(MyCardLoggedInActivity.this);
				}
			});

			GuestAuthenticationFields fields = new GuestAuthenticationFields();
			fields.setUsername(CardAccountManager.getInstance().userName);
			fields.setPassword(CardAccountManager.getInstance().password);

			com.jalvivio.client.android.api.AccountInformation info = 
					PxApiManager.getInstance().getApi().signIn(
							this,
							PxApiManager.getInstance().cardCode,
							fields);

			// The sign-in result is cached and the auth time saved without a null check on info.
			CardAccountManager.getInstance().pxAccountInformation = info;
			CardAccountManager.getInstance().lastAuth = System.currentTimeMillis();
			CardAccountManager.saveLastAuthToPreferences(this);

			this.runOnUiThread(new Runnable(){
				public void run(){
					updatePointsRemaining();
					countContainer.setVisibility(View.VISIBLE);
					registerNowButton.setVisibility(View.GONE);
					reloadButton.setVisibility(View.VISIBLE);
					manageButton.setVisibility(View.VISIBLE);
					BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
				}
			});

			checkAutoReloadStatus();
			checkSavedCard();
		} catch (PxInvalidInputsException e) {
			BBLog.e("Invalid Inputs Exception caught while registering: " + e.getErrorsByField());
			e.printStackTrace();
		} catch (PxException e) {
			BBLog.e("Caught px exception: " + e.getResponse());
			e.printStackTrace();
		} catch (PxInsufficientAuthInfoException iauthe) {
			BBLog.e("Caught px exception: " + iauthe.getAuthenticationMethods());
			iauthe.printStackTrace();
		} catch (PxInsufficientTokenScopeException itse) {
			BBLog.e("Caught invalid token exception: " + itse.getResponse());
			itse.printStackTrace();
		}  catch (PxInvalidTokenException ite) {
			BBLog.e("Caught invalid token exception: " + ite.getMessage());
			ite.printStackTrace();
		} catch (IOException ioe) {
			BBLog.e("Caught IO exception: " + ioe.getMessage());
			ioe.printStackTrace();
		} catch (Exception e) {
			BBLog.e("Generic Exception caught while registering: " + e.getMessage());
			e.printStackTrace();
		} finally {
			this.runOnUiThread(new Runnable(){
				public void run(){
					BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
				}
			});
		}
	}

	/**
	 * Runs the enrollment lookup on a new thread. The result arrives later through the shared
	 * flag, and nothing on screen is updated when it does.
	 */
	public void checkAutoReloadStatus(){
		Thread thread = new Thread(new Runnable(){
			public void run(){
				getRechargeStatus();
			}
		});
		thread.start();
	}

	public void getRechargeStatus(){
		try{
			// The API's Boolean result becomes the enrollment flag that managePressed and
			// deleteSavedCardPressed read. On any exception the previous flag value stays.
			Boolean isEnrolled = PxApiManager.getInstance().getApi().isAutoRechargeEnrolled(this);

			CardAccountManager.getInstance().isAutoRechargeEnrolled = isEnrolled;
		} catch (PxException e) {
			BBLog.e("Caught px exception: " + e.getResponse());
			e.printStackTrace();
		} catch (PxInvalidTokenException ite) {
			BBLog.e("Caught invalid token exception: " + ite.getMessage());
			ite.printStackTrace();
		} catch (IOException ioe) {
			BBLog.e("Caught IO exception: " + ioe.getMessage());
			ioe.printStackTrace();
		} catch (Exception e) {
			BBLog.e("Generic Exception caught while logging in: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void disableAutoReload(){
		Thread thread = new Thread(new Runnable(){
			public void run(){
				disableRecharge();
			}
		});
		thread.start();
	}

	/**
	 * Runs on a worker thread from disableAutoReload. The flag is cleared only after the API call
	 * returns without throwing, and each outcome ends in exactly one dialog, for success or for
	 * error.
	 */
	public void disableRecharge(){
		boolean err = false;
		String errText = "";
		try{
			PxApiManager.getInstance().getApi().autoRechargeDisable(this, false);
			CardAccountManager.getInstance().isAutoRechargeEnrolled = false;
			this.runOnUiThread(new Runnable(){
				public void run(){
					AlertDialog.Builder builder = new AlertDialog.Builder(MyCardLoggedInActivity.this);
					builder.setMessage("Auto Reload has been successfully disabled.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.create().show();

				}
			});
		} catch (PxException e) {
			err = true;
			// Only a PxException contributes its message to the error text. The other exception
			// types leave errText empty and get the generic text.
			errText = e.getMessage();
			BBLog.e("Caught px exception: " + e.getResponse());
			e.printStackTrace();
		} catch (PxInvalidTokenException ite) {
			err = true;
			BBLog.e("Caught invalid token exception: " + ite.getMessage());
			ite.printStackTrace();
		} catch (IOException ioe) {
			err = true;
			BBLog.e("Caught IO exception: " + ioe.getMessage());
			ioe.printStackTrace();
		} catch (Exception e) {
			err = true;
			BBLog.e("Generic Exception caught while logging in: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if(err){
				// For example, an empty errText shows "An error occurred while disabling auto
				// reload.", and a message "Declined" is appended after a colon and a blank line.
				if(BasicUtil.empty(errText)){
					errText = "An error occurred while disabling auto reload.";
				} else {
					errText = "An error occurred while disabling auto reload: \n\n" + errText;
				}
				final String errDisplay = errText;
				this.runOnUiThread(new Runnable(){
					public void run(){
						AlertDialog.Builder builder = new AlertDialog.Builder(MyCardLoggedInActivity.this);
						builder.setMessage(errDisplay)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						builder.create().show();

					}
				});
			}
		}
	}

	public void checkSavedCard(){
		Thread thread = new Thread(new Runnable(){
			public void run(){
				getSavedCard();
			}
		});
		thread.start();
	}

	/**
	 * Stores whatever the API returns, including null, as the saved card. A null card shortens the
	 * manage menu by one item. On an exception the previous card is kept.
	 */
	public void getSavedCard(){
		try{
			com.jalvivio.client.android.api.SavedCreditCard savedCard = PxApiManager.getInstance().getApi().getSavedCard(this);

			CardAccountManager.getInstance().pxSavedCreditCard = savedCard;
		} catch (PxException e) {
			BBLog.e("Caught px exception: " + e.getResponse());
			e.printStackTrace();
		} catch (PxInvalidTokenException ite) {
			BBLog.e("Caught invalid token exception: " + ite.getMessage());
			ite.printStackTrace();
		} catch (IOException ioe) {
			BBLog.e("Caught IO exception: " + ioe.getMessage());
			ioe.printStackTrace();
		} catch (Exception e) {
			BBLog.e("Generic Exception caught while logging in: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void deleteSavedCardPressed(){
		// Deletion is refused while auto reload is enrolled, and the user is told to disable it
		// first. Otherwise a Yes/No confirmation starts deleteSavedCard.
		if(CardAccountManager.getInstance().isAutoRechargeEnrolled){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Your card is currently being used for auto reload.  Please disable auto reload before deleting your card.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to delete your saved card?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteSavedCard();
					dialog.dismiss();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	public void deleteSavedCard(){
		Thread thread = new Thread(new Runnable(){
			public void run(){
				deleteCreditCard();
			}
		});
		thread.start();
	}

	/**
	 * Runs on a worker thread. The deleted flag becomes true only after both the API call and
	 * clearing the local payment method succeed, so any exception leads to the error dialog in the
	 * finally block.
	 */
	public void deleteCreditCard(){
		boolean deleted = false;
		try{
			this.runOnUiThread(new Runnable(){
				public void run(){
					BBProgressDialogManager.getInstance();
					BBProgressDialogManager.show(MyCardLoggedInActivity.this);
				}
			});

			String lastFour = "";
			String savedCardCode = "";
			// With no saved card on record, empty strings are sent as the last four digits and the
			// card code.
			if(CardAccountManager.getInstance().pxSavedCreditCard != null){
				lastFour = CardAccountManager.getInstance().pxSavedCreditCard.getLastFour();
				savedCardCode = CardAccountManager.getInstance().pxSavedCreditCard.getSavedCardCode();
			}
			PxApiManager.getInstance().getApi().deleteSavedCard(this, lastFour, savedCardCode);

			CardAccountManager.getInstance().clearPaymentMethod();
			deleted = true;

			this.runOnUiThread(new Runnable(){
				public void run(){
					BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
				}
			});
		} catch (PxException e) {
			BBLog.e("Caught px exception: " + e.getResponse());
			e.printStackTrace();
		} catch (PxInvalidTokenException ite) {
			BBLog.e("Caught invalid token exception: " + ite.getMessage());
			ite.printStackTrace();
		} catch (IOException ioe) {
			BBLog.e("Caught IO exception: " + ioe.getMessage());
			ioe.printStackTrace();
		} catch (Exception e) {
			BBLog.e("Generic Exception caught while logging in: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// The progress dialog is dismissed here on every path, which is a second dismiss after
			// a successful delete.
			this.runOnUiThread(new Runnable(){
				public void run(){
					BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
				}
			});
			if(!deleted){
				this.runOnUiThread(new Runnable(){
					public void run(){
						AlertDialog.Builder builder = new AlertDialog.Builder(MyCardLoggedInActivity.this);
						builder.setMessage("An error occurred while deleting your saved card.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				});
			}
		}
	}

	public void signOutPressed(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to sign out of your account?")
		.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				CardAccountManager.getInstance();
				// Sign-out clears the saved login from preferences, resets the account manager and
				// nulls the cached account. It then drops the stored default identity from
				// PxDatabase and deletes the API token. Because of these steps, a later onResume
				// shows the logged-out state.
				CardAccountManager.deleteLoginFromPreferences(MyCardLoggedInActivity.this);
				CardAccountManager.getInstance().newInstance();
				CardAccountManager.getInstance().pxAccountInformation = null;

				PxDatabase pxdb = new PxDatabase(MyCardLoggedInActivity.this);
				pxdb.dropDefaultIdentity();

				PxApiManager.getInstance().getApi().deleteToken();

				Intent i = new Intent(MyCardLoggedInActivity.this, MyCardHomeActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above MyCardHomeActivity if one
				// is already in the task.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

			}
		})
		.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		// Create the AlertDialog
		Dialog logoutDialog = builder.create();
		logoutDialog.show();
	}


	/**
	 * The superclass is never called, so Back never leaves this screen directly. When
	 * CardAccountManager holds a non-empty email it shows the app exit dialog; otherwise the press
	 * is ignored.
	 */
	@Override
    public void onBackPressed() {
        if (!BasicUtil.empty(CardAccountManager.getInstance().email)) {
            AppExitDialogFragment appExitDialogFragment = new AppExitDialogFragment();
            appExitDialogFragment.show(getSupportFragmentManager(), "appExitDialog");
        }
    }
}

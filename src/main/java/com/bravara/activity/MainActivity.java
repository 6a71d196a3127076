/*
 * MainActivity is the framework's page host: it parses server JSON responses, routes custom
 * actions by page type and builds widget views through a chain of fallback builders. A bottom tab
 * bar is built from the menu JSON, and the highlighted tab is tracked by child index. Photo
 * sharing works as a chain. A pairing submit or the share dialog fills mBos, mFile and mUri, and
 * executeShares then works through the static share flags in a fixed order. Each finished share
 * clears its flag and calls executeShares again, and once no flags remain the pending form is
 * submitted. Location lookups send a reverse-geocode request, and its response is turned into a
 * zip-code search.
 */
package com.bravara.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.meat.ActionMethodTypes;
import com.cysavio.meat.BBAnalytics;
import com.cysavio.meat.BaseMeatActivity;
import com.cysavio.meat.BaseWidgetType;
import com.cysavio.meat.MeatActivity;
import com.cysavio.meat.WidgetBuilder;
import com.cysavio.meat.components.BBImageView;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BasicUtil;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravara.MainApplication;
import com.bravara.R;
import com.bravara.activity.more.MoreActivity;
import com.bravara.fragments.RemoveRewardFragment;
import com.bravara.fragments.UseLocationDialogFragment;
import com.bravara.utils.CustomPageType;
import com.bravara.utils.CustomWidgetType;
import com.bravara.utils.LocationUtils;
import com.bravara.utils.MyTwitterUtils;
import com.bravara.utils.YogurtPreferenceManager;
import com.bravara.widgets.CustomBaseWidgets;
import com.bravara.widgets.CustomWidgets;
import com.bravara.zxing.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

/**
 * The two implemented interfaces are callbacks from the reward-removal fragment (shouldUseReward)
 * and the location-permission dialog (doesUseLocation, useLocation).
 */
public class MainActivity extends MeatActivity implements RemoveRewardFragment.UseReward, UseLocationDialogFragment.UseLocationDialog {

	private static final int CURRENT_API_VERSION = Build.VERSION.SDK_INT;
	private static int FRAGMENT_TRANSITION = -1;
		
	public static EditText locationSearchField = null;
	public static boolean FIRST_LOCATION = true;
	/**
	 * Holds the back stack size seen at the last change, so the listener can tell a pop (count
	 * went down) from a push.
	 */
	public static int PREV_BACK_STACK_COUNT = 0;
	public static boolean TEXT_CAP = true;
	/**
	 * Marker key in request options for a reverse-geocode lookup; handleHttpResponse pops one back
	 * stack entry before starting the zip search.
	 */
	private final String GEOCODE_KEY = "GEOCODEKEY";
	/**
	 * Marker key for a geocode lookup started from the find tab; unlike GEOCODE_KEY, it leaves the
	 * back stack as it is.
	 */
	private final String SHOW_FIND_KEY = "SHOWFINDKEY";
	
	/**
	 * Source bitmap for both pairing submits and flavor shares; SUBMIT_PAIRING compresses it
	 * without a null check, so it must be set first.
	 */
	public static Bitmap mCroppedPhoto;
	/**
	 * Share selections read by executeShares in the order Facebook, Twitter, email, then the OTHER
	 * (Instagram) flag; each one is cleared when its share completes.
	 */
	public static boolean FACEBOOK_SHARE_SELECTED = false;
	public static boolean TWITTER_SHARE_SELECTED = false;
	public static boolean OTHER_SHARE_SELECTED = false;
	public static boolean EMAIL_SHARE_SELECTED = false;
	/**
	 * Form options kept across the asynchronous share chain and submitted by its final step.
	 */
	private static Bundle shareWidgetOpts;
	/**
	 * Full-quality JPEG bytes of mCroppedPhoto, uploaded as the Facebook picture.
	 */
	private ByteArrayOutputStream mBos;
	/**
	 * Image file written to app storage; Twitter uploads this file, and mUri points to it for the
	 * email and Instagram intents.
	 */
	private File mFile;
	/**
	 * Single progress dialog reused for share progress ("Sharing...") and image download progress
	 * ("Loading...").
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Request codes that onActivityResult matches to clear the Instagram or email flag and resume
	 * the share chain.
	 */
	private static int INSTAGRAM_RESULT = 101;
	private static int EMAIL_RESULT = 102;
	private Uri mUri;
	/**
	 * Preferences file holding the "useLocation" choice written by doesUseLocation and read by
	 * useLocation.
	 */
	public final static String LOCATION_PREFS = "com.bravara.location.prefs";
	/**
	 * Last coordinates fetched by useLocation before the geocode request is sent.
	 */
	public static double mLongLocation = 0;
	public static double mLatLocation = 0;

    // Facebook permissions needed to publish photos
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Puts a placeholder entry into outState before the superclass saves, so the bundle is
		// never empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Logging through BBLog is switched off for this activity and everything that logs through
        // that singleton.
        BBLog.getInstance().setLoggingDisabled();

        // Created once here because the share chain and image downloads all show and dismiss this
        // same instance.
        mProgressDialog = new ProgressDialog(MainActivity.this);
		mProgressDialog.setMessage("Sharing...");
		// Reloads the page when the user navigates back onto a "RefreshPage". For example, going
		// from 3 entries to 2 triggers a reload with NAVIGATION_RELOAD set, while popping down to
		// 0 entries never does.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				handleFragmentBackStackChange();				

				int backCount = getSupportFragmentManager().getBackStackEntryCount();
				if (backCount < PREV_BACK_STACK_COUNT && backCount != 0
						&& getCurrentPage().getPageType().equals("RefreshPage")) {
					Bundle reloadOptions = new Bundle();
					reloadOptions.putBoolean(
							"com.cysavio.meat.NAVIGATION_RELOAD", true);
					getCurrentPage().getPageURL(MainActivity.this);
					sendServerRequest(
							getCurrentPage().getPageURL(MainActivity.this),
							reloadOptions);
				}
				// Must be updated on every change; otherwise the next comparison would measure
				// against a stale count.
				PREV_BACK_STACK_COUNT = backCount;
			}
		});		
    }

	@Override
	public void onStart() {
		super.onStart();
		// The first-launch event is sent once, and the flag is cleared right away so later starts
		// skip it.
		if (YogurtPreferenceManager.getIsFirstAppLaunch(this)){
			BBAnalytics.getInstance(getApplication()).sendEvent("Action_AppFirstLaunch");
			YogurtPreferenceManager.setIsFirstAppLaunch(this, false);
		}
	}
	
	/**
	 * No custom page elements are handled; an empty map is returned.
	 * 
	 * @param savedInstanceState
	 *            The page options
	 * @param init_json
	 *            The json returned from the server
	 */
	@Override
	public Map<Integer, JsonObject> handleCustomPageElements(Bundle savedInstanceState, JsonObject init_json) {
		HashMap<Integer, JsonObject> customPageElements = new HashMap<Integer, JsonObject>();		
		return customPageElements;
	}
	
	/**
	 * No custom navigation bar is built.
	 * 
	 * @param nav_el
	 *            The navBar json
	 * @return Always null
	 */
	@Override
	public Map<Integer, ViewGroup> handleCustomNavigationBar(JsonElement nav_el) {
		return null;
	}
	
    /**
     * Checks for a signed-in marker in the default preferences and, if one is present, asks once
     * whether the user also has a rewards account. "Register Now" opens MyCardHomeActivity with
     * the menu JSON and closes this activity; "Cancel" only closes the dialog.
     */
    public void loadLoginStatusFromPreferences(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String newStatus = prefs.getString(getString(R.string.bbmeat_signed_in_value),"");
        if(!BasicUtil.empty(newStatus)) {
        	SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        	// The marker is removed before the dialog is shown, so the prompt appears only once
        	// per stored value, even though this runs on every server response.
        	preferenceEditor.remove(getString(R.string.bbmeat_signed_in_value)).commit();
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage("Do you have a Real Rewards account as well?  If so, please go to 'MY CARD' to log in.  If not, please register one.")
        	       .setPositiveButton("Register Now", new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	        	 	Intent i = new Intent(MainActivity.this, MyCardHomeActivity.class);
        	        	 	BBLog.d("JSON SENT: "+appMenuJson);
    						i.putExtra("com.bb.json", appMenuJson);
    						startActivity(i);
        	                dialog.dismiss();
        	                finish();
        	           }
        	       })
        	       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	        	   dialog.dismiss();
        	           }
        	       });
        	builder.create().show();
        }
    }
	
	/**
	 * Handle the response from the server. Geocode responses start a search
	 * by zip code, a HOME page opens the home activity, anything else is
	 * passed on to the parent.
	 * 
	 * @param result_code
	 *            The result code
	 * @param type
	 *            The response type
	 * @param content
	 *            The retrieved string content of the request
	 * @param opts
	 *            The Bundle options sent to the server
	 */
	@Override
	protected void handleHttpResponse(int result_code, String type,
			String content, Bundle opts) {
    	// Runs on every response, so a sign-in marker saved elsewhere is picked up the next time
    	// any page loads.
    	loadLoginStatusFromPreferences();
        JsonParser jp = new JsonParser();
        JsonObject jo = null;
        // Any parse failure, including non-object JSON, leaves jo null. The user then sees a
        // server-error toast and the activity finishes.
        try { jo = jp.parse(content).getAsJsonObject(); } catch(RuntimeException ex) {
            BBLog.e("Error proessing http response: "+content+"\n"+ex);
        }
		if (jo == null) {
			Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			// Geocode responses are recognised by the marker keys that useLocation puts into the
			// request options, not by their content.
			if (opts != null && (opts.containsKey(GEOCODE_KEY) || opts.containsKey(SHOW_FIND_KEY))) {
				String zipCode = "";
				if (jo.has("results")) {
					JsonArray ja = jo.getAsJsonArray("results");
					if (ja.size() > 0) {
						// Only the first result is examined. Inside it, every component whose
						// "types" list includes "postal_code" and that has a "long_name" starts a
						// search, and zipCode keeps the last such value.
						JsonObject locationObject = ja.get(0).getAsJsonObject();
						if (locationObject.has("address_components")) {
							JsonArray components = locationObject
									.getAsJsonArray("address_components");
							for (int i = 0; i < components.size(); i++) {
								JsonObject component = components.get(i)
										.getAsJsonObject();
								if (component.has("types")) {
									JsonArray types = component
											.getAsJsonArray("types");
									for (int t = 0; t < types.size(); t++) {
										String addressType = types.get(t)
												.getAsString();
										if (addressType.equals("postal_code")) {
											if (component.has("long_name")) {
												zipCode = component.get(
														"long_name")
														.getAsString();
												// For example, long_name "90210" produces options
												// {location: "90210", submitForm: "searchForm"},
												// which are handed to handleWidgetEvent as a form
												// submission.
												Bundle widget_opts = new Bundle();
												widget_opts.putString(
														"location", zipCode);
												widget_opts.putString(
														"submitForm",
														"searchForm");
												if (opts.containsKey(GEOCODE_KEY)) {
													getSupportFragmentManager()
															.popBackStack();
												} 
												handleWidgetEvent(widget_opts);
											}
										}
									}
								}
							}
						}
					}
				}
				// Covers every way the lookup can fail to produce a postal code: no results, no
				// address components, or no postal_code type.
				if (TextUtils.isEmpty(zipCode)) {
					Toast.makeText(this, R.string.failed_location,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				//Clear the entire back stack for requests coming from the find tab
				if (opts != null && opts.containsKey("FIND_TAB")){
					// The key being present is not enough; only a true value clears the whole back
					// stack.
					if (opts.getBoolean("FIND_TAB", false)){
						getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				} 
				
				// toString on a JSON string primitive keeps its quotes, so the title is compared
				// against the quoted form "\"HOME\"".
				if (jo.has("title") && jo.get("title").toString().equals("\"HOME\"")){
					Intent intent = new Intent(this, CMSHomeActivity.class); 
					intent.putExtra("com.bb.json", appMenuJson);
					intent.putExtra("coming_from_home", true);
					startActivity(intent);
					finish();
				} else {
					super.handleHttpResponse(result_code, type, content, opts);
				}
			}
		}
	}
	
	/**
	 * @return The collection of custom actions this activity handles
	 */
	@Override
	public Set<String> getCustomActions() {
		// The set of custom page type names, returned as a read-only view; tab clicks check a tab
		// URL against it to decide whether to route it here.
		return Collections.unmodifiableSet(CustomPageType.getAsSet());
	}

	/**
	 * Applies the open transition to on screen actions
	 * 
	 * @param transaction
	 *            The transaction caller can use
	 */
	@Override
	public void handleCustomTransaction(FragmentTransaction transaction) {
		transaction.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }
	
	/**
	 * Handle the custom action based on the custom page type
	 * 
	 * @param action_opts
	 *            The options defining the action to handle
	 * 
	 * @see CustomPageType
	 */
	@Override
	public void handleCustomAction(Bundle action_opts) {
		// Bundles that match no page type are ignored entirely.
		CustomPageType pageType = CustomPageType.fromBundle(action_opts);
		if (pageType != null) {
			String target = action_opts.getString("target");
			BBLog.d("HANDLING CUSTOM ACTION: " + action_opts + " PAGE: " + pageType);
			
			// Runs before the switch for every page type. When the target contains the app's link
			// scheme followed by "://", everything after the first "url=" is URI-decoded and
			// opened with a view intent.
			if(!BasicUtil.empty(target) && target.contains(getString(R.string.app_link_scheme) + "://")) {
				String [] splitTarget = target.split("url=");
				if(splitTarget.length > 1) {
					String encodedUrl = splitTarget[1];
					BBLog.d("QUERY URL: " + Uri.parse(encodedUrl) + " decoded: " + Uri.decode(encodedUrl));
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(encodedUrl)));
					startActivity(i);
				}
			}
			
			switch (pageType) {
			case OPENURL:
				BBLog.d("OPEN URL!!!");
				break;
			case FLAVOR_SHARE:
				String shareText = action_opts.getString("shareText");
				// shareText must be "text;image". For example, "New flavor;img.jpg" gives the
				// message "New flavor" and the image location "img.jpg".
				String[] shareInfo = shareText.split(";");
				String sText = shareInfo[0];
				String sImage = shareInfo[1];
				// custom dialog
				final CharSequence[] items = {getResources().getString(R.string.facebook_share), getResources().getString(R.string.twitter_share), 
						getResources().getString(R.string.instagram_share), getResources().getString(R.string.email_share)};
				// The dialog downloads the image first and then calls processFlavorSharing with
				// the chosen item index.
				ShareDialogFragment shareDialog = new ShareDialogFragment(items ,sText, sImage);
				shareDialog.show(getSupportFragmentManager(), "test");
				break;
			case CREATE_ACCOUNT:
				EasyTracker.getInstance().setContext(this);
				EasyTracker.getTracker().sendEvent("My Account", "Create Account", "Create Account Button", (long)1);
				sendServerRequest(action_opts.getString("target"));
				break;
			case SIGN_IN:
				EasyTracker.getInstance().setContext(this);
				EasyTracker.getTracker().sendEvent("My Account", "Sign-In", "Sign-In Button", (long)1);
				ActionMethodTypes type = null;
				if(action_opts.containsKey("com.cysavio.meat.actionmethodtype")) {
					type = (ActionMethodTypes) action_opts.getSerializable("com.cysavio.meat.actionmethodtype");
				}
				// Modal sign-in uses the activity class named in the bbmeat_app_modal_activity
				// string. Any other method type, including a missing one, just requests the target
				// page.
				if(type == ActionMethodTypes.MODAL) {
					Class modal_activity_class;
					try {
						String modal_activity = getString(R.string.bbmeat_app_modal_activity);
						modal_activity_class = Class.forName(modal_activity);
						Intent modalI = new Intent(this, modal_activity_class);
						modalI.putExtra("com.cysavio.meat.APP_MENU_JSON", appMenuJson);
						modalI.putExtra("target", action_opts.getString("target"));
						// Request code 1 is not one of this class's codes, so its result falls
						// through to the superclass in onActivityResult.
						startActivityForResult(modalI, 1);
						overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
					} catch (ClassNotFoundException e) {
						String msg = "YOU MUST SUPPLY A FULLY QUALIFIED MAIN ACTIVITY "
								+ "CLASS in String resource 'bbmeat_app_modal_activity'!";
						Toast.makeText(this, msg,
								Toast.LENGTH_LONG).show();
						BBLog.e(msg);
					}
				} else {
					sendServerRequest(action_opts.getString("target"));
				}
				break;
			case YOUTUBE:
				startActivity(new Intent(this, FlavorQuestVideoActivity.class));
				break;
			case MORE:
				// The tab is marked before this activity finishes, and the new activity receives
				// the menu JSON so it can rebuild the same tab bar.
				setCurrentTab(BaseFragmentActivity.MORE_TAB_NUMBER);
				Intent intent = new Intent(this, MoreActivity.class); 
				intent.putExtra("com.bb.json", appMenuJson);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
				break;
			case MY_CARD:
				setCurrentTab(BaseFragmentActivity.MY_CARD_TAB_NUMBER);
				intent = new Intent(this, MyCardHomeActivity.class); 
				intent.putExtra("com.bb.json", appMenuJson);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
				break;
			case SHARE_HOME:
				USE_SCROLL_VIEW = false;
				// The back stack is cleared only when the action explicitly asks for it, and the
				// share tab (index 2) is then highlighted.
				if (action_opts.getBoolean("com.bb.popstack", false)){
					getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				sendServerRequest(action_opts.getString("target"));
				setCurrentTab(2);
				break;
			case SUBMIT_PAIRING:
				Bundle widget_opts = new Bundle();
				widget_opts.putString("submitForm", "submitPairingForm");
				widget_opts.putBoolean("com.cysavio.meat.form.multi.part", true);
				// Two encodings of the same photo are made. The quality-100 bytes in mBos go to
				// Facebook, and the quality-90 file below backs mFile and mUri for the other
				// targets.
				mBos = new ByteArrayOutputStream();
				mCroppedPhoto.compress(Bitmap.CompressFormat.JPEG, 100, mBos);
				FileOutputStream fos;
				try {
					fos = openFileOutput("shareimage.jpg", Context.MODE_WORLD_READABLE);
					mCroppedPhoto.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.close();
					// tmpImage is only added when the file write succeeded, so the form is
					// submitted without it on an IOException.
					widget_opts.putString("tmpImage",  "shareimage.jpg");
				} catch (IOException e) {
					e.printStackTrace();
				}
				mFile = new File(getFileStreamPath("shareimage.jpg").getPath());
				mUri = Uri.fromFile(mFile);
				// The form is not submitted here; executeShares submits it only after every
				// selected share has completed.
				shareWidgetOpts = widget_opts;
				executeShares();
				break;
			case REWARDS_PAGE:
				USE_SCROLL_VIEW = false;
				break;
			case TAKE_PICTURE:
				Intent back_intent = new Intent(this, SharePhotoActivity.class); 
				startActivity(back_intent);
				break;
			case SCAN_URL:
				Intent intentA = new Intent(this, CaptureActivity.class);
				intentA.putExtra("SCAN_MODE", "QR_CODE_MODE");
				try {
					// If no activity can handle the scan intent, the user is sent to the scanner's
					// store listing instead.
					startActivityForResult(intentA, SCAN_RESULT);
				} catch (ActivityNotFoundException a) {
					Intent intentB = new Intent(Intent.ACTION_VIEW).setData(Uri
							.parse("market://details?id=com.google.zxing.client.android"));
					startActivity(intentB);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Runs one step of the share chain: it starts the first selected share and returns. Facebook
	 * and Twitter re-enter from their completion callbacks, while email and Instagram re-enter
	 * through onActivityResult. With no flags set, it clears the image state and submits the
	 * stored form.
	 */
	private void executeShares(){
		if (!mProgressDialog.isShowing()){
			mProgressDialog.setMessage("Sharing...");
			mProgressDialog.show();
		}
		if (FACEBOOK_SHARE_SELECTED){
			shareWithFacebook(null);
		} else if (TWITTER_SHARE_SELECTED){
			shareWithTwitter(null);
		} else if (EMAIL_SHARE_SELECTED){
			// The dialog is dismissed before handing off to another app, because re-entry depends
			// on the user returning from that app.
			mProgressDialog.dismiss();
			shareWithEmail(null);
		} else if (OTHER_SHARE_SELECTED) {
			mProgressDialog.dismiss();
			shareWithInstagram(null);
		} else {
			// The file, Uri and bytes are dropped before the form goes out, so a later share
			// cannot reuse a stale image.
			mProgressDialog.dismiss();
			mFile = null;
			mUri = null;
			mBos = null;
			handleWidgetEvent(shareWidgetOpts);
		}
	}
	
	/**
	 * Returns true for an empty subset, and false at the first element that is missing from the
	 * superset.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Installation is judged by whether the package manager knows the package;
	 * NameNotFoundException means it is not installed.
	 */
	private boolean isInstagramInstalled(Context context) {
		boolean app_installed = false;
		try {
			context.getPackageManager().getApplicationInfo("com.instagram.android", 0);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
	/**
	 * Posts mBos as a photo to the open session's "me/photos" edge. A null shareText means the
	 * post is part of the pairing chain, with the default caption and a continuation. Otherwise it
	 * is a one-off flavor share. With no open session, no request is made.
	 */
	private void shareWithFacebook(final String shareText){
		BBAnalytics.getInstance(getApplication())
                .sendEvent("Action_Facebook");
		BBAnalytics.getInstance(getApplication())
        		.sendEvent("Action_TotalShares");
		Session session = Session.getActiveSession();
	    if (session != null && session.isOpened()) {
	    	Bundle postParams = new Bundle();
	    	if (shareText == null){
	    		postParams.putString("name", getResources().getString(R.string.facebook_share_message));
	    	} else {
	    		postParams.putString("name", shareText);
	    	}
	    	// mBos must already hold the JPEG bytes, filled either by SUBMIT_PAIRING or by
	    	// downloadBitmap.
	    	postParams.putByteArray("picture", mBos.toByteArray());
	    	Request.Callback callback = new Request.Callback() {
	    	public void onCompleted(Response response) {
	             if (response.getGraphObject() == null) {
					Toast.makeText(getApplicationContext(), "There was an error sharing to Facebook. Please try again.", Toast.LENGTH_SHORT).show();
	             } else {
	            	 JSONObject  innerJSONObject = response.getGraphObject().getInnerJSONObject();
					try {
						// Reading "id" only checks the reply's shape; a missing id is logged and
						// does not stop the result toast.
						innerJSONObject.getString("id");
					} catch (JSONException e) {
						Log.i("BBMA", "JSON error "+ e.getMessage());
					}
		             FacebookRequestError error = response.getError();
		             if (error != null) {
		            	 Toast.makeText(getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
		             } else {
		            	 Toast.makeText(getApplicationContext(), "Facebook upload successful!", Toast.LENGTH_LONG).show();
		             }
	             }
	             // The flag is cleared whether the post succeeded or failed, so the chain always
	             // moves on to the next target.
	             FACEBOOK_SHARE_SELECTED = false;
		 	    if (shareText == null){
		 	    	executeShares();
		 	    }
	         }
	     };

	     Request request = new Request(session, "me/photos", postParams, HttpMethod.POST, callback);

	     RequestAsyncTask task = new RequestAsyncTask(request);
	     task.execute();
	    }
	}
	
	/**
	 * Uploads mFile with the stored user token and secret on a background thread. As with
	 * Facebook, a null text means chain mode with the default message, and the chain continues in
	 * onPostExecute.
	 */
	private void shareWithTwitter(final String textString){
		BBAnalytics.getInstance(getApplication())
                .sendEvent("Action_Twitter");
		BBAnalytics.getInstance(getApplication())
        		.sendEvent("Action_TotalShares");
		new AsyncTask<File, Void, Boolean>()
		{
			
			@Override
			protected Boolean doInBackground(File... file) 
			{
				try
				{
					String textToUse = textString;
					if (textString == null){
						textToUse = getResources().getString(R.string.twitter_share_message);
					}
					MyTwitterUtils utils = new MyTwitterUtils();
					// Only a TwitterException counts as failure here and becomes a false result.
					utils.postPicture(MainActivity.this, file[0], textToUse, YogurtPreferenceManager.getTwitterUserToken(MainActivity.this), YogurtPreferenceManager.getTwitterUserSecret(MainActivity.this));
				}
				catch (TwitterException e)
				{
					return false;
				}
				
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean success)
			{
				super.onPostExecute(success);
				
				if (success)
				{
					Toast.makeText(MainActivity.this, "Twitter upload successful!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(MainActivity.this, "There was an issue uploading to Twitter. Please try again.",Toast.LENGTH_SHORT).show();
				}
				// Runs on the UI thread after the upload, so clearing the flag and re-entering
				// executeShares happen in order.
				TWITTER_SHARE_SELECTED = false;
	            if (textString == null){
	        	    executeShares();
	            }
			}
			
		}.execute(new File[] {mFile});
	}
	
	/**
	 * Sends the image at mUri to the Instagram package through a chooser. In chain mode (null
	 * text) the chooser is started for a result, so onActivityResult can clear the flag and
	 * continue.
	 */
	private void shareWithInstagram(final String text){
		BBAnalytics.getInstance(getApplication())
                .sendEvent("Action_Instagram");
		BBAnalytics.getInstance(getApplication())
				.sendEvent("Action_TotalShares");
		
		Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("image/jpeg");
		intent.setPackage("com.instagram.android");
    	intent.putExtra(Intent.EXTRA_STREAM, mUri);
    	if (text == null){
    		intent.putExtra(Intent.EXTRA_TEXT, "Check out this great new flavor at Bravara. Download the Bravara App to start earning free yogurt for yourself. http://www.frozen-treats.example/mobileapp");	
    	} else {
    		intent.putExtra(Intent.EXTRA_TEXT, text);
    	}
    	if (text == null){
    		startActivityForResult(Intent.createChooser(intent, "Share..."), INSTAGRAM_RESULT);
    	} else {
    		startActivity(Intent.createChooser(intent, "Share..."));
    	}
	}
	
	/**
	 * Builds a plain-text email intent with mUri attached. As with Instagram, only the chain mode
	 * (null text) is started for a result using EMAIL_RESULT.
	 */
	private void shareWithEmail(final String text){
		BBAnalytics.getInstance(getApplication())
				.sendEvent("Action_Email");
		BBAnalytics.getInstance(getApplication())
				.sendEvent("Action_TotalShares");
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_STREAM, mUri);
		if (text == null){
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out my Bravara creation!");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.email_share_message));
			startActivityForResult(Intent.createChooser(emailIntent, "Send email..."), EMAIL_RESULT);
		} else {
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this Bravara flavor!");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
	}
	
	/**
	 * Share target picker for flavor shares. It holds the labels, the message text and the image
	 * location passed in by handleCustomAction.
	 */
	class ShareDialogFragment extends DialogFragment {
		CharSequence[] mItems;
		String mText;
		String mImage;
		
		ShareDialogFragment(CharSequence[] items, String text, String image){
			this.mItems = items;
			this.mText = text;
			this.mImage = image;
		}
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	        builder.setTitle("Share");
	        // Choosing an item only starts the download; the selected index travels with it and is
	        // acted on in downloadBitmap's onPostExecute.
	        builder.setItems(mItems, new DialogInterface.OnClickListener() {
	 			public void onClick(DialogInterface dialogInterface, int which) {
					mProgressDialog.setMessage("Loading...");
					mProgressDialog.show();
					downloadBitmap(mImage, which);
		        }
		    });
	        // Create the AlertDialog object and return it
	        return builder.create();
	    }	    
	    
	    /**
	     * Maps the chosen index back to a target by comparing its label with the string resources,
	     * so the item labels must match those resources exactly.
	     */
	    public void processFlavorSharing(int which){
			if(mItems[which].equals(MainActivity.this.getResources().getString(R.string.facebook_share))){		   				
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					List<String> permissions = session.getPermissions();
				    // Missing publish permission triggers a request instead of a post. The method
				    // then returns, so the user must pick Facebook again once permission is
				    // granted.
				    if (! isSubsetOf(PERMISSIONS, permissions)) {
				    	// The shared counter keeps a second permission request from starting while
				    	// one is pending; the session callback decrements it when the status
				    	// changes.
				    	if (CustomWidgets.mActiveFacebookRequests == 0){
					        Session.NewPermissionsRequest newPermissionsRequest = new Session
			                        .NewPermissionsRequest(MainActivity.this, PERMISSIONS);
					        CustomWidgets.mActiveFacebookRequests++;
			                session.requestNewPublishPermissions(newPermissionsRequest);
			                session.addCallback(new Session.StatusCallback() {
								@Override
								public void call(Session session,
										SessionState state, Exception exception) {
									CustomWidgets.mActiveFacebookRequests--;									
								}
							});
				    	}
				        return;
				    } else {
				    	shareWithFacebook(mText);
				    }
				} else {
					// With no open session, the user is sent to link an account first, and no
					// share happens on this tap.
					Intent i = new Intent(MainActivity.this, FacebookLink.class);
					MainActivity.this.startActivityForResult(i, 0);
				}
			} else if(mItems[which].equals(MainActivity.this.getResources().getString(R.string.instagram_share))){
				if (!isInstagramInstalled(MainActivity.this)){
					final String appPackageName = "com.instagram.android";
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					MainActivity.this.startActivity(marketIntent);		
				} else {
					shareWithInstagram(mText);
				}
			} else if(mItems[which].equals(MainActivity.this.getResources().getString(R.string.email_share))){
				shareWithEmail(mText);
			} else if(mItems[which].equals(MainActivity.this.getResources().getString(R.string.twitter_share))){
				// Without stored credentials the login screen opens instead, and the share is not
				// retried automatically.
				if (YogurtPreferenceManager.hasTwitterAccountCredentials(MainActivity.this)){
					shareWithTwitter(mText);
				} else {
					Intent i = new Intent(MainActivity.this, TwitterLoginActivity.class);
					MainActivity.this.startActivity(i);
				}
		   }
	    }
	    
	    /**
	     * Fetches the image on a background thread and, on the UI thread, rebuilds mCroppedPhoto,
	     * mBos, mFile and mUri before dispatching the chosen share.
	     */
	    public void downloadBitmap(String url, final int which) {
	        new AsyncTask<String, Void, Bitmap>() {
	            @Override
	            protected Bitmap doInBackground(String... params) {
	            	AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
	    			HttpGet getRequest = new HttpGet(params[0]);
	    			try {
	    				HttpResponse response = client.execute(getRequest);
	    				// Get the status line from the response and check that the server responded OK.
	    				final int statusCode = response.getStatusLine().getStatusCode();
	    				// Any status other than 200 yields a null bitmap, and no share follows.
	    				if (statusCode != 200) {
	    					Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + params[0]);
	    					return null;
	    				}
	    				final HttpEntity entity = response.getEntity();
	    				if (entity != null) {
	    					InputStream inputStream = null;
	    					try {
	    						inputStream = entity.getContent(); 
	    						// The stream is closed and the entity consumed in the finally
	    						// block, even when decoding returns null.
	    						return BitmapFactory.decodeStream(inputStream);
	    					} finally {
	    						if (inputStream != null) {
	    							inputStream.close();  
	    						}
	    						entity.consumeContent();
	    					}
	    				}
	    			} catch (Exception e) {
	    				// Could provide a more explicit error message for IOException or IllegalStateException
	    				getRequest.abort();
	    				// Any exception aborts the request and falls through to the null return
	    				// below; the client is closed in every case.
	    				BBLog.w("ImageDownloader", "Error while retrieving bitmap from " + params[0], e);
	    			} finally {
	    				if (client != null) {
	    					client.close();
	    				}
	    			}
	    			return null;
	            }

	            @Override
	            protected void onPostExecute(Bitmap bit) {
	            	super.onPostExecute(bit);
	            	// The loading dialog is dismissed first, so it also goes away when the
	            	// download failed.
	            	mProgressDialog.dismiss();
	            	if (bit == null) {
	            		return;
	            	}
	            	mCroppedPhoto = bit;
	            	// Unlike SUBMIT_PAIRING, both the byte copy and the file are written at
	            	// quality 100.
	            	mBos = new ByteArrayOutputStream();
	            	mCroppedPhoto.compress(Bitmap.CompressFormat.JPEG, 100, mBos);
	            	FileOutputStream fos;
	            	try {
	            		fos = openFileOutput("shareimage.jpg", Context.MODE_WORLD_READABLE);
	            		mCroppedPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	            		fos.close();
	            	} catch (IOException e) {
	            		BBLog.e(e.getMessage());
	            	}
	            	mFile = new File(getFileStreamPath("shareimage.jpg").getPath());
	            	mUri = Uri.fromFile(mFile);
	            	// Only runs when a bitmap arrived, so every share target sees freshly written
	            	// image state.
	            	processFlavorSharing(which);
	        	}
	        }.execute(url);
	    }
	}
	
	/**
	 * Build a 'native' view based on the json
	 * 
	 * @param view_group
	 *            The ViewGroup that this view will be added to
	 * @param widget_json
	 *            The json representing the View
	 * @return The built view
	 * @throws Exception
	 *             If a widget builder fails
	 */
	@Override
	public View handleCreateView(ViewGroup view_group, JsonObject widget_json)
			throws Exception {
		// Views are resolved in three steps: the app's custom widgets first, then the app's
		// overrides of base widget types, and finally the framework's own WidgetBuilder.
		CustomWidgetType ltype = CustomWidgetType.fromJson(widget_json);
		View ltype_view = CustomWidgets.handleWidget(ltype, view_group,
				widget_json, this);

		// if ltype_view is null, fall back to the base widgets
		View view = null;
		if (ltype_view == null) {
			BaseWidgetType btype = BaseWidgetType.fromJson(widget_json);
			View btype_view = CustomBaseWidgets.handleWidget(btype,
					view_group, widget_json, this);
			if (btype_view != null) {
				view = btype_view;
			}
			// use our parent's
			else {
				view = WidgetBuilder.build(this, view_group, widget_json);
			}
		} else {
			view = ltype_view;
		}
		return view;
	}
	
	/**
	 * Request code for the QR scanner; onActivityResult matches it to read the scanned text.
	 */
	private static final int SCAN_RESULT = 9003;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == SCAN_RESULT) {
			 if(resultCode == RESULT_OK){
				EasyTracker.getInstance().setContext(this);
				EasyTracker.getTracker().sendEvent("Rewards", "Scan To Win Free Yogurt", "Scan To Win Sent", (long)1);
		        String contents = intent.getStringExtra("SCAN_RESULT");
		        intent.getStringExtra("SCAN_RESULT_FORMAT");
		        // The scanned text is URI-encoded before it is appended as the code parameter, so
		        // characters such as & or spaces cannot break the query.
		        sendServerRequest("/scanURL?code=" + Uri.encode(contents));
		    }
		} else if (requestCode == EMAIL_RESULT){
			MainActivity.EMAIL_SHARE_SELECTED = false;
	        executeShares();
		} else if (requestCode == INSTAGRAM_RESULT){
			MainActivity.OTHER_SHARE_SELECTED = false;
			executeShares();
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	@Override
	public void shouldUseReward(boolean used, int id){
		if (used){
			EasyTracker.getInstance().setContext(this);
			EasyTracker.getTracker().sendEvent("Rewards", "Mark Prize As Used", "Prize ID", (long)id);
			Bundle rewardReload = new Bundle();
			rewardReload.putBoolean("com.cysavio.meat.NAVIGATION_RELOAD", true);
			// Reloads the rewards page with the reward id in the query and the navigation-reload
			// flag set, so the page is refreshed rather than stacked.
			sendServerRequest(getResources().getString(R.string.bbmeat_app_base_url) + "/RewardsPage?usereward=" + id, rewardReload);
		}
	}
	
	@Override
	public void doesUseLocation(boolean use){
		// Saves the user's answer from the location dialog, and that answer decides every later
		// call to useLocation.
		SharedPreferences locationPrefs = getSharedPreferences(LOCATION_PREFS, MODE_PRIVATE);
	    SharedPreferences.Editor editor = locationPrefs.edit();
	    editor.putBoolean("useLocation", use);
	    editor.commit();
	}
	
	@Override
	public void useLocation(boolean showFind){
		SharedPreferences locationPrefs = getSharedPreferences(LOCATION_PREFS, MODE_PRIVATE);
		// Three states: no stored answer shows the dialog, a stored false does nothing, and a
		// stored true continues to the lookup below.
		if (!locationPrefs.getBoolean("useLocation", false)) {
			if (!locationPrefs.contains("useLocation")) {
				UseLocationDialogFragment.newInstance(showFind).show(getSupportFragmentManager(), "use location");
			}
			return;
		}
		double lon;
	    double lat;
	    LocationUtils locationUtils = new LocationUtils(this);
		if (!locationUtils.canGetLocation()){
			locationUtils.showSettingsAlert();
		} else {
	        try {
	            lon = locationUtils.getLongitude();
	            lat = locationUtils.getLatitude();
	            mLongLocation = lon;
	            mLatLocation = lat;
	            Bundle bundle = new Bundle();
	            // The chosen marker key tells handleHttpResponse whether to pop one back stack
	            // entry before starting the zip search.
	            if (showFind){
	            	bundle.putBoolean(SHOW_FIND_KEY, true);
	            } else {
	            	bundle.putBoolean(GEOCODE_KEY, true);
	            }
	            sendServerRequest("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat+ "," + lon + "&sensor=false", bundle);
	        } finally {
	            // GPS updates are stopped in a finally block, so they end even if reading the
	            // coordinates throws.
	            locationUtils.stopUsingGPS();
	        }
		}
	}

	/**
	 * Build the dynamic tab bar from the menu json. The last item of the
	 * tab bar is not shown.
	 * 
	 * @param activity
	 *            The activity holding the tab bar
	 * @param json
	 *            The menu json
	 * @param isFramework
	 *            Specifies if this activity is being controlled by the
	 *            framework. Tab clicks are only handled in that case.
	 */
	@Override
	public void addIosAppMenu(final BaseMeatActivity activity,
			final JsonObject json, final boolean isFramework) {
		
		// The menu JSON must contain a "tabBar" object holding an "items" array.
		JsonObject tabBar = json.getAsJsonObject("tabBar");
		
		LinearLayout iosMenuContainer = ((LinearLayout) activity.findViewById(com.cysavio.meat.R.id.bbmeat_ios_menu));
		
		if ((tabBar).has("size")){
			JsonObject tabBarSize = tabBar.getAsJsonObject("size");
			if (tabBarSize != null && tabBarSize.has("height")){
				// The container height is set from "size.height" in dp; when that value is
				// missing, the end of this method sets the height to WRAP_CONTENT.
				iosMenuContainer.getLayoutParams().height = WidgetBuilder.dpToPx(tabBarSize.get("height").getAsInt(), activity);
			}
		}
		
		// Action bar styling and tab click handling only apply when the framework controls this
		// activity.
		if (isFramework){
			ActionBar actionbar = ((MeatActivity) activity).getSupportActionBar();
			actionbar.show();
			
			//Hide the icon
			actionbar.setIcon(com.cysavio.meat.R.drawable.empty_icon);
			
			actionbar.setCustomView(com.cysavio.meat.R.layout.bbmeat_custom_abbs);
	        actionbar.setDisplayShowCustomEnabled(true);
	        
	        //Hide the home button
	        actionbar.setDisplayShowHomeEnabled(false);
	        
	        //Hide our text 'Title' for preference when using icons 
	        actionbar.setDisplayShowTitleEnabled(false);
	        
	        //Hide the top left back/up button
	        actionbar.setDisplayHomeAsUpEnabled(false);
	        
	        //Apply the background color and icon to the navabar
	        if (json.has("navigationBar")){
				JsonObject navBar = json.getAsJsonObject("navigationBar");
				if (navBar.has("tintColor")){
					JsonObject tint = navBar.getAsJsonObject("tintColor");
					// Missing channels default to opaque black. For example, {"r":200} gives
					// argb(255, 200, 0, 0), and {"a":0} gives a fully transparent bar.
					int alpha, red, green, blue;
					alpha = 255;
					red = green = blue = 0;
					if (tint.has("a")){
						alpha = tint.get("a").getAsInt();
					}
					if (tint.has("r")){
						red = tint.get("r").getAsInt();
					}
					if (tint.has("g")){
						green = tint.get("g").getAsInt();
					}
					if (tint.has("b")){
						blue = tint.get("b").getAsInt();
					}
					actionbar.setBackgroundDrawable(new ColorDrawable(Color.argb(alpha, red, green, blue)));
				}
				View customView = actionbar.getCustomView();
				if(navBar.has("titleImage")) {
					try {
						BBImageView titleImage = (BBImageView) customView.findViewById(com.cysavio.meat.R.id.bbmeat_abs_title_image);
						WidgetBuilder.buildSubImage(activity, navBar.getAsJsonObject("titleImage"), titleImage);
					} catch (Exception e){
						e.printStackTrace();
					}
				}				

				if(navBar.has("backgroundImage")) {
					BBImageView navBg = (BBImageView) customView.findViewById(com.cysavio.meat.R.id.nav_background);
					try {
						navBg.setUrl(navBar.getAsJsonObject("backgroundImage"));
					} catch (Exception e){
						e.printStackTrace();
					}				
				}
			}
		}		
		
		JsonArray json_array = tabBar.getAsJsonArray("items");
		
		int tabNumber = 0;
		for (JsonElement je : json_array) {
			// The last item is skipped by comparing object identity with the array's last element.
			// With 6 items, 5 tabs are built. An empty array never enters the loop, so get(-1) is
			// never called.
			if (je!=json_array.get(json_array.size()-1)){
				final JsonObject jo = je.getAsJsonObject();
				try {
					ImageView item = new ImageView(activity);
					item.setScaleType(ImageView.ScaleType.FIT_XY);
					item.setBackgroundColor(Color.argb(0, 0, 0, 0)); // fully transparent
	
					// Width 0 with weight 1 shares the bar width equally among the tabs;
					// "size.height" may override the height.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	
					//Calculate the size
					if ((jo).has("size")){
						JsonObject buttonSize = jo.getAsJsonObject("size");
						if (buttonSize != null && buttonSize.has("height")){
							layoutParams.height = WidgetBuilder.dpToPx(buttonSize.get("height").getAsInt(), activity);
						}
					}
					
					//Set the tag
					if(jo.has("title")) {
						String tabbarTitle = jo.get("title").getAsString();
						if (tabbarTitle.equals(activity.getResources().getString(R.string.home_tabbar_tag))){
							item.setTag(activity.getResources().getString(R.string.home_tabbar_tag));
						} else if (tabbarTitle.equals(activity.getResources().getString(R.string.flavors_tabbar_tag))){
							item.setTag(activity.getResources().getString(R.string.flavors_tabbar_tag));
						} else if (tabbarTitle.equals(activity.getResources().getString(R.string.share_tabbar_tag))){
							item.setTag(activity.getResources().getString(R.string.share_tabbar_tag));
						} else if (tabbarTitle.equals(activity.getResources().getString(R.string.find_tabbar_tag))){
							item.setTag(activity.getResources().getString(R.string.find_tabbar_tag));
						} else if (tabbarTitle.equals(activity.getResources().getString(R.string.card_tabbar_tag))){
							item.setTag(activity.getResources().getString(R.string.card_tabbar_tag));
						} else if (tabbarTitle.equals(activity.getResources().getString(R.string.more_tabbar_tag))){
							item.setTag(activity.getResources().getString(R.string.more_tabbar_tag));
						}
					}
					setTabBarImage(item, false);
					
					// Copied into a final local so the click listener captures this tab's index
					// rather than the loop counter.
					final int finalTabNumber = tabNumber;
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							
							//When we click on a certain tab, we need to popstack
							if (MainActivity.this.currentTabNumber != finalTabNumber && isFramework){
								// A tab URL that names a custom action goes through
								// handleCustomAction. Any other URL clears the back stack, loads
								// its page and marks the tab as current.
								if(activity.getCustomActions().contains(jo.get("url").getAsString())) {
									Bundle action = new Bundle();
									action.putString("target", jo.get("url").getAsString());									
									activity.handleCustomAction(action);
								} else {
									((MeatActivity) activity).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
									// Any URL containing "landing" (case-insensitive) is replaced
									// by the environment's base URL plus the framework's home
									// path.
									if (jo.get("url").getAsString().toLowerCase().contains("landing")){
										String baseUrl = MainApplication.ENVIRONMENT == MainApplication.Environment.RELEASE 
												? "http://app-release.example" : "http://app-staging.example";
												((MeatActivity) activity).sendServerRequest(baseUrl + 
														getString(com.cysavio.meat.R.string.bbmeat_app_home_url));
									} else {
										((MeatActivity) activity).sendServerRequest(jo.get("url").getAsString());
									}
									((MeatActivity) activity).setCurrentTab(finalTabNumber);
								}
							}
						}
					});
	
					iosMenuContainer.addView(item, layoutParams);
					// The counter only advances after addView succeeds, so tab numbers stay equal
					// to the container's child indexes even when an item throws.
					tabNumber++;
				} catch (Exception e) {
					BBLog.e(e.toString());
				}
			}
		}

		// Set the tab to be active
		((MeatActivity) activity).setCurrentTab(0);
		// Runs after the tabs are added, restoring wrap-content height when the JSON gave no
		// explicit bar height.
		if (!tabBar.has("size") || tabBar.getAsJsonObject("size") == null || !tabBar.getAsJsonObject("size").has("height")){
			iosMenuContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}
	
	@Override
	public void setCurrentTab(final int newTabNumber){
		// -1 means no tab, and nothing is highlighted before the menu JSON is loaded; in both
		// cases currentTabNumber is left unchanged.
		if (newTabNumber != -1 && !BasicUtil.empty(appMenuJson)){
			LinearLayout iosMenu;
		    JsonParser jp = new JsonParser();

		    ((JsonObject) jp.parse(appMenuJson)).getAsJsonObject("tabBar").getAsJsonArray(
		        "items");

		    iosMenu = ((LinearLayout) findViewById(com.cysavio.meat.R.id.bbmeat_ios_menu));

			// Tab numbers are used directly as child indexes. An index outside the children yields
			// null, which setTabBarImage only logs.
			if (iosMenu != null) {
				//Get the current image, and un-highlight it, then highlight the current tab
				ImageView oldTabImage = (ImageView) iosMenu.getChildAt(currentTabNumber);
				ImageView newTabImage = (ImageView) iosMenu.getChildAt(newTabNumber);
				// Re-selecting the current tab just re-applies its highlighted image; otherwise
				// the old tab is reset before the new one is highlighted.
				if (currentTabNumber == newTabNumber){
					setTabBarImage(newTabImage, true);
				} else {
					setTabBarImage(oldTabImage, false);
					setTabBarImage(newTabImage, true);
				}
			}
			currentTabNumber = newTabNumber;
		}
	}
	
	/**
	 * Picks the normal or selected drawable by matching the view's tag against the six tab tag
	 * strings; a tag matching none of them leaves the image unchanged.
	 */
	private void setTabBarImage(ImageView tabImageView, boolean isSelected){
		if (tabImageView != null && tabImageView.getTag() != null){
			String tabbarTitle = tabImageView.getTag().toString();
			if (tabbarTitle.equals(getResources().getString(R.string.home_tabbar_tag))){
				tabImageView.setImageDrawable(isSelected ? getResources().getDrawable(R.drawable.tab_home_selected) : getResources().getDrawable(R.drawable.tab_home));
			} else if (tabbarTitle.equals(getResources().getString(R.string.flavors_tabbar_tag))){
				tabImageView.setImageResource(isSelected ? R.drawable.tab_flavors_selected : R.drawable.tab_flavors);
			} else if (tabbarTitle.equals(getResources().getString(R.string.share_tabbar_tag))){
				tabImageView.setImageResource(isSelected ? R.drawable.tab_share_selected : R.drawable.tab_share);
			} else if (tabbarTitle.equals(getResources().getString(R.string.find_tabbar_tag))){
				tabImageView.setImageResource(isSelected ? R.drawable.tab_find_selected : R.drawable.tab_find);
			} else if (tabbarTitle.equals(getResources().getString(R.string.card_tabbar_tag))){
				tabImageView.setImageResource(isSelected ? R.drawable.tab_card_selected : R.drawable.tab_card);
			} else if (tabbarTitle.equals(getResources().getString(R.string.more_tabbar_tag))){
				tabImageView.setImageResource(isSelected ? R.drawable.tab_more_selected : R.drawable.tab_more);
			}
		} else {
			// Reached for a null view as well as for an untagged one, for example when a child
			// index is out of range.
			BBLog.e("tab bar image view should have a tag");
		}
	}
}

/*
 * Base for screens that need a signed-in card account: each resume starts a background sign-in
 * with saved credentials when no account data is held and no sign-in is already running. onCreate
 * picks the navigation json, preferring a parseable "com.bb.json" intent extra over the stored
 * one, and writes the result back to CardTabJsonManager. getNavigationIntent forwards that json
 * under the same key to the next screen. Sign-in results land in the shared CardAccountManager,
 * and isLoggedIn only checks whether its pxAccountInformation is non-null.
 */
package com.bravara.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.cysavio.toolkit.util.BasicUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;
import com.bravara.utils.CardTabJsonManager;

public class NativeBaseActivity extends BaseFragmentActivity {

	protected boolean mIsLogggedIn = false;

	/**
	 * Static, so one flag covers all instances and at most one login thread runs at a time in the
	 * process.
	 */
	private static final AtomicBoolean sLoginInProgress = new AtomicBoolean(false);
	
	@Override
	public void onResume() {
		super.onResume();
		
		attemptLoginAsync();
	}
	
	protected void openServerSettingsPage() {
		Intent intent = new Intent(this, MainModalActivity.class);
		intent.putExtra("com.cysavio.meat.APP_MENU_JSON", json.toString());
		intent.putExtra("target", "/Settings");
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
	}
	
	@Override
	protected void openNativeSettingsPage() {
		Intent intent = new Intent(this, NativeSettingsActivity.class);
		intent.putExtra("com.cysavio.meat.APP_MENU_JSON", json.toString());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    try{
		    json = CardTabJsonManager.getInstance().getJson();
	    }
	    catch(Exception e){
	    	BBLog.e("Exception getting card tab json");
	    }
	    
	    try{
	    	String extra = getIntent().getStringExtra("com.bb.json");
		    // A missing extra or malformed JSON throws and is caught, which keeps the json taken
		    // from the manager.
		    JsonObject navJson = new JsonParser().parse(extra).getAsJsonObject();
		    json = navJson;
	    }
	    catch(Exception e){
	    	BBLog.e("Exception getting tab json from intent");
	    }
	    
	    
		// Written back so that later readers of CardTabJsonManager get the json chosen here.
		CardTabJsonManager.getInstance().setJson(json);
		super.onCreate(savedInstanceState);
	}
	
      public Intent getNavigationIntent(Class c){
          Intent i = new Intent(this, c);
          i.putExtra("com.bb.json", json.toString());
          return i;
        }
    
    public static boolean isLoggedIn(){
    	return (CardAccountManager.getInstance().pxAccountInformation != null);
    }
    
    /**
     * Saved credentials are loaded on the main thread before the network sign-in starts on a new
     * thread. A resume while signed out starts a thread unless one is already running.
     */
    protected void attemptLoginAsync(){
    	if(!NativeBaseActivity.isLoggedIn() && sLoginInProgress.compareAndSet(false, true)){
    		CardAccountManager.loadLoginFromPreferences(this);
        	new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						attemptLogin();
					}
					finally{
						// Cleared in finally so an exception from attemptLogin does not block
						// later resumes from starting a login.
						sLoginInProgress.set(false);
					}
				}
        	}).start();
    	}
    }
    
    /**
     * Blocking; it runs on the worker thread. The dialog is shown even when no user name is
     * stored, in which case no sign-in happens and the dialog is dismissed again. Account data and
     * lastAuth change only after signIn returns.
     */
    protected void attemptLogin(){
    
    		if(!isLoggedIn()){
    			try{
        				runOnUiThread(new Runnable(){
        					@Override
        					public void run() {
        				
        						BBProgressDialogManager.getInstance().show(NativeBaseActivity.this);
        					}
        	    	    });
        				CardAccountManager manager = CardAccountManager.getInstance();
        				if(!BasicUtil.empty(manager.userName)){

        			GuestAuthenticationFields fields = new GuestAuthenticationFields();
        			fields.setUsername(manager.userName);
        			fields.setPassword(manager.password);
        					
        			AccountInformation info = PxApiManager.getInstance().getApi().signIn(this, PxApiManager.getInstance().cardCode, fields);
        			manager.pxAccountInformation = info;
        			manager.lastAuth = System.currentTimeMillis();
        			CardAccountManager.saveLastAuthToPreferences(this);
        		}
        		} catch(Exception e){
        			// a failed login leaves the user signed out
        			return;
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
    }
}

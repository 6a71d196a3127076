/*
 * Splash screen that, on each resume, either hands off to the connectivity screen when offline or
 * requests the app menu and home page from the server chosen by the build environment.
 */
package com.bravara.activity;

import android.content.Intent;

import com.cysavio.meat.Connectivity;
import com.cysavio.meat.HttpClientActivity;
import com.cysavio.meat.R;
import com.cysavio.meat.SplashActivity;
import com.bravara.MainApplication;

public class LaunchActivity extends SplashActivity {
    @Override
    protected void onResume() {
        super.onResume();

        if (!isOnline(getApplication())) {

            Intent i = new Intent(this, Connectivity.class);
            i.putExtra("SPLASH", true);
            startActivity(i);
            finish();
        } else {
        	String serverRoot = (MainApplication.ENVIRONMENT == MainApplication.Environment.RELEASE) ?
					"http://release-server.example" : 
        				"http://test-server.example";
        				
            // The menu request goes first, as a component request carrying the configured splash
            // delay; the home request follows with default options.
            sendServerRequest(serverRoot + getString(R.string.bbmeat_app_menu_url), HttpClientActivity.RequestType.COMPONENT, getResources().getInteger(R.integer.splash_delay_ms));

            sendServerRequest(serverRoot + getString(R.string.bbmeat_app_home_url));
        }

    }
}

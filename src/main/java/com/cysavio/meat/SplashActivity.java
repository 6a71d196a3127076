/*
 * Shows the splash layout, resolves the main activity class named in a string resource and
 * publishes the normalised base URL to private shared preferences. handleHttpResponse then fills
 * the main activity intent from successful responses. An app-menu response is only attached to the
 * intent, while any other successful response also starts the main activity and closes the splash
 * screen. The intent built in onCreate is the state the two methods share.
 */
package com.cysavio.meat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.cysavio.toolkit.util.BBLog;
import com.integralblue.httpresponsecache.HttpResponseCache;

import java.io.File;

/**
 * Activity that shows the splash screen and hands the initial response
 * off to the main activity configured in 'bbmeat_app_main_activity'.
 */
public class SplashActivity extends HttpClientActivity
{
    /** extra in main app intent for result code */
    final static String INITIAL_RESULT_CODE = "BB_RESULT_CODE";

    private Class mainActivityClass;
    /**
     * Created in onCreate and filled in handleHttpResponse; it stays null when the class lookup
     * fails.
     */
    private Intent mainAppIntent;
    private String baseUrl;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bbmeat_splash_layout);

        try {
            // The resource must hold a fully qualified class name; Class.forName cannot resolve a
            // short name.
            mainActivityClass = Class.forName( getString(R.string.bbmeat_app_main_activity));
            mainAppIntent = new Intent(this, mainActivityClass);
        } catch (ClassNotFoundException e) {
            String msg = "YOU MUST SUPPLY A FULLY QUALIFIED MAIN ACTIVITY CLASS in String resource 'bbmeat_app_main_activity'!";
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            BBLog.e(msg);
            // Returning here skips the logging, cache and base URL setup below.
            return;
        }

        // logging
        BBLog.getInstance().setLoggingEnabled(getResources().getBoolean(R.bool.bbmeat_debug));

        // Enable HTTP response caching
        if (getResources().getBoolean(R.bool.bbmeat_enable_httpresponsecache)) {
            BBLog.i("Enabling HttpResponseCache");
            enableHttpResponseCache();
        }

        baseUrl = getString(R.string.bbmeat_app_base_url);

        SharedPreferences prefs = getApplication().getSharedPreferences("com.cysavio.meat.Preferences", Context.MODE_PRIVATE);
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        // apply() writes the preference asynchronously without blocking onCreate.
        prefs.edit().putString("base_url", baseUrl).apply();
    }

    @Override
    protected void handleHttpResponse(final int result_code, final String result_type, final String content, final Bundle extras)
    {
        // Only 200 and 304 are handled; any other code leaves the splash screen showing.
        if (result_code == 200 || result_code == 304) {
            boolean app_menu_response = extras.getBoolean("com.cysavio.meat.CALLBACK_PAGE_REQUEST", false);
            // This branch does not start the activity; the bundle stays on the intent and travels
            // with the later initial response.
            if (app_menu_response) {
                extras.putInt("com.cysavio.meat.APP_MENU_RESULT_CODE", result_code);
                extras.putString("com.cysavio.meat.APP_MENU_JSON", content);
                mainAppIntent.putExtra("com.cysavio.meat.APP_MENU_BUNDLE", extras);
            } else {
                mainAppIntent.putExtra(INITIAL_RESULT_CODE, result_code);
                mainAppIntent.putExtra("com.cysavio.RESULT_TYPE", result_type);
                mainAppIntent.putExtra("com.cysavio.HTTP_RESULT", content);
                mainAppIntent.putExtra("com.cysavio.REQUEST_INFO", extras);
                // Copied into a final local so the anonymous Runnable can capture it.
                final Intent main_app_intent = mainAppIntent;

                runOnUiThread(new Runnable(){
                    public void run() {
                        startActivity(main_app_intent);
                        cleanupDialog();
                        // Finishing after startActivity removes the splash screen from the back
                        // stack.
                        finish();
                    }// end run()
                });
            }
        }
    }

    /**
     * Helper method for {@link #onCreate(android.os.Bundle)} to enable HTTP response caching.
     */
    private void enableHttpResponseCache() {
        try {
            // 10 * 1024 * 1024 = 10,485,760 bytes.
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            File httpCacheDir = new File(getApplicationContext().getCacheDir(), "http");
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (Exception e) {
            // Any failure is only logged, and startup continues without a response cache.
            BBLog.e("Failed to set up HTTP caching. ", e);
        }
    }
}

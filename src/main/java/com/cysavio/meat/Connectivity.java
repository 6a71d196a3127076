package com.cysavio.meat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * A class to present the Connectivity information screen
 */
public class Connectivity extends SherlockActivity {

    /**
     * Static and never reset here, so the count carries over to later instances of this screen.
     * Once it has passed 6, they poll at the slower interval from the start.
     */
    private static int CONNECTIVITY_REQUESTS = 0;

    // Its checks and the splash close are dropped when the screen is destroyed
    private final Handler connectionHandler = new Handler();

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbmeat_connectivity);

        final Runnable checkConnection = new Runnable() {

            @Override
            public void run() {

                if (isOnline(getApplication())) {
                    finish();
                } else {

                    // The first check runs 10s after creation. The first seven checks reschedule
                    // every 10s; from the eighth, at 80s, checks run every 60s.
                    if (Connectivity.CONNECTIVITY_REQUESTS > 6) { // limit requests to check
                    											  // connection after a while
                        connectionHandler.postDelayed(this, 1000 * 60);
                    } else { // attempt to check connection state again in 10 seconds
                        connectionHandler.postDelayed(this, 1000 * 10);
                    }
                }

                // Also counts the check that found a connection and finished.
                Connectivity.CONNECTIVITY_REQUESTS++;
            }
        };

        final Runnable splashClose = new Runnable() {

            @Override
            public void run() {
                finish();
            }
        };

        // As a splash screen it closes after 3s without checking connectivity.
        if (getIntent() != null && getIntent().getBooleanExtra("SPLASH", false)) {
            // splash screen delay
            connectionHandler.postDelayed(splashClose, 1000 * 3);
        } else {
            connectionHandler.postDelayed(checkConnection, 1000 * 10);
        }
    }

    @Override
    protected void onDestroy() {
        connectionHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Determine whether or not there is a active connection
     * 
     * @param c
     *            The context
     * @return True if there is an active connection, false otherwise
     */
    public boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as offline.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }
}

/*
 * Plain stand-in for the Google Play services class GooglePlayServicesUtil
 * (com.google.android.gms.common), written for this project; not the real SDK, which is not
 * available here. It reports the services as present so the map path runs.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    /** The "available" result code (ConnectionResult.SUCCESS in the real SDK). */
    private static final int SUCCESS = 0;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }
}

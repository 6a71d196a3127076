/*
 * Gives callers one current position from a LocationManager. The constructor picks a starting fix
 * and registers this object for updates, onLocationChanged overwrites the kept fix, and the
 * getters read it. Callers should check canGetLocation first, since the coordinates read 0 when
 * there is no fix. They should call stopUsingGPS when done so the manager stops calling this
 * object. showSettingsAlert builds its dialog on the same context.
 */
package com.bravara.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * The device's location: the last known GPS fix, else the last known network fix, read at once.
 * Both providers that are on are listened to until stopUsingGPS, and newer fixes replace it.
 */
public class LocationUtils implements LocationListener {

    /**
     * Thresholds given to requestLocationUpdates: at least 60,000 ms between updates and 10 metres
     * of movement.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final Context mContext;
    private final LocationManager mLocationManager;
    /**
     * Set only in the constructor, so a provider turned on or off later does not change it.
     */
    private boolean mCanGetLocation = false;
    /**
     * Null until a last known fix or an update arrives.
     */
    private Location mLocation;

    public LocationUtils(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkOn = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        try {
            if (gpsOn) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
                // A GPS last fix is taken first; it may be null, and then the network fix below is
                // tried.
                mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (networkOn) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
                // Fills the gap only when GPS gave nothing, so a GPS fix is never replaced here.
                if (mLocation == null) {
                    mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
            // True when a provider is on, even if no fix is known yet, so the coordinates may
            // still be 0.
            mCanGetLocation = gpsOn || networkOn;
        } catch (SecurityException e) {
            // location permission not granted
            mCanGetLocation = false;
        }
    }

    /**
     * True when a location provider is on and may be used.
     */
    public boolean canGetLocation() {
        return mCanGetLocation;
    }

    /**
     * 0 while no fix is known.
     */
    public double getLatitude() {
        return mLocation != null ? mLocation.getLatitude() : 0;
    }

    public double getLongitude() {
        return mLocation != null ? mLocation.getLongitude() : 0;
    }

    /**
     * Offers to open the location settings.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle("Location settings")
                .setMessage("Location services are turned off. Do you want to turn them on in Settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    public void stopUsingGPS() {
        // Ends the updates from both providers; the kept fix stays as it was.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates from either provider replace the kept fix, so the most recent one wins,
        // whichever provider sent it.
        mLocation = location;
    }

    /**
     * Status and provider changes are ignored, and mCanGetLocation keeps its constructor value.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

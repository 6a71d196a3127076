package com.cysavio.meat.location;

import android.app.PendingIntent;
import android.location.Criteria;
import android.location.LocationManager;

/**
 * Registers for location updates delivered to a PendingIntent, letting the LocationManager pick
 * the provider that best matches the criteria.
 */
public class BBLocationUpdateRequester {

    private final LocationManager locationManager;

    public BBLocationUpdateRequester(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public void requestLocationUpdates(long minTime, int minDistance, Criteria criteria, PendingIntent pendingIntent) {
        locationManager.requestLocationUpdates(minTime, minDistance, criteria, pendingIntent);
    }
}

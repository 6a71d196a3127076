package com.cysavio.meat.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Finds the last known location across all providers. When the best one found is too old or too
 * inaccurate, a single fresh fix is requested from the best enabled provider and handed to the
 * changed-location listener.
 */
public class BBLastLocationFinder implements ILastLocationFinder {

    private final Context context;
    private final LocationManager locationManager;
    private final Criteria criteria;
    private LocationListener locationListener;

    public BBLastLocationFinder(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    }

    /**
     * minTime is an absolute time in ms: among fixes newer than it the most accurate wins.
     * Without such a fix the newest older one is returned. If the result is older than minTime
     * or less accurate than minDistance metres, a one-shot update is requested for the listener.
     */
    @Override
    public Location getLastBestLocation(int minDistance, long minTime) {
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;

        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null) {
                continue;
            }
            float accuracy = location.getAccuracy();
            long time = location.getTime();
            if (time > minTime && accuracy < bestAccuracy) {
                bestResult = location;
                bestAccuracy = accuracy;
                bestTime = time;
            } else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                bestResult = location;
                bestTime = time;
            }
        }

        if (locationListener != null && (bestTime < minTime || bestAccuracy > minDistance)) {
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                locationManager.requestSingleUpdate(provider, singleUpdateListener, context.getMainLooper());
            }
        }
        return bestResult;
    }

    @Override
    public void setChangedLocationListener(LocationListener locListener) {
        locationListener = locListener;
    }

    @Override
    public void cancel() {
        locationManager.removeUpdates(singleUpdateListener);
    }

    /**
     * Passes the single fresh fix on to the listener, then stops listening.
     */
    protected LocationListener singleUpdateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (locationListener != null && location != null) {
                locationListener.onLocationChanged(location);
            }
            locationManager.removeUpdates(singleUpdateListener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };
}

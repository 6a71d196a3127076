package com.cysavio.meat.location;

import android.location.Location;
import android.location.LocationListener;

/**
 * An interface that defines common methods used to identify the last known
 * location based on a given criteria.
 */
public interface ILastLocationFinder {
    /**
     * Given a minimum distance and time, find the last known user location.
     */
    public Location getLastBestLocation(int minDistance, long minTime);

    /**
     * A location change listener that will be invoked if the last known user location
     * is significantly different from the user's current location.
     */
    public void setChangedLocationListener(LocationListener locListener);

    /**
     * Cancel any background scheduled tasks
     */
    public void cancel();

}

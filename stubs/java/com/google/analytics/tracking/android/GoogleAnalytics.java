/*
 * Plain stand-in for the Google Analytics SDK v2 class GoogleAnalytics
 * (com.google.analytics.tracking.android), written for this project; not the real SDK, which is
 * not available here. It hands out one in-memory Tracker per tracking id.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker();
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }
}

/*
 * Plain stand-in for the Google Analytics SDK v2 class EasyTracker
 * (com.google.analytics.tracking.android), written for this project; not the real SDK, which is
 * not available here. It reads no analytics.xml configuration and tracks no activity sessions;
 * its tracker only keeps the last few hits in memory.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static EasyTracker sInstance;
    private static final Tracker sTracker = new Tracker();

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    /** The default tracker (the one analytics.xml would configure). */
    public static Tracker getTracker() {
        return sTracker;
    }

    /** The real SDK reads its configuration through this context; the stand-in has none. */
    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}

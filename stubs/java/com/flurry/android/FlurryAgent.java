/*
 * Plain stand-in for the Flurry Analytics SDK class FlurryAgent (com.flurry.android), written for
 * this project; not the real SDK, which is not available here. Every call does nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogEvents(boolean logEvents) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void onPageView() {
    }
}

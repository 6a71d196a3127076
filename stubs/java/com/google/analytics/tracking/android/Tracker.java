/*
 * Plain stand-in for the Google Analytics SDK v2 class Tracker
 * (com.google.analytics.tracking.android), written for this project; not the real SDK, which is
 * not available here. Nothing is sent: the tracker keeps the last few hits in memory.
 */
package com.google.analytics.tracking.android;

import java.util.LinkedList;

public class Tracker {

    private static final int KEPT_HITS = 20;

    private final LinkedList<String> mHits = new LinkedList<String>();

    /** The last hits, oldest first, e.g. "event:My Card/Reload/label/null". */
    public synchronized LinkedList<String> getLastHits() {
        return new LinkedList<String>(mHits);
    }

    public void sendView(String appScreen) {
        keep("view:" + appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        keep("event:" + category + "/" + action + "/" + label + "/" + value);
    }

    public void sendTransaction(Transaction transaction) {
        keep("transaction:" + transaction);
    }

    private synchronized void keep(String hit) {
        mHits.add(hit);
        if (mHits.size() > KEPT_HITS) {
            mHits.removeFirst();
        }
    }
}

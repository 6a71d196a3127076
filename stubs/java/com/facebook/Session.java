/*
 * Plain stand-in for the Facebook Android SDK 3.x Session (com.facebook), written for this
 * project; not the real SDK, which is not available here. Sign-in is not rebuilt: no session
 * is ever opened, so nothing reaches Facebook.
 */
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

    /** No session is ever opened here, so there is no active session. */
    public static Session getActiveSession() {
        return null;
    }

    public boolean isOpened() {
        return false;
    }

    public List<String> getPermissions() {
        return Collections.emptyList();
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        throw new UnsupportedOperationException(
                "Session: an attempt was made to request new permissions for a session that is not currently open.");
    }

    public void addCallback(StatusCallback callback) {
        mCallbacks.add(callback);
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final Activity activity;
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }
    }
}

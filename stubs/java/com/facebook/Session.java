/*
 * Plain stand-in for the Facebook Android SDK 3.x Session (com.facebook), written for this
 * project; not the real SDK, which is not available here. Sign-in is not rebuilt: no session
 * is ever opened, so nothing reaches Facebook.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

    /** No session is ever opened here, so there is no active session. */
    public static Session getActiveSession() {
        return null;
    }

    /**
     * Sign-in is not rebuilt: no session opens. The callback is told so at once, with the reason
     * as its exception, and there is no session to return.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        callback.call(new Session(), SessionState.CLOSED, new Exception("Facebook sign-in is not available."));
        return null;
    }

    /** No sign-in screen is ever started here, so there is no answer to take. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public String getAccessToken() {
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

    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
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

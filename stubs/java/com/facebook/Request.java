/*
 * Plain stand-in for the Facebook Android SDK 3.x Request (com.facebook), written for this
 * project; not the real SDK, which is not available here. Sign-in is not rebuilt: no session
 * is ever opened, so nothing reaches Facebook.
 */
package com.facebook;

import android.os.Bundle;

/** A Graph API request; only RequestAsyncTask runs it, and it never reaches the network here. */
public class Request {

    final Session session;
    final String graphPath;
    final Bundle parameters;
    final HttpMethod httpMethod;
    final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public interface Callback {
        void onCompleted(Response response);
    }
}

/*
 * Plain stand-in for the Facebook Android SDK 3.x Response (com.facebook), written for this
 * project; not the real SDK, which is not available here. Sign-in is not rebuilt: no session
 * is ever opened, so nothing reaches Facebook.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject mGraphObject;
    private final FacebookRequestError mError;

    Response(GraphObject graphObject, FacebookRequestError error) {
        mGraphObject = graphObject;
        mError = error;
    }

    /** The parsed answer, or null when the request failed. */
    public GraphObject getGraphObject() {
        return mGraphObject;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}

/*
 * Plain stand-in for the Facebook Android SDK 3.x GraphObject (com.facebook.model), written for this
 * project; not the real SDK, which is not available here. Sign-in is not rebuilt: no session
 * is ever opened, so nothing reaches Facebook.
 */
package com.facebook.model;

import org.json.JSONObject;

/** A Graph API answer, backed by its JSON object. */
public interface GraphObject {
    JSONObject getInnerJSONObject();
}

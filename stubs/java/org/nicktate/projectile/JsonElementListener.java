/*
 * Small replacement for the Projectile library's JsonElementListener (org.nicktate.projectile),
 * written for this project; not the real library, which is not served in a usable form.
 */
package org.nicktate.projectile;

import com.android.volley.VolleyError;
import com.google.gson.JsonElement;

/**
 * Receives a response body parsed as JSON, or the Volley error (an HTTP error status arrives as
 * a VolleyError carrying its networkResponse). Called on the main thread.
 */
public abstract class JsonElementListener {
    public abstract void onResponse(JsonElement response);

    public abstract void onError(VolleyError error);
}

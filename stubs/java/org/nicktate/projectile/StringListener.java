/*
 * Small replacement for the Projectile library's StringListener (org.nicktate.projectile),
 * written for this project; not the real library, which is not served in a usable form.
 */
package org.nicktate.projectile;

import com.android.volley.VolleyError;

/**
 * Receives a response body as text, or the Volley error (an HTTP error status arrives as a
 * VolleyError carrying its networkResponse). Called on the main thread.
 */
public abstract class StringListener {
    public abstract void onResponse(String response);

    public abstract void onError(VolleyError error);
}

/*
 * Plain stand-in for the Google Play services Maps v2 class CameraUpdate
 * (com.google.android.gms.maps), written for this project; not the real SDK, which is not
 * available here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: centre on target at the zoom level. */
public final class CameraUpdate {

    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

/*
 * Plain stand-in for the Google Play services Maps v2 class CameraUpdateFactory
 * (com.google.android.gms.maps), written for this project; not the real SDK, which is not
 * available here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}

/*
 * Plain stand-in for the Google Play services Maps v2 class LatLng
 * (com.google.android.gms.maps.model), written for this project; not the real SDK, which is not
 * available here.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}

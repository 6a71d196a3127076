/*
 * Plain stand-in for the Google Play services Maps v2 class BitmapDescriptorFactory
 * (com.google.android.gms.maps.model), written for this project; not the real SDK, which is not
 * available here.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

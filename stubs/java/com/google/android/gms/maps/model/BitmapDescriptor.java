/*
 * Plain stand-in for the Google Play services Maps v2 class BitmapDescriptor
 * (com.google.android.gms.maps.model), written for this project; not the real SDK, which is not
 * available here.
 */
package com.google.android.gms.maps.model;

/** A marker image, named by its drawable resource. */
public final class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

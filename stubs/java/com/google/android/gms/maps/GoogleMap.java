/*
 * Plain stand-in for the Google Play services Maps v2 class GoogleMap
 * (com.google.android.gms.maps), written for this project; not the real SDK, which is not
 * available here. No map is drawn: the stand-in keeps what the app asks of the map so tests can
 * read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    /** The markers added, in order. */
    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    /** The last camera move asked for, or null. */
    public CameraUpdate lastCameraUpdate;

    GoogleMap() {
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void animateCamera(CameraUpdate update) {
        lastCameraUpdate = update;
    }
}

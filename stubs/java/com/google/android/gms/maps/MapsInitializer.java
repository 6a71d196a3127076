/*
 * Plain stand-in for the Google Play services Maps v2 class MapsInitializer
 * (com.google.android.gms.maps), written for this project; not the real SDK, which is not
 * available here. There is nothing to set up.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}

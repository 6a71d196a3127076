/*
 * Plain stand-in for the Google Play services Maps v2 class SupportMapFragment
 * (com.google.android.gms.maps), written for this project; not the real SDK, which is not
 * available here. No map is drawn: the fragment shows a plain view and holds a recording
 * GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A support-v4 fragment showing a plain view in place of the map. */
public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap();
        return new FrameLayout(inflater.getContext());
    }

    /** The map, or null until the fragment's view has been created. */
    public GoogleMap getMap() {
        return mMap;
    }
}

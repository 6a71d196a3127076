/*
 * A map fragment that adds a given list of markers each time its view is created; the no-argument
 * constructor leaves the list null, so no markers are added.
 */
package com.bravara.widgets;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class SupportMapFragmentWrapper extends SupportMapFragment {

    private List<MarkerOptions> markerOptions = null;

    public SupportMapFragmentWrapper() {
        super();
    }

    public SupportMapFragmentWrapper(List<MarkerOptions> markOpts) {
        super();
        // The list is kept by reference, so changes made to it before the view is created still
        // reach the map.
        markerOptions = markOpts;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (markerOptions != null) {
            for (MarkerOptions mo : markerOptions) {
                getMap().addMarker(mo);
            }
        }
    }
}

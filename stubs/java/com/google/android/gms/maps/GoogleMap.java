package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for the map renderer's map (the map renderer is not served here). A marker is shown by
 * its MapView as the text of its position; there are no tiles, so moving the camera changes
 * nothing on screen.
 */
public final class GoogleMap {

    private final MapView mView;

    GoogleMap(MapView view) {
        mView = view;
    }

    public void addMarker(MarkerOptions options) {
        if (options.getPosition() != null) {
            mView.addMarker(options.getPosition());
        }
    }

    public void moveCamera(CameraUpdate update) {
    }
}

package com.google.android.gms.maps.model;

/**
 * Stand-in for the map renderer's marker description (the map renderer is not served here): it
 * keeps the position, which the stand-in MapView shows as text; the icon is not drawn.
 */
public final class MarkerOptions {

    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}

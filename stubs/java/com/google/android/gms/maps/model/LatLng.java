package com.google.android.gms.maps.model;

/**
 * Stand-in for the map renderer's coordinate pair (the map renderer is not served here).
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

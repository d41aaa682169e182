package com.google.android.gms.maps.model;

/**
 * Stand-in for the map renderer's marker image factory (the map renderer is not served here).
 */
public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}

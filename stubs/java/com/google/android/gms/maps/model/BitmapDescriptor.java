package com.google.android.gms.maps.model;

/**
 * Stand-in for the map renderer's marker image (the map renderer is not served here): an opaque
 * value, since the stand-in map draws no marker images.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}

package com.google.android.gms.maps;

/**
 * Stand-in for the map renderer's camera move (the map renderer is not served here): an opaque
 * value that GoogleMap.moveCamera takes.
 */
public final class CameraUpdate {

    CameraUpdate() {
    }
}

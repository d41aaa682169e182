package com.google.android.gms.maps;

/**
 * Stand-in for the map renderer's ready callback (the map renderer is not served here).
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

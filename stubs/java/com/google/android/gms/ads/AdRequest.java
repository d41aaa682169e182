package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's ad request (the ad service is not served here): an empty request,
 * since the stand-in AdView asks nothing of anyone.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

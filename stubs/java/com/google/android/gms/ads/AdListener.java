package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's banner listener (the ad service is not served here). The
 * stand-in AdView calls only onAdFailedToLoad.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}

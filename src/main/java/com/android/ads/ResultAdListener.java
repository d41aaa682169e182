/*
 * Callbacks AdMobLoader invokes after an ad fails or succeeds to load.
 */
package com.android.ads;

public interface ResultAdListener {
    public void onErrorAd();
    public void onLoadAd();
}

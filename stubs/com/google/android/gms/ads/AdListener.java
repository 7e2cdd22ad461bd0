// Stand-in for the ad SDK's banner listener: the callbacks AdView reports, empty by default.
package com.google.android.gms.ads;

/**
 * The SDK's AdListener also has onAdOpened and onAdClosed; this stub lacks them.
 */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    /**
     * Impression recorded.
     */
    public void onAdImpression() {
    }

    /**
     * Ad loaded.
     */
    public void onAdLoaded() {
    }
}

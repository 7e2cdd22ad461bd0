/*
 * Holds at most one InterstitialAd in a lazily created singleton. put, take and release are
 * synchronized on the instance, so only one take receives a given ad. Later takes get null until
 * the next put.
 */
package fullscreen;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Process-wide holder of the loaded full-screen ad that has not been shown yet. An ad shows once,
 * so take() hands it out and forgets it.
 */
public class AdCache {
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile AdCache instance;

    private InterstitialAd loadedAd;

    private AdCache() {
    }

    public static AdCache getInstance() {
        if (instance == null) {
            synchronized (AdCache.class) {
                if (instance == null) {
                    instance = new AdCache();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces any ad kept before.
     */
    public synchronized void put(InterstitialAd ad) {
        loadedAd = ad;
    }

    /**
     * The kept ad, or null when none is loaded.
     */
    public synchronized InterstitialAd take() {
        InterstitialAd ad = loadedAd;
        loadedAd = null;
        return ad;
    }

    /**
     * Drops the kept ad (MainActivity.onDestroy).
     */
    public synchronized void release() {
        if (loadedAd != null) {
            loadedAd.destroy();
        }
        loadedAd = null;
    }
}

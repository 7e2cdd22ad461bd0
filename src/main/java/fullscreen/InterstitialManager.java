/*
 * A singleton around one full-screen ad. load builds an ad with the fixed unit, reward type and
 * amount, starts loading it with AdManager's request and parks it in AdCache at once. show takes
 * the parked ad and, when there is none or it is not loaded yet, calls load instead of showing.
 * While an ad is on screen it is held in showingAd; its reward goes to the callback, and closing
 * it clears showingAd and loads the next ad.
 */
package fullscreen;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import ads.AdManager;
import analytics.Analytics;
import reward.Reward;
import reward.RewardCallback;

/**
 * Loads the full-screen ad into AdCache and shows it. The request comes from AdManager, so it
 * follows the consent choice at the time of loading. After an ad closes the next one is loaded.
 */
public class InterstitialManager {
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * The reward the ad unit grants for watching to the end.
     */
    private static final String REWARD_TYPE = "banner_reload";
    private static final int REWARD_AMOUNT = 1;

    private static volatile InterstitialManager instance;

    /**
     * The ad on screen, kept so release can close it.
     */
    private InterstitialAd showingAd;

    private InterstitialManager() {
    }

    public static InterstitialManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialManager.class) {
                if (instance == null) {
                    instance = new InterstitialManager();
                }
            }
        }
        return instance;
    }

    public void load() {
        InterstitialAd ad = new InterstitialAd(AD_UNIT_ID, REWARD_TYPE, REWARD_AMOUNT);
        ad.loadAd(AdManager.getInstance().buildAdRequest());
        // The ad is parked before its load finishes; show checks isLoaded before using it.
        AdCache.getInstance().put(ad);
    }

    /**
     * Shows the loaded ad. Without one, nothing shows and one is loaded for the next call.
     */
    public void show(Activity activity, @NonNull RewardCallback callback) {
        InterstitialAd ad = AdCache.getInstance().take();
        // The taken ad is not put back into the cache; load parks a new one for the next call.
        if (ad == null || !ad.isLoaded()) {
            load();
            return;
        }

        showingAd = ad;
        ad.show(activity, new InterstitialAd.Listener() {
            @Override
            public void onUserEarnedReward(String type, int amount) {
                // Exceptions from the callback are caught and logged, so they never escape into
                // the ad's listener.
                try {
                    callback.onReward(new Reward(type, amount));
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Exception", e);
                    Analytics.getInstance().logException(getClass().getName(), e);
                }
            }

            @Override
            public void onAdDismissed() {
                // Cleared so that release does not destroy an ad that has already closed.
                showingAd = null;
                load();
            }
        });
    }

    /**
     * Closes an ad on screen without reward or reload (MainActivity.onDestroy).
     */
    public void release() {
        if (showingAd != null) {
            showingAd.destroy();
        }
        showingAd = null;
    }
}

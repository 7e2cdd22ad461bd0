/*
 * A thin wrapper around the InterstitialManager singleton. Creating it starts loading an ad, and
 * ADD_Chalao later shows that ad with the main activity passed in both argument positions.
 * Exceptions from showing never reach the caller.
 */
package ralrinor.step.counter.weight.loss.track;

import android.util.Log;

import fullscreen.InterstitialManager;

/**
 * The full-screen ad of the Start/Stop button. The ad is loaded when the screen is created and kept
 * in fullscreen.AdCache; MainActivity.onDestroy releases it. Its reward reaches
 * MainActivity.onReward.
 */
public class Meri_Add_Wali_Class {
    private final MainActivity mainActivity;

    public Meri_Add_Wali_Class(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // Loading starts in the constructor so that an ad can be ready by the first tap.
        InterstitialManager.getInstance().load();
    }

    /**
     * Shows the full-screen ad (each Start/Stop tap). A failure is logged and the tap goes on.
     */
    public void ADD_Chalao() {
        try {
            InterstitialManager.getInstance().show(mainActivity, mainActivity);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
            analytics.Analytics.getInstance().logException(getClass().getName(), e);
        }
    }
}

// Stand-in for the ad SDK's full-screen (rewarded interstitial) ad: loadAd keeps the request (no
// network); show opens a real full-screen Dialog with a Close button. Closing with that button
// grants the reward the ad unit was set up with; backing out grants none. Either way the listener
// hears of the dismissal.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

/**
 * The SDK's InterstitialAd is an abstract class, loaded through a static load method that reports
 * to a load callback. This stub is built directly, and its loadAd never fails.
 */
public class InterstitialAd {
    public interface Listener {
        void onUserEarnedReward(String type, int amount);

        void onAdDismissed();
    }

    private final String adUnitId;
    private final String rewardType;
    private final int rewardAmount;
    private AdRequest adRequest;
    private Listener listener;
    private Dialog dialog;

    /**
     * The reward type and amount stand for the ad unit's reward setting, which the real SDK gets
     * from its server.
     */
    public InterstitialAd(String adUnitId, String rewardType, int rewardAmount) {
        this.adUnitId = adUnitId;
        this.rewardType = rewardType;
        this.rewardAmount = rewardAmount;
    }

    public void loadAd(AdRequest request) {
        adRequest = request;
    }

    public boolean isLoaded() {
        return adRequest != null;
    }

    /**
     * An ad shows once: the request is used up.
     */
    public void show(Activity activity, Listener listener) {
        if (!isLoaded()) {
            throw new IllegalStateException("The ad is not loaded.");
        }
        adRequest = null;
        this.listener = listener;

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.DKGRAY);

        TextView text = new TextView(activity);
        text.setText("Ad\n" + adUnitId);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        layout.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        boolean[] rewarded = {false};
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            rewarded[0] = true;
            dialog.dismiss();
        });
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> {
            Listener current = this.listener;
            dialog = null;
            this.listener = null;
            if (current == null) {
                return;
            }
            if (rewarded[0]) {
                current.onUserEarnedReward(rewardType, rewardAmount);
            }
            current.onAdDismissed();
        });
        dialog.show();
    }

    /**
     * Closes a showing ad without reporting to its listener.
     */
    public void destroy() {
        listener = null;
        adRequest = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

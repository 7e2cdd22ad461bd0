/*
 * Turns one banner's ad lifecycle callbacks and its paid-impression revenue reports into analytics
 * events. One instance serves as both the ad listener and the paid-event listener. It keeps only a
 * weak reference to the view, so the listener does not keep the banner alive. Each callback wraps
 * its logging in a try block, so an analytics failure is written to the log instead of escaping
 * into the ad SDK's callback.
 */
package ads;

import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;

import analytics.Analytics;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

public class AdEventTracker extends AdListener implements OnPaidEventListener {
    /**
     * Because the reference is weak, get() can return null once the view has been collected; the
     * mediation lookup checks for this before using it.
     */
    private WeakReference<AdView> adRef;

    public AdEventTracker(AdView adView) {
        adRef = new WeakReference<>(adView);
    }

    @Override
    public void onPaidEvent(AdValue adValue) {
        try {
            Bundle bundle = new Bundle();
            long valueMicros = adValue.getValueMicros();
            String currencyCode = adValue.getCurrencyCode();

            bundle.putLong("value", valueMicros);
            bundle.putString("currency", currencyCode);
            bundle.putInt("precision", adValue.getPrecisionType());
            // The mediation adapter name is added only while the view is still reachable and has
            // response info. Otherwise the event is sent without the "mediation" key.
            if (adRef != null && adRef.get() != null && adRef.get().getResponseInfo() != null) {
                bundle.putString("mediation", adRef.get().getResponseInfo().getMediationAdapterClassName());
            }
            Analytics.getInstance().logEvent("on_ad_paid", bundle);

            // 1 USDが 1.000.000 microsになる。
            if (!"USD".equals(currencyCode)) {
                // The threshold checks below compare raw micros, so they are only meaningful for a
                // single currency. Any other currency code stops here, after the generic
                // on_ad_paid event has already been sent.
                return;
            }

            // The thresholds add up rather than exclude each other. For example, 55000 micros
            // (0.055 USD) passes the 10k, 30k and 50k checks and fires three events.
            if (valueMicros >= 10000) {
                Analytics.getInstance().logSimpleEvent("paid_over_10k");
            }
            if (valueMicros >= 30000) {
                Analytics.getInstance().logSimpleEvent("paid_over_30k");
            }
            if (valueMicros >= 50000) {
                Analytics.getInstance().logSimpleEvent("paid_over_50k");
            }
            if (valueMicros >= 70000) {
                Analytics.getInstance().logSimpleEvent("paid_over_70k");
            }
            if (valueMicros >= 100000) {
                Analytics.getInstance().logSimpleEvent("paid_over_100k");
            }
        } catch (Exception e) {
            // Only this callback also reports the exception to analytics; the other callbacks just
            // write it to the log.
            Log.e(getClass().getName(), "Exception", e);
            Analytics.getInstance().logException(getClass().getName(), e);
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        super.onAdFailedToLoad(adError);

        try {
            Bundle bundle = new Bundle();
            bundle.putInt("code", adError.a());
            bundle.putString("message", adError.c());
            Analytics.getInstance().logEvent("my_on_ad_failed", bundle);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
        }
    }

    @Override
    public void onAdImpression() {
        super.onAdImpression();

        try {
            Analytics.getInstance().logSimpleEvent("my_on_ad_impression");
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
        }
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();

        try {
            Analytics.getInstance().logSimpleEvent("my_on_ad_loaded");
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
        }
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();

        try {
            Analytics.getInstance().logSimpleEvent("my_on_ad_clicked");
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
        }
    }
}

/*
 * Decides when the Mobile Ads SDK starts and whether ad requests ask for non-personalized ads.
 * checkConsent reads the consent result saved by ConsentManager and, if one exists, calls loadAds.
 * ConsentManager's callbacks also call loadAds directly. loadAds records the personalization
 * choice, registers test devices and initializes the SDK once per consent cycle. buildAdRequest
 * later reads the stored flag. createBannerAd and attachAdListeners together give a sized banner
 * wired to an AdEventTracker.
 */
package ads;

import android.app.Activity;
import android.os.Bundle;

import ralrinor.step.counter.weight.loss.track.MainActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.oldsdk.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;

import util.DisplayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AdManager {
    /**
     * Volatile together with the double-checked locking in getInstance, so other threads see a
     * fully constructed instance.
     */
    private static volatile AdManager instance;

    private boolean personalizedAds = true;
    /**
     * Guards initSdk against repeat calls. checkConsent resets it, so initialization runs again
     * after each consent check that reaches loadAds.
     */
    private boolean initialized = false;

    private AdManager() {
    }

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    private void initSdk(MainActivity mainActivity) {
        if (initialized) {
            return;
        }

        u5.b.b(mainActivity, new u5.d_2("YOUR_APP_ID"));
        // The activity is passed as the initialization-complete listener, so work that must wait
        // for SDK start-up belongs in its callback.
        MobileAds.initialize(mainActivity, mainActivity);
        // Set only after both calls return. If either call throws, the flag stays false and a
        // later loadAds tries again.
        initialized = true;
    }

    private void configureTestDevices() {
        List<String> testDeviceIds = new ArrayList<>(Arrays.asList(
                "B3EEABB8EE11C2BE770B684D95219ECB",
                "E0D6F01D04B943A7ADC60AB0E11281EC",
                "59E8CD53EEB3BCFCA6CE21294C8D3A88",
                "5ECEC058836B3208BB7AC3D02F6819E5",
                "375488D7ADD52D6065C73A93159E0A0D",
                "FCE3B4B193F84853E1CDB0BEC6C9D02C",
                "DF4109A77C93B5EBDB1B451FD81956B0",
                "3986381B12027210CCCECB39356C3A10",
                "0D3AF3A5716CA95C28761BF469E44E56",
                "42C53215014A696589C18D5BFE1CB19F",
                "D0A6600DC406DA5959D009B2AA3B65D6",
                "27309849D0EA0AB8ADF08C2F2DFB44E9",
                "1EDA7740D6197AFAF2CD82F1FD12D8C8",
                "B199C23D5ABC203C57F191B83D55A6E4",
                "90C7A8BAC7E5B7BF4818691F810E4459",
                "12BEFBCA4733B9A73EEBAC33C57FBBA9",
                "B50F32380AF7363A8D551BDB988930D3",
                "F02F1A05BCCB0821EF5246856857F03B",
                "B9A5DAF52E4FF8F82B29B8FC00E3558A",
                "B69F173F38D216DE4C5E998D5E2E3D95",
                "1D7D0F4F452850DFA1BDCDA50B7B680D",
                "219AB891B666FCD91E61B5481095FD15",
                "C7EB108EB40D973D79CA817501DB4E12",
                "B199C23D5ABC203C57F191B83D55A6E4",
                "E161F435E4221FA8401AAE07B8CF7B78",
                "821467CE0406021CF04ACC21085C0704",
                "0DD14F0F218F317F648C30831D1EA205",
                "C09E8F9A18B66C2FAF1FB683F4660078",
                "81C675F3CAFDAD92DC666A67CAF540FA",
                "FB4630A2E70E8BA89EB26884626943A5"
        ));

        // Installed as the global request configuration; ad requests from the listed devices
        // receive test ads.
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }

    public AdEventTracker attachAdListeners(AdView adView) {
        AdEventTracker adEventTracker = new AdEventTracker(adView);
        // The same object is registered twice because it implements both listener interfaces.
        adView.setAdListener(adEventTracker);
        adView.setOnPaidEventListener(adEventTracker);
        return adEventTracker;
    }

    public AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // When personalization is off, the AdMob "npa" extra is set to "1" to request
        // non-personalized ads. Otherwise the request carries no extras.
        if (!personalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    public AdView createBannerAd(Activity activity) {
        AdView adView = new AdView(activity);

        String country = Locale.getDefault().getCountry();
        // The ad unit is chosen by the default locale's country; only a country equal to Japan's
        // code takes the first branch.
        if (country != null && country.equals(Locale.JAPAN.getCountry())) {
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        } else {
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        }

        adView.setAdSize(DisplayUtil.getAdSize(activity));
        return adView;
    }

    public void checkConsent(MainActivity mainActivity) {
        // Resetting the flag here means the loadBanner shortcut in loadAds can never fire on this
        // path. Every load reached from here configures test devices and initializes the SDK.
        initialized = false;

        // 0: 未判定, 1: GDPR対象外, 2: GDPR対象
        int savedConsent = ConsentManager.getInstance().getSavedConsent(mainActivity);
        // 0 means no earlier consent result was saved. Nothing loads until the callbacks in
        // ConsentManager.requestConsent call loadAds.
        if (savedConsent == 0) {
            return;
        }

        if (savedConsent == 2) {
            ConsentStatus consentStatus = ConsentManager.getInstance().getConsentStatus(mainActivity);
            switch (consentStatus) {
                case PERSONALIZED:
                    personalizedAds = true;
                    break;
                case NON_PERSONALIZED:
                    personalizedAds = false;
                    break;
                // An UNKNOWN status leaves ads unloaded, the same outcome as the undecided branch
                // in the consent-update failure callback.
                case UNKNOWN:
                    return;
            }
        } else {
            // A saved value of 1 (outside GDPR) takes this branch, as does any other nonzero value
            // except 2.
            personalizedAds = true;
        }
        loadAds(mainActivity, personalizedAds);
    }

    public void loadAds(MainActivity mainActivity, boolean personalizedAds) {
        // Stored before any branch, so buildAdRequest sees the latest choice even when this method
        // returns early.
        this.personalizedAds = personalizedAds;

        // The shortcut applies when a later consent choice turns personalization off after the SDK
        // is already up: only the banner reloads. A personalized call in the same state falls
        // through, and initSdk then returns at once.
        if (!personalizedAds && initialized && mainActivity != null) {
            mainActivity.loadBanner();
            return;
        }

        configureTestDevices();

        // With a null activity, only test devices are configured and the SDK stays uninitialized.
        if (mainActivity != null) {
            initSdk(mainActivity);
        }
    }
}

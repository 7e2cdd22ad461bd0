/*
 * Collects GDPR consent through the consent SDK and turns the outcome into AdManager.loadAds
 * calls. requestConsent asks for a consent info update. Its success callback loads ads or shows
 * the consent form, then saves 1 or 2 under "prev_gdpr_consent"; AdManager.checkConsent reads that
 * value on later launches. The failure callback and the form-closed callback choose personalized
 * or non-personalized loading from whatever status they receive. Each outcome is also logged as an
 * analytics event carrying a small integer code.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import ralrinor.step.counter.weight.loss.track.MainActivity;

import com.google.oldsdk.ads.consent.ConsentForm;
import com.google.oldsdk.ads.consent.ConsentFormListener;
import com.google.oldsdk.ads.consent.ConsentInfoUpdateListener;
import com.google.oldsdk.ads.consent.ConsentInformation;
import com.google.oldsdk.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

import analytics.Analytics;

public class ConsentManager {
    private static volatile ConsentManager instance;

    /**
     * Held in a field so the listener's c callback can reach the form built in showConsentForm.
     * Each call to showConsentForm replaces it.
     */
    private ConsentForm consentForm;

    private ConsentManager() {
    }

    public static ConsentManager getInstance() {
        if (instance == null) {
            synchronized (ConsentManager.class) {
                if (instance == null) {
                    instance = new ConsentManager();
                }
            }
        }
        return instance;
    }

    private void saveConsentStatus(Context context, int consent) {
        // 0 -> 初期値(未定
        // 1 -> GDPR対象外なのでパーソナルな広告を出す
        // 2 -> GDPR対象なので同意状態に応じた処理をする
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("prev_gdpr_consent", consent);
        // apply writes asynchronously, and the value persists across launches.
        editor.apply();
    }

    public int getSavedConsent(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when nothing has been saved, which checkConsent treats as undecided.
        return pref.getInt("prev_gdpr_consent", 0);
    }

    /**
     * Asks for fresh consent info and loads ads accordingly. On failure it falls back to the
     * locally known status, so ads still load once the user has chosen.
     */
    public void requestConsent(MainActivity mainActivity) {
        String[] publisherIds = {"pub-0000000000000000"};
        ConsentInformation consentInformation = ConsentInformation.getInstance(mainActivity);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // When this flag is false, the consent status is not consulted and personalized
                // ads load directly.
                boolean isEeaOrUnknown = ConsentInformation.getInstance(mainActivity).h();
                // Codes logged with consent_success: 0 personalized, 1 non-personalized, 2 form
                // shown, 3 consent not needed.
                int customEvent = 0;
                if (isEeaOrUnknown) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            AdManager.getInstance().loadAds(mainActivity, true);
                            customEvent = 0;
                            break;
                        case NON_PERSONALIZED:
                            AdManager.getInstance().loadAds(mainActivity, false);
                            customEvent = 1;
                            break;
                        default:
                            // 未同意なのでフォームを表示する
                            showConsentForm(mainActivity);
                            customEvent = 2;
                    }
                    // 2 is saved even when the form was only shown. On the next launch,
                    // checkConsent therefore consults the consent status, and if it is still
                    // UNKNOWN, nothing loads.
                    saveConsentStatus(mainActivity, 2);
                } else {
                    AdManager.getInstance().loadAds(mainActivity, true);
                    // Saving 1 lets checkConsent load personalized ads on the next launch without
                    // asking again.
                    saveConsentStatus(mainActivity, 1);
                    customEvent = 3;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("consent", customEvent);
                Analytics.getInstance().logEvent("consent_success", bundle);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // Uses the same codes as the success callback, with PERSONALIZED leaving 0.
                // Nothing is saved here, so the next checkConsent relies on whatever an earlier
                // success stored.
                int customEvent = 0;
                // Since the update failed, the status and flag are read from the consent SDK's
                // locally held information.
                ConsentStatus consentStatus = ConsentInformation.getInstance(mainActivity).b();
                boolean isEeaOrUnknown = ConsentInformation.getInstance(mainActivity).h();
                if (isEeaOrUnknown) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            AdManager.getInstance().loadAds(mainActivity, true);
                            break;
                        case NON_PERSONALIZED:
                            AdManager.getInstance().loadAds(mainActivity, false);
                            customEvent = 1;
                            break;
                        default:
                            // undecided: nothing loads, as in AdManager.checkConsent
                            customEvent = 2;
                    }
                } else {
                    AdManager.getInstance().loadAds(mainActivity, true);
                    customEvent = 3;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("consent", customEvent);
                Analytics.getInstance().logEvent("consent_error", bundle);
            }
        });
    }

    public ConsentStatus getConsentStatus(Context context) {
        return ConsentInformation.getInstance(context).b();
    }

    public boolean isEeaOrUnknown(Context context) {
        return ConsentInformation.getInstance(context).h();
    }

    public void showConsentForm(Activity activity) {
        // For other activity types, mainActivity stays null. loadAds accepts null and then only
        // configures test devices.
        MainActivity mainActivity = null;
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }

        URL url = null;
        try {
            // If construction throws, url stays null and is still passed to the form builder.
            url = new URL("https://privacy.example/privacy-policy.html");
        } catch (MalformedURLException e) {
            Analytics.getInstance().logException(getClass().getName(), e);
            Log.e(getClass().getName(), "MalformedURLException", e);
        }

        MainActivity finalActivity = mainActivity;
        consentForm = new ConsentForm.Builder(activity, url)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Codes logged with consent_select: 0 personalized, 1 non-personalized, -1
                        // for any other status, which loads nothing.
                        int consent = 0;
                        switch (consentStatus) {
                            case PERSONALIZED:
                                AdManager.getInstance().loadAds(finalActivity, true);
                                break;
                            case NON_PERSONALIZED:
                                AdManager.getInstance().loadAds(finalActivity, false);
                                consent = 1;
                                break;
                            default:
                                consent = -1;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putInt("consent", consent);
                        Analytics.getInstance().logEvent("consent_select", bundle);
                    }

                    @Override
                    public void c() {
                        // If this call throws, the exception is reported and ads load personalized
                        // anyway, provided the activity was a MainActivity.
                        try {
                            consentForm.n();
                        } catch (Exception e) {
                            Analytics.getInstance().logException(getClass().getName(), e);
                            Log.e(getClass().getName(), "Exception", e);
                            try {
                                if (finalActivity != null) {
                                    AdManager.getInstance().loadAds(finalActivity, true);
                                }
                            } catch (Exception e2) {
                                Analytics.getInstance().logException(getClass().getName(), e2);
                                Log.e(getClass().getName(), "Exception", e2);
                            }
                        }
                    }
                })
                .j()
                .i()
                .g();
        consentForm.m();
    }
}

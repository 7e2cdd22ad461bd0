// Stand-in for the consent SDK's consent information: keeps the consent status and whether the user
// is in the EEA in SharedPreferences, so both persist. An update (no network) takes the location
// from the device's region, or from the stand-in setter setDebugInEea when a test has set it.
package com.google.oldsdk.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {
    private static final String PREFERENCES_NAME = "stand_in_consent_information";
    private static final String KEY_STATUS = "consent_status";
    private static final String KEY_IN_EEA = "in_eea";
    private static final String KEY_DEBUG_IN_EEA = "debug_in_eea";
    private static final List<String> EEA_COUNTRIES = Arrays.asList("AT", "BE", "BG", "CY", "CZ",
            "DE", "DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU",
            "LV", "MT", "NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK");

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * The state lives in the preferences, so every instance of one app answers alike.
     */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * Reports on the main looper, as the SDK does after its request. Without publisher ids the
     * update fails.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (publisherIds == null || publisherIds.length == 0) {
                listener.onFailedToUpdateConsentInfo("No publisher ids given.");
                return;
            }
            boolean inEea = preferences.contains(KEY_DEBUG_IN_EEA)
                    ? preferences.getBoolean(KEY_DEBUG_IN_EEA, true)
                    : EEA_COUNTRIES.contains(Locale.getDefault().getCountry());
            preferences.edit().putBoolean(KEY_IN_EEA, inEea).apply();
            listener.onConsentInfoUpdated(b());
        });
    }

    /**
     * The stored consent status, UNKNOWN until one is set.
     */
    public ConsentStatus b() {
        return ConsentStatus.valueOf(preferences.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    /**
     * In the EEA, or unknown because no update has found the location yet.
     */
    public boolean h() {
        return preferences.getBoolean(KEY_IN_EEA, true);
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }

    /**
     * Stand-in setter (the SDK's debug geography): the location later updates report.
     */
    public void setDebugInEea(boolean inEea) {
        preferences.edit().putBoolean(KEY_DEBUG_IN_EEA, inEea).apply();
    }
}

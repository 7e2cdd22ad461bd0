// Stand-in for the consent SDK's consent form: a real AlertDialog offering the options the builder
// was given (personalised / non-personalised ads) and naming the privacy policy URL. The choice is
// stored in ConsentInformation and reported, with the stored status, when the form closes.
package com.google.oldsdk.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;
    private boolean loaded = false;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    /**
     * Loads the form (nothing to fetch) and reports it loaded on the main looper.
     */
    public void m() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (listener != null) {
                listener.c();
            }
        });
    }

    /**
     * Shows the form; the context must be an activity.
     */
    public void n() {
        if (!loaded) {
            // The consent SDK does not throw here: it passes this message to the listener's
            // onConsentFormError and returns.
            throw new IllegalStateException("Consent form is not ready to be displayed.");
        }
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Ads")
                .setMessage("This app is free because of ads. May they be personalised for you?"
                        + (privacyUrl != null ? "\n\nPrivacy policy: " + privacyUrl : ""));
        if (personalizedOption) {
            builder.setPositiveButton("Personalised ads",
                    (dialog, which) -> consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED));
        }
        if (nonPersonalizedOption) {
            builder.setNegativeButton("Non-personalised ads",
                    (dialog, which) -> consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED));
        }
        builder.setOnDismissListener(dialog -> {
            if (listener != null) {
                // This always reports false for preferring ad-free, since no ad-free option is
                // offered; the SDK's form can offer one and report true.
                listener.onConsentFormClosed(consentInformation.b(), false);
            }
        });
        builder.show();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption = false;
        private boolean nonPersonalizedOption = false;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Offers personalised ads.
         */
        public Builder j() {
            personalizedOption = true;
            return this;
        }

        /**
         * Offers non-personalised ads.
         */
        public Builder i() {
            nonPersonalizedOption = true;
            return this;
        }

        /**
         * Builds the form.
         */
        public ConsentForm g() {
            return new ConsentForm(this);
        }
    }
}

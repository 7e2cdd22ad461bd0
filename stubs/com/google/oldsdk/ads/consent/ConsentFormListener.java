// Stand-in for the consent SDK's form listener: the callbacks ConsentForm reports, empty by default.
package com.google.oldsdk.ads.consent;

/**
 * Lacks the SDK's opened and error callbacks.
 */
public abstract class ConsentFormListener {
    /**
     * The form has loaded and can be shown.
     */
    public void c() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }
}

// Stand-in for the consent SDK's consent status.
package com.google.oldsdk.ads.consent;

public enum ConsentStatus {
    PERSONALIZED,
    NON_PERSONALIZED,
    UNKNOWN
}

// Stand-in for the ad SDK's response info: the name of the class that served the ad.
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String mediationAdapterClassName;

    public ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    /**
     * Class name of the adapter that served the ad.
     */
    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}

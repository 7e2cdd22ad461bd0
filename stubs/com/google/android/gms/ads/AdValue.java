// Stand-in for the ad SDK's paid-event value: the currency, precision and micros it is built with.
package com.google.android.gms.ads;

public class AdValue {
    private final String currencyCode;
    private final int precisionType;
    private final long valueMicros;

    public AdValue(String currencyCode, int precisionType, long valueMicros) {
        this.currencyCode = currencyCode;
        this.precisionType = precisionType;
        this.valueMicros = valueMicros;
    }

    /**
     * Currency code, e.g. "USD".
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Precision type.
     */
    public int getPrecisionType() {
        return precisionType;
    }

    /**
     * Value in micros (1 unit = 1,000,000 micros).
     */
    public long getValueMicros() {
        return valueMicros;
    }
}

// Stand-in for the ad SDK's load error: the code and message it is built with.
package com.google.android.gms.ads;

/**
 * The SDK reads the code and message through getCode and getMessage, not a and c.
 */
public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Error code.
     */
    public int a() {
        return code;
    }

    /**
     * Error message.
     */
    public String c() {
        return message;
    }
}

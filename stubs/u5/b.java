// Stand-in for the ad SDK's app set-up call: keeps the options it was given (no network).
package u5;

import android.content.Context;

public class b {
    private static volatile d_2 options;

    private b() {
    }

    /**
     * Sets the app up with these options.
     */
    public static void b(Context context, d_2 options) {
        b.options = options;
    }

    public static d_2 getOptions() {
        return options;
    }
}

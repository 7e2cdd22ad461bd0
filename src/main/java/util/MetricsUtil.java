/*
 * Converts step counts into centimetres, using a step length derived from the stored height, and
 * from there into kcal, speed and display units. Every method that takes a Context reads
 * AppSettings on each call, so results follow the current settings.
 */
package util;

import android.content.Context;

/**
 * Derived values from steps and walking time. Distances are in centimetres; the step length follows
 * the user's height.
 */
public class MetricsUtil {
    /**
     * Step length as a share of the height from AppSettings, so a height of 170 gives 70.55 per
     * step.
     */
    private static final float STEP_LENGTH_PER_HEIGHT = 0.415f;

    /**
     * Walking burns about 0.5 kcal per kg and km, on top of about 1.05 kcal per kg and hour at
     * rest; steps counted without a duration get the walking part only.
     */
    public static float calculateKcal(Context context, long steps, long durationMs) {
        AppSettings settings = AppSettings.getInstance(context);
        // Centimetres to km. For example, 6000 steps at 70.55 cm is 4.233 km; at weight 70 with
        // one hour, the result is 70 × (2.1165 + 1.05) = 221.655 kcal.
        double km = calculateDistance(context, steps) / 100000.0;
        // A negative duration is clamped to zero, so it cannot reduce the walking part.
        double hours = Math.max(durationMs, 0) / 3600000.0;
        return (float) (settings.getWeight() * (0.5 * km + 1.05 * hours));
    }

    public static long calculateDistance(Context context, long steps) {
        float stepLength = AppSettings.getInstance(context).getHeight() * STEP_LENGTH_PER_HEIGHT;
        // Multiplies in double and rounds to the nearest centimetre, which keeps large step counts
        // from losing float precision.
        return Math.round(steps * (double) stepLength);
    }

    /**
     * mph for the mile unit, km/h otherwise; 0 without a duration.
     */
    public static float calculateSpeed(Context context, long distanceCm, long durationMs) {
        if (durationMs <= 0) {
            return 0;
        }
        // Every unit except miles gets km/h, including the metres unit.
        int unit = AppSettings.getInstance(context).getDistanceUnit() == 2 ? 2 : 3;
        // For example, 500000 cm over 3600000 ms is 5 km/h.
        return (float) (toDistanceUnit(unit, distanceCm) / (durationMs / 3600000.0));
    }

    /**
     * The distance in the unit: 2 miles, 3 kilometres, metres otherwise.
     */
    public static double toDistanceUnit(int unit, long distanceCm) {
        // The divisors are centimetres per mile, per kilometre and per metre.
        return distanceCm / (unit == 2 ? 160934.4 : unit == 3 ? 100000.0 : 100.0);
    }

    /**
     * " 42 " gives 42. Any failure, null included, gives 0, which cannot be told apart from a real
     * "0".
     */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}

/*
 * Wraps the default SharedPreferences behind one cached instance. Numeric settings are stored as
 * strings and read through getInt with a fallback. The profile, the setup mark and the permission
 * state are written by the app itself. The change flags are one-shot signals that takeFlag reads
 * and clears.
 */
package util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;

/**
 * The user's settings in the default preferences, where the settings screen writes them as
 * strings. The four change flags are set by the settings screen and cleared when read.
 */
public class AppSettings {
    public static final String KEY_SKIN_TYPE = "skin_type";
    public static final String KEY_DISTANCE_UNIT = "distance_unit";
    public static final String KEY_FIRST_DAY = "first_day_of_week";
    public static final String KEY_WEIGHT = "weight";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_SMALL_TITLES = "small_titles";
    private static final String KEY_SETUP_COMPLETE = "setup_complete";
    private static final String KEY_ACTIVITY_PERMISSION = "activity_recognition_granted";

    public static final String FLAG_FIRST_DAY = "flag_first_day_changed";
    public static final String FLAG_VIEW = "flag_view_invalidated";
    public static final String FLAG_PAGER = "flag_pager_changed";
    public static final String FLAG_PREFERENCE = "flag_preference_changed";

    /**
     * Shared formats; in an English locale they give, for example, "12,345", "3.50" and "07".
     */
    public static final DecimalFormat STEPS_FORMAT = new DecimalFormat("#,##0");
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");
    public static final DecimalFormat TIME_FORMAT = new DecimalFormat("00");

    private static AppSettings instance;

    private final Context appContext;
    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        appContext = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Made anew when the application changes, so it never reads another process's preferences.
     */
    public static synchronized AppSettings getInstance(Context context) {
        // Compares application contexts by identity; a different one replaces the cached instance.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /**
     * Writes the default of each setting that has no value yet.
     */
    public static void initDefaults(Context context) {
        SharedPreferences preferences = getInstance(context).preferences;
        String[][] defaults = { { KEY_SKIN_TYPE, "1" }, { KEY_DISTANCE_UNIT, "3" }, { KEY_FIRST_DAY, "2" },
                { KEY_WEIGHT, "60" }, { KEY_HEIGHT, "170" } };
        SharedPreferences.Editor editor = preferences.edit();
        for (String[] entry : defaults) {
            // Only missing keys are written, so values already set survive every call.
            if (!preferences.contains(entry[0])) {
                editor.putString(entry[0], entry[1]);
            }
        }
        editor.apply();
    }

    private int getInt(String key, int defaultValue) {
        // Any parse result of 0 or below falls back to the default, so a stored "0" reads as the
        // default.
        int value = MetricsUtil.parseInt(preferences.getString(key, ""));
        return value > 0 ? value : defaultValue;
    }

    public int getSkinType() {
        return getInt(KEY_SKIN_TYPE, 1);
    }

    public int getDistanceUnit() {
        return getInt(KEY_DISTANCE_UNIT, 3);
    }

    public int getFirstDayOfWeek() {
        return getInt(KEY_FIRST_DAY, 2);
    }

    public float getWeight() {
        // Weight and height are stored as whole numbers and returned as float, e.g. "72" gives
        // 72.0.
        return getInt(KEY_WEIGHT, 60);
    }

    public float getHeight() {
        return getInt(KEY_HEIGHT, 170);
    }

    public boolean isSetupComplete() {
        return preferences.getBoolean(KEY_SETUP_COMPLETE, false);
    }

    public void setProfile(float weightKg, float heightCm) {
        // Rounded to whole units because getInt reads them back as integers, so 72.5 stores "73".
        // The setup mark is applied in the same edit as the profile.
        preferences.edit()
                .putString(KEY_WEIGHT, String.valueOf(Math.round(weightKg)))
                .putString(KEY_HEIGHT, String.valueOf(Math.round(heightCm)))
                .putBoolean(KEY_SETUP_COMPLETE, true)
                .apply();
    }

    public void refreshPermissions(Context context) {
        // Before Android 10 (Q) activity recognition is not a runtime permission, so it counts as
        // granted.
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        preferences.edit().putBoolean(KEY_ACTIVITY_PERMISSION, granted).apply();
    }

    public boolean isActivityRecognitionGranted() {
        // Until refreshPermissions has run, no value is stored and the same version rule gives the
        // answer.
        return preferences.getBoolean(KEY_ACTIVITY_PERMISSION, Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
    }

    public void setFlag(String key) {
        preferences.edit().putBoolean(key, true).apply();
    }

    private boolean takeFlag(String key) {
        // The first caller after setFlag gets true; every later caller gets false until the flag
        // is set again.
        boolean value = preferences.getBoolean(key, false);
        if (value) {
            preferences.edit().remove(key).apply();
        }
        return value;
    }

    public boolean isFirstDayChanged() {
        return takeFlag(FLAG_FIRST_DAY);
    }

    public boolean isViewInvalidated() {
        return takeFlag(FLAG_VIEW);
    }

    public boolean isPagerChanged() {
        return takeFlag(FLAG_PAGER);
    }

    public boolean isPreferenceChanged() {
        return takeFlag(FLAG_PREFERENCE);
    }

    public static boolean useSmallTitles() {
        // Reads only through an instance already made by getInstance, and returns false before
        // that.
        return instance != null && instance.preferences.getBoolean(KEY_SMALL_TITLES, false);
    }
}

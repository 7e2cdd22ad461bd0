/*
 * Keeps the counts and the first launch day in static fields, shared by every caller in the
 * process. Each public method is synchronized and calls load first. load reads the fields again
 * only when the application's preferences object is not the one it last read, so increments held
 * in memory survive from call to call. save must be called to persist them, and it writes into the
 * same object load used.
 */
package analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the app's launches and sent inquiries and keeps the day of the first launch, for the
 * evaluation and rate prompts. track* change the counts in memory; save writes them to the
 * "session_tracker" preferences. The counts are read again whenever the preferences object
 * changes (a new process or, in tests, a new application).
 */
public class SessionTracker {

    private static final String PREFS_NAME = "session_tracker";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_INQUIRY_COUNT = "inquiry_count";
    private static final String KEY_FIRST_LAUNCH_DAY = "first_launch_day";

    /**
     * The preferences instance the static fields were read from. It is null until the first load,
     * so the first call always reads.
     */
    private static SharedPreferences loadedFrom;
    private static int launchCount;
    private static int inquiryCount;
    private static long firstLaunchDay;

    private SessionTracker() {
    }

    private static void load(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The check compares identity. The same object means the fields already hold its values,
        // possibly with unsaved increments that reading again would discard.
        if (prefs == loadedFrom) {
            return;
        }
        loadedFrom = prefs;
        launchCount = prefs.getInt(KEY_LAUNCH_COUNT, 0);
        inquiryCount = prefs.getInt(KEY_INQUIRY_COUNT, 0);
        // -1 stands for "no launch yet", which trackLaunch tests with < 0.
        firstLaunchDay = prefs.getLong(KEY_FIRST_LAUNCH_DAY, -1);
    }

    /**
     * One more launch; the first one also sets the first launch day (a day number).
     */
    public static synchronized void trackLaunch(Context context) {
        load(context);
        launchCount++;
        if (firstLaunchDay < 0) {
            firstLaunchDay = timeutil.TimeUtils.today();
        }
    }

    public static synchronized void trackInquiry(Context context) {
        load(context);
        inquiryCount++;
    }

    public static synchronized void save(Context context) {
        load(context);
        // apply writes asynchronously. Meanwhile the getters keep returning the in-memory fields.
        loadedFrom.edit()
                .putInt(KEY_LAUNCH_COUNT, launchCount)
                .putInt(KEY_INQUIRY_COUNT, inquiryCount)
                .putLong(KEY_FIRST_LAUNCH_DAY, firstLaunchDay)
                .apply();
    }

    public static synchronized int getLaunchCount(Context context) {
        load(context);
        return launchCount;
    }

    public static synchronized int getInquiryCount(Context context) {
        load(context);
        return inquiryCount;
    }

    /**
     * The day number of the first launch, or -1 before any launch.
     */
    public static synchronized long getFirstLaunchDay(Context context) {
        load(context);
        return firstLaunchDay;
    }
}

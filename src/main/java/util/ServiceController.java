/*
 * Keeps two views of the pedometer service in step: an in-memory flag for what this process last
 * did, and the persisted "is_start" wish. startService and stopService update both. isRunning
 * prefers the flag and otherwise asks ActivityManager. checkState compares the wish with
 * isRunning, then starts or stops the service to match and logs the choice through recordAction.
 * Each call takes its own Context, while the running-services query uses the stored application
 * context.
 */
package util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

import analytics.Analytics;

import app.stats.PreferenceStore;

import ralrinor.step.counter.weight.loss.track.service.PedometerService;

/**
 * Starts and stops PedometerService and records the wanted state as "is_start" in the
 * "service_state" preferences, which RestartServiceReceiver reads after an update.
 */
public class ServiceController {
    private static final String TAG = "ServiceController";
    private static final String PREFERENCES_NAME = "service_state";
    private static final String KEY_IS_START = "is_start";
    private static final String KEY_LAST_ACTION = "last_action";

    /**
     * Replaced whenever getInstance sees a different application context. Access is guarded by the
     * synchronized getInstance.
     */
    private static ServiceController instance;

    /**
     * Compared by identity in getInstance, and used for the running-services query in isRunning.
     */
    private final Context appContext;
    /* What this process last did to the service; null until it starts or stops it. */
    private Boolean running;

    private ServiceController(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * A new application context (a new process, or a new test application) gets a new instance,
     * so the running state of an earlier one is not carried over.
     */
    public static synchronized ServiceController getInstance(Context context) {
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != appContext) {
            instance = new ServiceController(appContext);
        }
        return instance;
    }

    /**
     * Starts the service in the foreground. The state is recorded only when the start call
     * succeeded; fromAlarm is kept as "is_start_from_alarm" in the preference store.
     */
    public void startService(Context context, boolean fromAlarm) {
        try {
            // On API 26 and above, the service must call startForeground soon after being started.
            // If the call throws, for example because of background start limits, nothing is
            // recorded.
            ContextCompat.startForegroundService(context, new Intent(context, PedometerService.class));
        } catch (Exception e) {
            Analytics.getInstance().logException(TAG, e);
            Log.e(TAG, "Exception", e);
            return;
        }
        // The flag and the preference change only after a start that did not throw, so a failed
        // start leaves the earlier record for checkState to act on.
        this.running = true;
        getStatePreferences(context).edit().putBoolean(KEY_IS_START, true).apply();
        // Kept in a store separate from "is_start". checkState reads it back when it restarts the
        // service.
        new PreferenceStore(context).putBoolean("is_start_from_alarm", fromAlarm);
    }

    public void stopService(Context context) {
        try {
            context.stopService(new Intent(context, PedometerService.class));
        } catch (Exception e) {
            Analytics.getInstance().logException(TAG, e);
            Log.e(TAG, "Exception", e);
        }
        // A stop is recorded even when stopService threw, so the wish always becomes stopped.
        this.running = false;
        getStatePreferences(context).edit().putBoolean(KEY_IS_START, false).apply();
    }

    /**
     * What this process last did decides; before that, the system's list of this app's running
     * services (a service the system recreated after the process was killed).
     */
    public boolean isRunning() {
        // Once set, the flag wins over the system even if the service later died. Only a new
        // instance falls back to the query.
        if (this.running != null) {
            return this.running;
        }
        try {
            ActivityManager activityManager = (ActivityManager) this.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            // On recent API levels this list holds only the caller's own services, which is all
            // the loop needs.
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            ComponentName name = new ComponentName(this.appContext, PedometerService.class);
            for (ActivityManager.RunningServiceInfo info : services) {
                // The service must have been started, not merely bound.
                if (name.equals(info.service) && info.started) {
                    return true;
                }
            }
        } catch (Exception e) {
            Analytics.getInstance().logException(TAG, e);
            Log.e(TAG, "Exception", e);
        }
        // A failed query counts as not running.
        return false;
    }

    /**
     * True until a start or stop has ever been recorded: the user has not started counting yet.
     */
    public boolean isFirstRun(Context context) {
        // Tests only whether the key exists, so a recorded stop also ends the first run.
        return !getStatePreferences(context).contains(KEY_IS_START);
    }

    /**
     * Makes the service match the recorded state: a service recorded as started but not running
     * is started again (keeping its from-alarm flag), one running against a recorded stop is
     * stopped. where names the caller in the logged action.
     */
    public void checkState(Context context, String where) {
        boolean isStart = getStatePreferences(context).getBoolean(KEY_IS_START, false);
        // Within one process, after startService or stopService this is the flag, not the system's
        // list.
        boolean isRunning = isRunning();
        if (isStart && !isRunning) {
            // The action name joins the direction with the caller's tag, for example "restart_" +
            // where.
            recordAction(context, "restart_" + where);
            startService(context, new PreferenceStore(context).getBoolean("is_start_from_alarm", false));
        } else if (!isStart && isRunning) {
            recordAction(context, "stop_" + where);
            stopService(context);
        }
    }

    public void recordAction(Context context, String action) {
        Analytics.getInstance().logServiceAction(action);
        // Only the latest action is kept; each call overwrites the one before.
        getStatePreferences(context).edit().putString(KEY_LAST_ACTION, action).apply();
    }

    /**
     * A private file separate from the default preferences that the other settings use.
     */
    private static SharedPreferences getStatePreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}

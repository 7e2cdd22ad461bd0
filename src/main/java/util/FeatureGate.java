/*
 * Decides whether to interrupt the user with a dialog that leads to the exact-alarm settings page.
 * isAlarmBlocked combines the auto start/stop switches from the default preferences with
 * AlarmReceiver's permission check. check adds the quiet and force flags and a remembered "Later"
 * choice, and the dialog's positive button calls openAlarmSettings. Nothing is cached, so every
 * call rereads the preferences.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import ralrinor.step.counter.weight.loss.track.R;
import ralrinor.step.counter.weight.loss.track.service.AlarmReceiver;

/**
 * Gates the features that need a permission the user grants in system settings. The one gated
 * feature is auto start/stop: from API 31 its alarms are only set with the exact-alarm permission
 * (AlarmReceiver.canScheduleAlarms), so while auto start or auto stop is on without it, a dialog
 * leads to that settings page.
 */
public class FeatureGate {

    /**
     * Written only by the dialog's "Later" button and never cleared here, so after "Later" only a
     * forced check can show the dialog again.
     */
    private static final String KEY_DECLINED = "feature_gate_alarm_declined";

    /**
     * Private constructor, since the class holds only static methods.
     */
    private FeatureGate() {
    }

    /**
     * True when a gated feature is on but cannot work.
     */
    static boolean isAlarmBlocked(Context context) {
        // Below API 31 no permission is needed, so nothing is blocked whatever the switches say.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Either switch alone is enough. Both default to off when they were never set.
        boolean autoOn = prefs.getBoolean("auto_start", false) || prefs.getBoolean("auto_stop", false);
        return autoOn && !AlarmReceiver.canScheduleAlarms(context);
    }

    /**
     * Shows the exact-alarm dialog when auto start/stop is blocked; true when it was shown (it
     * then takes the place of the rate prompts). quiet shows nothing. Once the user chose "Later"
     * the dialog is shown again only with force.
     */
    public static boolean check(final Activity activity, boolean force, boolean quiet) {
        // quiet is tested first, so a quiet call never touches preferences. A state that is not
        // blocked returns false even when force is set.
        if (quiet || !isAlarmBlocked(activity)) {
            return false;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!force && prefs.getBoolean(KEY_DECLINED, false)) {
            return false;
        }
        // The buttons act later, when the user taps them. check returns true as soon as the dialog
        // is shown, before any choice is made.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.firstrun_alarm_title)
                .setMessage(R.string.firstrun_alarm_message)
                .setPositiveButton(R.string.firstrun_alarm_allow, (dialog, which) -> openAlarmSettings(activity))
                .setNegativeButton(R.string.firstrun_later,
                        (dialog, which) -> prefs.edit().putBoolean(KEY_DECLINED, true).apply())
                .show();
        // Logged once for each time the dialog is shown, whichever button the user then picks.
        analytics.Analytics.getInstance().logPopupEvent("exact_alarm");
        return true;
    }

    private static void openAlarmSettings(Activity activity) {
        try {
            // The package URI points the settings screen at this app's own entry.
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // If the device has no such settings screen, the error is only logged and nothing is
            // retried.
            analytics.Analytics.getInstance().logException("FeatureGate", e);
            Log.e("FeatureGate", "Exception", e);
        }
    }
}

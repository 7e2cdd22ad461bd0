/*
 * After an app update, moves old preference values into PreferenceStore, restarts the step service
 * if it was running and re-arms the auto-start and auto-stop alarms. onReceive reacts only to
 * MY_PACKAGE_REPLACED and runs these three steps in that order under a short wake lock. As a
 * result the restarted service reads settings that are already migrated. migrateSafely and
 * restartIfStarted are public static, so the same steps can be run from elsewhere.
 */
package ralrinor.step.counter.weight.loss.track.service;

import analytics.Analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import app.stats.PreferenceStore;

import util.MetricsUtil;
import util.ServiceController;

public class RestartServiceReceiver extends BroadcastReceiver {
	/**
	 * Created anew for each broadcast and held up to 3000 ms during onReceive.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Catches and logs any exception from the migration, so a failed migration does not stop the
	 * restart and alarm steps that follow it in onReceive.
	 */
	public static void migrateSafely(Context context) {
		try {
			migrateV60Preferences(context);
		} catch(Exception ex) {
			Analytics.getInstance().logException(TAG, ex);
			Log.e(TAG, "Exception", ex);
		}
	}

	/**
	 * type selects how the old value is read: 0 boolean, 1 int, 2 long, 3 string parsed as an
	 * integer, so "50" is stored as 50L; types 1 to 3 all end as longs. Keys not present are
	 * skipped, and a copied key is removed from the old preferences.
	 */
	private static void migratePreference(int type, SharedPreferences boot_preferences, PreferenceStore preferenceStore,
										  String key) {
		if(boot_preferences.contains(key)) {
			if(type == 0) {
				preferenceStore.putBoolean(key, boot_preferences.getBoolean(key, false));
			}
			else if(type == 1) {
				preferenceStore.putLong(key, boot_preferences.getInt(key, 0));
			}
			else if(type == 2) {
				preferenceStore.putLong(key, boot_preferences.getLong(key, 0));
			}
			else if(type == 3) {
				preferenceStore.putLong(key, MetricsUtil.parseInt(boot_preferences.getString(key, "")));
			}

			SharedPreferences.Editor editor = boot_preferences.edit();
			editor.remove(key);
			editor.apply();
		}
	}

	/* Moves the old default preferences into the preference store once */
	private static void migrateV60Preferences(Context context) {
		final String key_version_complete = "complete_v60";
		SharedPreferences boot_preferences;
		boot_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if(boot_preferences.contains(key_version_complete)) {
			return;
		}

		PreferenceStore preferenceStore = new PreferenceStore(context);
		migratePreference(0, boot_preferences, preferenceStore, "energy_saving");
		migratePreference(0, boot_preferences, preferenceStore, "hardware_saving");
		migratePreference(3, boot_preferences, preferenceStore, "sensitivity");
		migratePreference(3, boot_preferences, preferenceStore, "sensitivity_saving");
		migratePreference(0, boot_preferences, preferenceStore, "sleep");
		migratePreference(1, boot_preferences, preferenceStore, "sleep_max_interval");
		migratePreference(0, boot_preferences, preferenceStore, "sleep_correction");
		migratePreference(0, boot_preferences, preferenceStore, "is_start_from_alarm");
		migratePreference(2, boot_preferences, preferenceStore, "last_date_check_acc");
		migratePreference(0, boot_preferences, preferenceStore, "error_sensor_check");

		// The marker is written only after every key, so an interrupted migration runs again; keys
		// already moved are gone from the old preferences and are skipped on that run.
		SharedPreferences.Editor editor_version_complete = boot_preferences.edit();
		editor_version_complete.putBoolean(key_version_complete, true);
		editor_version_complete.apply();
	}

	private void initWakeLock(Context context) {
		PowerManager powerManager;
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"ralrinor.step.counter.weight.loss.track:restart");
	}

	public static void restartIfStarted(Context context) {
		SharedPreferences service_state;
		service_state = context.getSharedPreferences("service_state",
				Context.MODE_PRIVATE);

		// Defaults to false, so with no saved state the service is not started.
		boolean is_start = service_state.getBoolean("is_start", false);
		if(!is_start) {
			Log.d(TAG, "stop state");
			return;
		}

		try {
			Analytics.getInstance().logEvent("on_restart_start");
		} catch(Exception e) {
			Log.e(TAG, "Exception", e);
		}
		ServiceController.getInstance(context.getApplicationContext()).startService(context, true);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		initWakeLock(context);
		wakeLock.acquire(3000);

		try {
			Analytics.init(context.getApplicationContext());
		} catch(Exception e) {
			Log.e(TAG, "Exception", e);
		}

		try {
			final String action = intent.getAction();
			if("android.intent.action.MY_PACKAGE_REPLACED".equals(action)) {
				Log.d(getClass().getName(), "receive update");
				migrateSafely(context);

				restartIfStarted(context);

				AlarmReceiver.rescheduleAlarms(context.getApplicationContext());
			}
		} catch(Exception e) {
			Analytics.getInstance().logException(getClass().getName(), e);
			Log.e(getClass().getName(), "Exception", e);
		}
		wakeLock.release();
	}

	private static final String TAG = "RestartServiceReceiver";
}

/*
 * Schedules and handles the daily auto-start and auto-stop alarms for the step counting service.
 * rescheduleAlarms reads the chosen times and on/off switches from the default preferences. It
 * cancels both alarms and sets each enabled one again as an exact wake-up alarm. When an alarm
 * fires, onReceive starts or stops the service through ServiceController and then calls
 * rescheduleAlarms, so each firing arms the next one. The start alarm is tied to request code 3050
 * and the stop alarm to 3051, each with its own action string, so cancel and set build matching
 * PendingIntents.
 */
package ralrinor.step.counter.weight.loss.track.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import analytics.Analytics;

import util.AlarmIntents;
import util.MetricsUtil;
import util.ServiceController;

import timeutil.TimeUtils;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Created anew in each onReceive call and held for at most 3 seconds while the broadcast is
	 * handled.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Below API 31 exact alarms need no permission check, so this returns true; from API 31 it
	 * asks AlarmManager whether the app may set exact alarms.
	 */
	public static boolean canScheduleAlarms(Context context) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			return true;
		}
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		return alarmManager.canScheduleExactAlarms();
	}

	/**
	 * The request code and action must equal the pair setAlarm uses, since AlarmManager matches
	 * the PendingIntent by them; any other pair would leave the scheduled alarm in place.
	 */
	private static void cancelAlarm(Context context, boolean is_start) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		PendingIntent pendingIntent = null;
		final int request_id;
		final String action;
		if(is_start) {
			request_id = 3050;
			action = "ralrinor.step.counter.weight.loss.track.ALARM_AUTO_START";
		}
		else {
			request_id = 3051;
			action = "ralrinor.step.counter.weight.loss.track.ALARM_AUTO_STOP";
		}

		Intent alarm = new Intent(context.getApplicationContext(), AlarmReceiver.class);
		alarm.setAction(action);
		pendingIntent = AlarmIntents.getBroadcast(context.getApplicationContext(), request_id, alarm);

		alarmManager.cancel(pendingIntent);
	}

	private void initWakeLock(Context context) {
		PowerManager powerManager;
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"ralrinor.step.counter.weight.loss.track:alarm");
	}

	/**
	 * Expects a fixed "HH:MM" layout: the hour is taken from characters 0 and 1 and the minute
	 * from characters 3 and 4, so "07:00" gives {7, 0}. A string shorter than five characters
	 * throws StringIndexOutOfBoundsException.
	 */
	public static int[] parseTime(String timeStr) {
		String hourStr = timeStr.substring(0, 2);
		String minuteStr = timeStr.substring(3, 5);
		return new int[] { MetricsUtil.parseInt(hourStr), MetricsUtil.parseInt(minuteStr) };
	}

	public static void rescheduleAlarms(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		String startTimeStr = sharedPreferences.getString("auto_start_time", "07:00");
		String stopTimeStr = sharedPreferences.getString("auto_stop_time", "22:00");
		final boolean startEnabled = sharedPreferences.getBoolean("auto_start", false);
		final boolean stopEnabled = sharedPreferences.getBoolean("auto_stop", false);

		int[] startTime = parseTime(startTimeStr);
		int startHour = startTime[0];
		int startMinute = startTime[1];

		int[] stopTime = parseTime(stopTimeStr);
		int stopHour = stopTime[0];
		int stopMinute = stopTime[1];

		// Both alarms are cancelled first so that a switched-off alarm does not stay scheduled;
		// only the enabled ones are set again below.
		cancelAlarm(context, true);
		cancelAlarm(context, false);

		if(startEnabled) {
			setAlarm(context, true, startHour, startMinute);
		}
		if(stopEnabled) {
			setAlarm(context, false, stopHour, stopMinute);
		}
	}

	@SuppressLint("NewApi")
	private static void setAlarm(Context context, boolean is_start, int hour, int minute) {
		// Without exact-alarm permission on API 31+ this returns quietly, and the alarm stays
		// unset until a later rescheduleAlarms call.
		if(!canScheduleAlarms(context)) {
			return;
		}

		PendingIntent pendingIntent = null;
		final int request_id;
		final String action;
		if(is_start) {
			request_id = 3050;
			action = "ralrinor.step.counter.weight.loss.track.ALARM_AUTO_START";
		}
		else {
			request_id = 3051;
			action = "ralrinor.step.counter.weight.loss.track.ALARM_AUTO_STOP";
		}

		Intent alarm = new Intent(context.getApplicationContext(), AlarmReceiver.class);
		alarm.setAction(action);
		pendingIntent = AlarmIntents.getBroadcast(context.getApplicationContext(), request_id, alarm);

		// Wall clock milliseconds from TimeUtils.getNextTime for the chosen hour and minute, used
		// with RTC_WAKEUP so the device wakes for it.
		final long trigger_time = TimeUtils.getNextTime(hour, minute);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// From API 23, setExactAndAllowWhileIdle lets the alarm fire while the device is in Doze;
		// setExact is the older call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger_time, pendingIntent);
		}
		else {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, trigger_time, pendingIntent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		initWakeLock(context);
		// The 3000 ms timeout keeps the device awake while the service is started or stopped, and
		// lets the lock lapse on its own if release is never reached.
		wakeLock.acquire(3000);

		// Analytics failures are only logged, so they cannot keep the alarm action below from
		// running.
		try {
			Analytics.init(context.getApplicationContext());
		} catch(Exception e) {
			Log.e(getClass().getName(), "Exception", e);
		}
		try {
			final String action = intent.getAction();
			if("ralrinor.step.counter.weight.loss.track.ALARM_AUTO_START".equals(action)) {
				Log.d(getClass().getName(), "alarm start");
				final Context app_context = context.getApplicationContext();
				try {
					Analytics.getInstance().logEvent("on_alarm_start");
				} catch(Exception e) {
					Log.e(getClass().getName(), "Exception", e);
				}
				ServiceController.getInstance(app_context).recordAction(app_context, "alarm_start");
				ServiceController.getInstance(app_context).startService(app_context, true);

				// An exact alarm fires once, so the next alarm is set here from the saved time.
				rescheduleAlarms(context.getApplicationContext());
			}
			else if("ralrinor.step.counter.weight.loss.track.ALARM_AUTO_STOP".equals(action)) {
				Log.d(getClass().getName(), "alarm stop");
				final Context app_context = context.getApplicationContext();
				try {
					Analytics.getInstance().logEvent("on_alarm_stop");
				} catch(Exception e) {
					Log.e(getClass().getName(), "Exception", e);
				}
				ServiceController.getInstance(app_context).recordAction(app_context, "alarm_stop");
				ServiceController.getInstance(app_context).stopService(app_context);

				// Implicit broadcast with no target package, telling any registered receiver that
				// the service was stopped by the alarm.
				Intent stop_intent = new Intent();
				stop_intent.setAction("ralrinor.step.counter.weight.loss.track.NOTIFY_SERVICE_STOP");
				context.sendBroadcast(stop_intent);

				rescheduleAlarms(context.getApplicationContext());
			}
		} catch(Exception e) {
			Analytics.getInstance().logException(getClass().getName(), e);
			Log.e(getClass().getName(), "Exception", e);
		}
		wakeLock.release();
	}

	/**
	 * True on API 31 and later; PedometerService uses it to turn sleep mode off there.
	 */
	public static boolean isExactAlarmApi() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	}
}

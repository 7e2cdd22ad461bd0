/*
 * Runs the step counting foreground service, which counts either through the hardware step counter
 * (StepCounterSensor) or through PedometerListener, as chosen by the hardwareMode field. onCreate
 * posts the foreground notification, reads settings from PreferenceStore and starts the chosen
 * counter. It then arms an hourly repeating alarm, registers actionReceiver and broadcasts
 * COMPLETE_SERVICE_START. actionReceiver forwards day count requests, edits, clock changes, hourly
 * ticks, screen events and settings changes to the active counter. Only the object for the current
 * mode is set up, so calls on listener or stepCounter are guarded by hardwareMode or by the
 * receiver's filter. onDestroy stops the counter, unregisters the receiver, cancels the hourly
 * alarm and releases the wake lock.
 */
package ralrinor.step.counter.weight.loss.track.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import analytics.Analytics;

import ralrinor.step.counter.weight.loss.track.MainActivity;
import ralrinor.step.counter.weight.loss.track.R;
import ralrinor.step.counter.weight.loss.track.util.PedometerListener;

import app.stats.PreferenceStore;

import stepsensor.StepCounterSensor;

import util.AlarmIntents;
import helper.SensorSupport;
import util.DialogHelper;

import timeutil.TimeUtils;

public class PedometerService extends Service {
	/**
	 * Partial wake lock created once in onCreate; it is held in listener mode and on devices
	 * matched by isHuaweiMarshmallow, and left released in hardware mode otherwise.
	 */
	private PowerManager.WakeLock wakeLock;

	private StepCounterSensor stepCounter;
	protected PedometerListener listener;
	/**
	 * True when stepCounter is the active counter, false when listener is; it decides where each
	 * receiver event goes and which actions the receiver filters in.
	 */
	private boolean hardwareMode;

	/**
	 * API 21+ uses the platform Notification.Builder, and older versions fall back to
	 * NotificationCompat with the launcher icon; both post under notification id 1564 through
	 * startForeground.
	 */
	@SuppressLint("NewApi")
	private void showForegroundNotification() {
		final int BuildVersionInt = Build.VERSION.SDK_INT;
		if(BuildVersionInt >= Build.VERSION_CODES.LOLLIPOP) {
			Notification.Builder notificationBuilder = new Notification.Builder(this);

			// From API 26 a notification must belong to a channel, here one with IMPORTANCE_NONE;
			// the builder is replaced by one bound to that channel, so the title is set only on
			// the older path.
			if(BuildVersionInt >= Build.VERSION_CODES.O) {
				CharSequence name = getResources().getString(R.string.app_name);
				NotificationChannel notificationChannel
						= new NotificationChannel("Pedometer Service", name, NotificationManager.IMPORTANCE_NONE);
				NotificationManager notificationManager
						= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(notificationChannel);
				notificationBuilder = new Notification.Builder(this, "Pedometer Service");
			}
			else {
				notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
			}

			Intent intent = new Intent(this, MainActivity.class);
			notificationBuilder.setContentIntent(AlarmIntents.getActivity(this, 4050, intent));

			// VISIBILITY_SECRET keeps the notification off the lock screen.
			notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);

			notificationBuilder.setColor(this.getResources().getColor(R.color.notificationBackground));
			// On API 24+ the resource colour set above is replaced by the fixed RGB value 47, 170,
			// 255.
			if(BuildVersionInt >= Build.VERSION_CODES.N) {
				notificationBuilder.setColor(Color.argb(255, 47, 170, 255));
			}
			notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setWhen(System.currentTimeMillis());

			startForeground(1564, notificationBuilder.build());
		}
		else {
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

			notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));

			Intent intent = new Intent(this, MainActivity.class);
			notificationBuilder.setContentIntent(AlarmIntents.getActivity(this, 4050, intent));

			notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setWhen(System.currentTimeMillis());

			startForeground(1564, notificationBuilder.build());
		}
	}

	/**
	 * Registered in onCreate and again by applySettings; it runs on the main thread, the same
	 * thread as the service callbacks that replace listener and stepCounter.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			switch(action) {
				case "ralrinor.step.counter.weight.loss.track.REQUEST_DAY_WALK_COUNT":
					if(!hardwareMode) {
						listener.sendDayCount();
					}
					else {
						stepCounter.sendDayCount();
					}
					// A day count request also re-arms the hourly alarm; scheduleHourlyAlarm
					// cancels the old one first, so repeated requests do not stack alarms.
					scheduleHourlyAlarm();
					break;
				case "ralrinor.step.counter.weight.loss.track.EDIT_TODAY_WALK_COUNT":
					if(!hardwareMode) {
						listener.onTodayCountEdited();
					}
					else {
						stepCounter.onTodayCountEdited();
					}
					break;
				case Intent.ACTION_TIME_CHANGED:
				case Intent.ACTION_TIMEZONE_CHANGED:
					// The hourly alarm is aligned to the wall clock, so a clock or time zone
					// change re-arms it from the new time before the counter is updated.
					scheduleHourlyAlarm();

					if(!hardwareMode) {
						listener.onTimeChanged();
					}
					else {
						stepCounter.update(0, 0);
					}
					break;
				case "ralrinor.step.counter.weight.loss.track.ACTION_HOUR_SERVICE":
					if(!hardwareMode) {
						listener.onHourTick();
					}
					else {
						stepCounter.update(0, 0);
					}
					break;
				case "ralrinor.step.counter.weight.loss.track.CHANGE_SAVING_MODE":
					// Bundle getters return false for a missing boolean and 0 for a missing int,
					// so the sender must supply all six extras to avoid zeroed settings.
					Bundle extras_save = intent.getExtras();
					boolean energy_saving = extras_save.getBoolean("SAVING_MODE");
					boolean hardware_saving = extras_save.getBoolean("HARDWARE_MODE");
					int sensitivity = extras_save.getInt("SENSITIVITY");
					boolean sleep = extras_save.getBoolean("SENSOR_SLEEP");
					boolean sleep_correction = extras_save.getBoolean("SENSOR_SLEEP_CORRECTION");
					int interval = extras_save.getInt("SENSOR_SLEEP_MAX");

					applySettings(hardware_saving, energy_saving, sensitivity, sleep, sleep_correction,
							interval);
					break;
				case Intent.ACTION_SCREEN_OFF:
					if(!hardwareMode) {
						// Runs 500 ms after the screen goes off, on a Handler bound to this
						// thread's looper, and marks the listener for a restart before restarting
						// its sensor.
						Runnable restartAfterScreenOff = new Runnable() {
							@Override
							public void run() {
								DialogHelper.getInstance().onScreenOff(PedometerService.this);
								listener.setNeedsRestart(true);
								listener.restartSensor();
							}
						};
						new Handler().postDelayed(restartAfterScreenOff, 500);
					}
					break;
				case Intent.ACTION_SCREEN_ON:
					if(!hardwareMode) {
						listener.onScreenOn();
					}
					break;
				case "ralrinor.step.counter.weight.loss.track.ALARM_SLEEP_SENSOR":
					if(!hardwareMode) {
						listener.onSleepAlarm();
					}
					break;
				// Only filtered in during listener mode, so listener is set here; a true result
				// from checkSensorError restarts the sensor.
				case "ralrinor.step.counter.weight.loss.track.NOTIFY_FINISH_SENSOR_CHECK":
					Bundle extras = intent.getExtras();
					boolean type = extras.getBoolean("SENSOR_CHECK_TYPE");

					int error_point = listener.getErrorPoint(type);
					boolean dialog_error = DialogHelper.getInstance().checkSensorError(
							PedometerService.this, error_point, type);
					if(dialog_error) {
						listener.setNeedsRestart(true);
						listener.restartSensor();
					}
					break;
			}
		}
	};

	/**
	 * Changing between hardware and listener mode tears down the current counter and re-registers
	 * the receiver, because the filter differs per mode. Without a mode change, only the
	 * listener's settings are updated. Sleep is forced off on API 31+, and the wake lock follows the
	 * new mode, as in onCreate.
	 */
	private void applySettings(boolean hardware_saving, boolean energy_saving, int sensitivity, boolean sleep,
							   boolean sleep_correction, int interval) {
		if(AlarmReceiver.isExactAlarmApi()) {
			sleep = false;
		}

		// stopCurrentCounter picks what to stop from hardwareMode, so it must run before the field
		// takes the new value; the receiver is removed here and registered again at the end with
		// the new mode's filter.
		if(hardwareMode != hardware_saving) {
			stopCurrentCounter();
			unregisterReceiver(actionReceiver);

			hardwareMode = hardware_saving;
			if(!hardwareMode || PedometerService.isHuaweiMarshmallow()) {
				acquireWakeLock();
			}
			else {
				releaseWakeLock();
			}

			if(hardware_saving) {
				stepCounter = new StepCounterSensor(this);
				stepCounter.start();
			}
			else {
				startPedometerListener(energy_saving, sensitivity, sleep, sleep_correction, interval);
			}

			registerActionReceiver(hardware_saving);
		}
		else {
			// With the mode unchanged, only listener mode has settings to pass on; in hardware
			// mode nothing is done.
			if(!hardware_saving) {
				listener.updateSettings(energy_saving, sensitivity, sleep, sleep_correction, interval);
			}
		}
	}

	/**
	 * Creates a fresh listener each time, so any previous one must already be stopped and released
	 * through stopCurrentCounter.
	 */
	private void startPedometerListener(boolean energy_saving, int sensitivity, boolean sleep,
										boolean sleep_correction, int interval) {
		listener = new PedometerListener(this);
		listener.start(energy_saving, sensitivity, sleep, sleep_correction, interval);
	}

	@SuppressLint("InvalidWakeLockTag")
	private void initWakeLock() {
		PowerManager powerManager;
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// On devices matched by isHuaweiMarshmallow the lock takes the tag
		// "LocationManagerService", which lint's InvalidWakeLockTag check would flag, hence the
		// suppression above.
		if(PedometerService.isHuaweiMarshmallow()) {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
		}
		else {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"ralrinor.step.counter.weight.loss.track:sensor");
		}
	}

	/**
	 * Has no members, so a bound client gets a handle but no access to the service object.
	 */
	public class LocalBinder extends Binder {
	}

	/**
	 * Stops and releases the counter of the current mode; in listener mode any dialog shown
	 * through DialogHelper is dismissed between stop and release.
	 */
	private void stopCurrentCounter() {
		if(hardwareMode) {
			stepCounter.stop();
			stepCounter.release();
		}
		else {
			listener.stop();
			DialogHelper.getInstance().dismiss();

			listener.release();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(getClass().getName(), "onBind");
		return new LocalBinder();
	}

	@Override
	public void onCreate() {
		Log.d(getClass().getName(), "onCreate start");
		try {
			Analytics.init(getApplicationContext());
			Analytics.getInstance().logEvent("start_service");
		} catch(Exception e) {
			Log.e(getClass().getName(), "Exception", e);
		}
		showForegroundNotification();

		PreferenceStore preferenceStore = new PreferenceStore(this);
		// The stored hardware choice is overridden to listener mode when the device has no step
		// counter sensor.
		hardwareMode = preferenceStore.getBoolean("hardware_saving", false);
		if(!SensorSupport.hasStepCounter(this)) {
			hardwareMode = false;
		}

		initWakeLock();
		if(!hardwareMode || PedometerService.isHuaweiMarshmallow()) {
			acquireWakeLock();
		}

		boolean energySaving = preferenceStore.getBoolean("energy_saving", false);
		// Sensitivity is read from a separate key in energy saving mode; both keys default to 50,
		// and the stored long is narrowed to int.
		int sensitivity = (int)(energySaving ? preferenceStore.getLong("sensitivity_saving", 50L)
				: preferenceStore.getLong("sensitivity", 50L));
		boolean sleep = preferenceStore.getBoolean("sleep", false);
		int interval_raw = (int)preferenceStore.getLong("sleep_max_interval", 20L);
		boolean sleep_correction = preferenceStore.getBoolean("sleep_correction", true);
		// Sleep mode is forced off on API 31+, the same rule applySettings keeps.
		if(AlarmReceiver.isExactAlarmApi()) {
			sleep = false;
		}

		if(hardwareMode) {
			stepCounter = new StepCounterSensor(this);
			stepCounter.start();
		}
		else {
			startPedometerListener(energySaving, sensitivity, sleep, sleep_correction, interval_raw);
		}

		scheduleHourlyAlarm();
		registerActionReceiver(hardwareMode);

		// Sent only after the counter, hourly alarm and receiver are in place.
		Intent complete_intent = new Intent();
		complete_intent.setAction("ralrinor.step.counter.weight.loss.track.COMPLETE_SERVICE_START");
		sendBroadcast(complete_intent);

		Log.d(getClass().getName(), "onCreate end");
	}

	@Override
	public void onDestroy() {
		stopCurrentCounter();

		unregisterReceiver(actionReceiver);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		// The cancel uses the same action and request code 3053 as scheduleHourlyAlarm so it
		// matches the repeating alarm.
		Intent intent = new Intent("ralrinor.step.counter.weight.loss.track.ACTION_HOUR_SERVICE");
		PendingIntent sender = AlarmIntents.getBroadcast(this, 3053, intent);
		alarmManager.cancel(sender);

		releaseWakeLock();
		stopForegroundNotification();
		try {
			Analytics.getInstance().logEvent("stop_service");
		} catch(Exception e) {
			Log.e(getClass().getName(), "Exception", e);
		}
		Log.d(getClass().getName(), "onDestroy");
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		try {
			Analytics.getInstance().logEvent("remove_service");
		} catch(Exception e) {
			Log.e(getClass().getName(), "Exception", e);
		}
		Log.d(getClass().getName(), "onTaskRemoved");
	}

	/**
	 * The isHeld check keeps the lock from being acquired twice, so a single releaseWakeLock call
	 * drops it; acquire() without a timeout holds the lock until released.
	 */
	public void acquireWakeLock() {
		if(!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public void releaseWakeLock() {
		if(wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private void stopForegroundNotification() {
		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent,
		// which may then be null, is not read.
		return START_STICKY;
	}

	/**
	 * True only on API 23 when Build.MANUFACTURER matches the string below, ignoring case.
	 */
	private static boolean isHuaweiMarshmallow() {
		return (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) && Build.MANUFACTURER.equalsIgnoreCase(
				"huawei");
	}

	private void scheduleHourlyAlarm() {
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent("ralrinor.step.counter.weight.loss.track.ACTION_HOUR_SERVICE");
		PendingIntent sender = AlarmIntents.getBroadcast(this, 3053, intent);
		alarmManager.cancel(sender);

		// First trigger comes from TimeUtils.getNextAlignedTime(0, 0, 60), then one every
		// AlarmManager.INTERVAL_HOUR; repeating alarms are inexact from API 19, so ticks can
		// drift. The intent names no component and reaches actionReceiver by its action.
		final long init_offset_date = TimeUtils.getNextAlignedTime(0, 0, 60);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, init_offset_date, AlarmManager.INTERVAL_HOUR, sender);
	}

	private void registerActionReceiver(boolean hardware_saving) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ralrinor.step.counter.weight.loss.track.ACTION_HOUR_SERVICE");
		intentFilter.addAction("ralrinor.step.counter.weight.loss.track.REQUEST_DAY_WALK_COUNT");
		intentFilter.addAction("ralrinor.step.counter.weight.loss.track.CHANGE_SAVING_MODE");
		intentFilter.addAction("ralrinor.step.counter.weight.loss.track.EDIT_TODAY_WALK_COUNT");
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		// The screen, sleep alarm and sensor check actions are handled only through listener, so
		// they are filtered in only in listener mode, keeping actionReceiver from calling listener
		// while it is unset.
		if(!hardware_saving) {
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction("ralrinor.step.counter.weight.loss.track.ALARM_SLEEP_SENSOR");
			intentFilter.addAction("ralrinor.step.counter.weight.loss.track.NOTIFY_FINISH_SENSOR_CHECK");
		}
		// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
		// other apps are not delivered to it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(actionReceiver, intentFilter);
		}
	}
}

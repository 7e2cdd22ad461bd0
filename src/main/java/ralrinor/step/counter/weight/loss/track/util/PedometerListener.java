/*
 * Turns raw accelerometer samples into step updates for DayCounter and switches the sensor between
 * awake, asleep and short checks. onSensorChanged filters each sample and hands full swings to
 * onStep, which passes steps to DayCounter.update only in runs. goToSleep, onSleepAlarm and wake
 * move between states through the sleeping and checking flags, an exact alarm and main-thread
 * Handler callbacks. start must come first, since it loads the day's counts and registers the
 * sensor. stop unregisters and saves, while release clears pending callbacks and the alarm.
 */
package ralrinor.step.counter.weight.loss.track.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import analytics.Analytics;

import ralrinor.step.counter.weight.loss.track.service.PedometerService;

import stepsensor.DayCounter;

import util.AlarmIntents;

/**
 * Counts steps from the accelerometer for PedometerService (listener mode).
 * <p>
 * The magnitude of the acceleration, less its slow (gravity) part and smoothed, goes through a
 * peak/valley detector: a swing down from a peak and back up from the valley, each larger than the
 * threshold, is a step if it comes at least MIN_STEP_NS after the last one. The threshold falls as
 * the sensitivity (1..100) rises. Steps count only once MIN_RUN of them follow each other within
 * DayCounter.MAX_STEP_GAP_MS, so single knocks and shakes add nothing; the run's first steps and
 * the time between them are then added at once.
 * <p>
 * Sleep: with no step for the sleep interval (minutes) the sensor is unregistered and an alarm
 * (ALARM_SLEEP_SENSOR) wakes it for a check of CHECK_WINDOW_MS. Steps in that check keep it awake,
 * and are counted only with sleep correction; without steps it sleeps again. The screen turning
 * on wakes it for good.
 * <p>
 * Sensor check: the service restarts the sensor when the screen turns off; the samples of the next
 * CHECK_WINDOW_MS are counted and NOTIFY_FINISH_SENSOR_CHECK tells whether any came
 * ("SENSOR_CHECK_TYPE"). The error point is the number of such checks in a row that got none.
 */
public class PedometerListener implements SensorEventListener {
    private static final String TAG = "PedometerListener";
    private static final String PREFIX = "ralrinor.step.counter.weight.loss.track.";
    /**
     * Allows at most one step every 0.25 s, four per second; faster swings are dropped.
     */
    private static final long MIN_STEP_NS = 250000000L;
    /**
     * DayCounter's gap, converted from milliseconds to sensor nanoseconds.
     */
    private static final long MAX_GAP_NS = DayCounter.MAX_STEP_GAP_MS * 1000000L;
    private static final int MIN_RUN = 4;
    private static final long SLEEP_ALARM_MS = 60000L;
    private static final long CHECK_WINDOW_MS = 10000L;

    private final PedometerService service;
    private final SensorManager sensorManager;
    private final DayCounter dayCounter;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean energySaving;
    private float threshold;
    private boolean sleep;
    private boolean sleepCorrection;
    private long idleLimitNs;

    private boolean registered;
    private boolean sleeping;
    private boolean checking;
    /**
     * Set by the service; restartSensor acts on it once and clears it.
     */
    private boolean needsRestart;
    /**
     * Samples since the last restartSensor, read when its check ends.
     */
    private int checkSamples;
    private int errorPoint;

    /* Detector state; times are the sensor's event times (ns). */
    private long lastSampleTime;
    private float gravity;
    private float signal;
    private float extreme;
    private boolean seekingPeak;
    /**
     * Starts at 0, so the first step after creation always opens a new run.
     */
    private long lastStepTime;
    private long runStartTime;
    private int runSteps;
    /**
     * Time of the last step, or of the first sample after registering. The idle limit for sleep
     * counts from it.
     */
    private long lastActiveTime;

    private final Runnable wakeCheckEnd = new Runnable() {
        @Override
        public void run() {
            // If still checking, no run of steps ended the check within the window, so the
            // listener sleeps again.
            if (checking) {
                goToSleep();
            }
        }
    };

    private final Runnable sensorCheckEnd = new Runnable() {
        @Override
        public void run() {
            boolean received = checkSamples > 0;
            errorPoint = received ? 0 : errorPoint + 1;
            Intent intent = new Intent(PREFIX + "NOTIFY_FINISH_SENSOR_CHECK");
            intent.putExtra("SENSOR_CHECK_TYPE", received);
            // Limited to this app's package so only its own receivers get the result.
            intent.setPackage(service.getPackageName());
            service.sendBroadcast(intent);
        }
    };

    public PedometerListener(PedometerService service) {
        this.service = service;
        this.sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        this.dayCounter = new DayCounter(service);
    }

    public void start(boolean energySaving, int sensitivity, boolean sleep, boolean sleepCorrection, int interval) {
        applySettings(energySaving, sensitivity, sleep, sleepCorrection, interval);
        // The day's stored counts are loaded and sent before the sensor starts, so later updates
        // build on them.
        dayCounter.load();
        dayCounter.send();
        register();
    }

    /**
     * A change of energy saving re-registers the sensor at the new rate; turning sleep off wakes it.
     */
    public void updateSettings(boolean energySaving, int sensitivity, boolean sleep, boolean sleepCorrection,
                               int interval) {
        // Compared before applySettings overwrites the old value.
        boolean rateChanged = energySaving != this.energySaving;
        applySettings(energySaving, sensitivity, sleep, sleepCorrection, interval);
        // Only a registered sensor moves to the new rate. A sleeping one picks it up when it
        // registers again.
        if (rateChanged && registered) {
            unregister();
            register();
        }
        if (!sleep) {
            wake();
        }
    }

    /**
     * Sensitivity 1..100 maps to a swing of 4.16 down to 0.2 m/s^2 (2.2 at the default 50).
     */
    private void applySettings(boolean energySaving, int sensitivity, boolean sleep, boolean sleepCorrection,
                               int interval) {
        this.energySaving = energySaving;
        // Out-of-range sensitivity is clamped first. For example, 50 gives 0.2 + 0.04 × 50 = 2.2,
        // 100 gives 0.2, and 1 gives 4.16.
        this.threshold = 0.2f + 0.04f * (100 - Math.max(1, Math.min(100, sensitivity)));
        this.sleep = sleep;
        this.sleepCorrection = sleepCorrection;
        // Converts minutes to nanoseconds, with a floor of one minute. For example, 5 gives
        // 300,000,000,000 ns, computed in long because the literal is long.
        this.idleLimitNs = Math.max(1, interval) * 60000000000L;
    }

    public void sendDayCount() {
        dayCounter.update(0, 0);
    }

    public void onTodayCountEdited() {
        // An edited count replaces the held one instead of adding to it.
        dayCounter.reload();
    }

    public void onTimeChanged() {
        dayCounter.update(0, 0);
    }

    public void onHourTick() {
        dayCounter.update(0, 0);
    }

    public void setNeedsRestart(boolean needsRestart) {
        this.needsRestart = needsRestart;
    }

    /**
     * Re-registers the sensor when a restart is pending and it is not asleep, then checks that
     * samples arrive.
     */
    public void restartSensor() {
        // A sleeping sensor is left off, and the restart stays pending for a later call.
        if (!needsRestart || sleeping) {
            return;
        }
        needsRestart = false;
        unregister();
        register();
        // Counting starts after the new registration. Any earlier check timer is dropped, so each
        // restart reports once.
        checkSamples = 0;
        handler.removeCallbacks(sensorCheckEnd);
        handler.postDelayed(sensorCheckEnd, CHECK_WINDOW_MS);
    }

    public void onScreenOn() {
        wake();
    }

    public void onSleepAlarm() {
        // Ignores an alarm that arrives after something else already woke the sensor.
        if (!sleeping) {
            return;
        }
        sleeping = false;
        checking = true;
        register();
        // If no run of steps ends the check within the window, wakeCheckEnd sends the sensor back
        // to sleep.
        handler.postDelayed(wakeCheckEnd, CHECK_WINDOW_MS);
    }

    /**
     * type is the check's result as broadcast: a check that got samples has no error point.
     */
    public int getErrorPoint(boolean type) {
        return type ? 0 : errorPoint;
    }

    public void stop() {
        // Leaves the sleep state and the alarm alone; release clears those.
        unregister();
        dayCounter.save();
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        cancelAlarm();
        sleeping = false;
        checking = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Every sample counts toward the sensor check, including the seeding one.
        checkSamples++;
        long time = event.timestamp;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
        // The first sample after each register seeds gravity with its own magnitude, so the signal
        // starts at 0 instead of jumping by the full gravity.
        if (0 == lastSampleTime) {
            lastSampleTime = time;
            lastActiveTime = time;
            gravity = magnitude;
            signal = 0;
            extreme = 0;
            seekingPeak = true;
            return;
        }
        // Smoothing factors from the time between samples, so both sensor rates behave alike:
        // gravity follows within about 1 s, the signal within about 40 ms.
        float dt = Math.max(0.001f, Math.min(1f, (time - lastSampleTime) / 1e9f));
        lastSampleTime = time;
        // At 50 samples per second (dt 0.02), gravity moves 0.02 / 1.02, about 2%, toward the
        // magnitude. The signal moves 0.02 / 0.06, a third, toward the magnitude less gravity.
        gravity += (magnitude - gravity) * dt / (1f + dt);
        signal += (magnitude - gravity - signal) * dt / (0.04f + dt);

        // A step needs two swings larger than threshold. With threshold 2.2, a peak of 1.5 falling
        // to -0.8 turns the search to the valley, and a valley of -1.0 rising to 1.3 completes the
        // step.
        if (seekingPeak) {
            if (signal > extreme) {
                extreme = signal;
            } else if (extreme - signal > threshold) {
                seekingPeak = false;
                extreme = signal;
            }
        } else if (signal < extreme) {
            extreme = signal;
        } else if (signal - extreme > threshold) {
            seekingPeak = true;
            extreme = signal;
            // A swing that comes too soon still flips the detector, but it neither counts nor
            // moves lastStepTime.
            if (time - lastStepTime >= MIN_STEP_NS) {
                onStep(time);
            }
        }

        // There is no sleep during a wake check; wakeCheckEnd decides that one.
        if (sleep && !checking && time - lastActiveTime > idleLimitNs) {
            goToSleep();
        }
    }

    private void onStep(long time) {
        long gap = time - lastStepTime;
        lastStepTime = time;
        lastActiveTime = time;
        // A gap longer than DayCounter.MAX_STEP_GAP_MS starts a new run at this step.
        if (gap > MAX_GAP_NS) {
            runSteps = 0;
            runStartTime = time;
        }
        runSteps++;
        if (runSteps < MIN_RUN) {
            return;
        }
        long steps = 1;
        // The fourth step of a run releases the whole run. For example, steps at 0, 0.5, 1.0 and
        // 1.5 s add 4 steps and 1500 ms; each later step adds 1 step and its own gap.
        if (runSteps == MIN_RUN) {
            steps = MIN_RUN;
            gap = time - runStartTime;
        }
        // The step that ends a wake check cancels its timer. Without sleep correction, only this
        // update is dropped, and later steps count normally.
        if (checking) {
            checking = false;
            handler.removeCallbacks(wakeCheckEnd);
            if (!sleepCorrection) {
                return;
            }
        }
        // The gap is in nanoseconds and goes to DayCounter in milliseconds.
        dayCounter.update(steps, gap / 1000000L);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void register() {
        // Reset so the first sample after any registration re-seeds the filters, rather than the
        // time spent unregistered being read as one sample gap.
        lastSampleTime = 0;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        int rate = energySaving ? SensorManager.SENSOR_DELAY_NORMAL : SensorManager.SENSOR_DELAY_GAME;
        // This is false when the device has no accelerometer or registration fails. The failure is
        // only logged.
        registered = sensor != null && sensorManager.registerListener(this, sensor, rate);
        if (!registered) {
            Log.e(TAG, "accelerometer not registered");
            Analytics.getInstance().logEvent("error_register_accelerometer");
        }
    }

    private void unregister() {
        sensorManager.unregisterListener(this);
        registered = false;
    }

    private void goToSleep() {
        unregister();
        sleeping = true;
        checking = false;
        handler.removeCallbacks(wakeCheckEnd);
        handler.removeCallbacks(sensorCheckEnd);
        // Counts are saved before the sensor goes quiet.
        dayCounter.save();
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        try {
            // An exact wake-up alarm on the wall clock, one minute from now.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SLEEP_ALARM_MS,
                    sleepAlarm());
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            Analytics.getInstance().logException(TAG, e);
            // If the alarm can't be set, the listener wakes at once, so it never sleeps without a
            // way back.
            wake();
        }
    }

    private void wake() {
        cancelAlarm();
        handler.removeCallbacks(wakeCheckEnd);
        // Also ends a running wake check, which leaves the sensor registered and awake for good.
        checking = false;
        // Only a sleeping listener registers again; an awake one keeps its registration and
        // detector state.
        if (sleeping) {
            sleeping = false;
            register();
        }
    }

    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sleepAlarm());
    }

    private PendingIntent sleepAlarm() {
        // Built the same way every time, so the PendingIntent cancelled in cancelAlarm matches the
        // one set in goToSleep.
        return AlarmIntents.getBroadcast(service, 3054, new Intent(PREFIX + "ALARM_SLEEP_SENSOR"));
    }
}

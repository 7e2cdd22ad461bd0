/*
 * Wraps a DayCounter and feeds it from TYPE_STEP_COUNTER events. start loads and broadcasts today
 * before registering, each event becomes a step delta and a gap passed to update, and stop
 * unregisters before a final save. lastValue and lastTime carry the base from one event to the
 * next.
 */
package stepsensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import analytics.Analytics;

/**
 * Counts steps from the hardware step counter (hardware mode of PedometerService). The sensor
 * reports the steps since boot: the difference between two events adds to today's steps, and the
 * time between them to the walking time (see DayCounter). The first event after start only sets
 * the base.
 */
public class StepCounterSensor implements SensorEventListener {
    private static final String TAG = "StepCounterSensor";

    private final SensorManager sensorManager;
    private final DayCounter dayCounter;

    /* The last value of the sensor and its time (ns); -1 until the first event. */
    private long lastValue = -1;
    private long lastTime;

    public StepCounterSensor(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.dayCounter = new DayCounter(context);
    }

    public void start() {
        dayCounter.load();
        dayCounter.send();
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // A false return from registerListener counts as no sensor. start only logs it and
        // returns, so no events arrive and today's stored total stays as loaded.
        if (sensor == null || !sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
            Log.e(TAG, "no step counter");
            Analytics.getInstance().logEvent("error_step_counter");
        }
    }

    public void stop() {
        // Unregistering first means no event can change the totals after the final save.
        sensorManager.unregisterListener(this);
        dayCounter.save();
    }

    /**
     * A later start takes a new base from its first event.
     */
    public void release() {
        lastValue = -1;
    }

    public void sendDayCount() {
        dayCounter.update(0, 0);
    }

    public void onTodayCountEdited() {
        dayCounter.reload();
    }

    /**
     * Adds the steps and walking time (ms) given, moves to the current hour and day, writes and
     * broadcasts. The service calls it with 0, 0 on the hour tick and on time changes.
     */
    public void update(long deltaSteps, long deltaDuration) {
        dayCounter.update(deltaSteps, deltaDuration);
    }

    /**
     * A value below the last one (the counter restarted with the device) becomes the new base.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long value = (long) event.values[0];
        long delta = value - lastValue;
        // Event timestamps are in nanoseconds, so dividing by 1000000 gives the gap in ms.
        long gap = (event.timestamp - lastTime) / 1000000L;
        // Example: last value 1000 and an event of 1004 arriving 1500 ms later gives update(4,
        // 1500), and 1500 < 4 * 2000 counts as walking. Neither the first event (lastValue -1) nor
        // a drop such as 1004 to 12 is counted.
        boolean counted = lastValue >= 0 && delta > 0;
        lastValue = value;
        // The time is kept even for an uncounted event, so the next gap is measured from it.
        lastTime = event.timestamp;
        if (counted) {
            update(delta, gap);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

/*
 * Robolectric tests that run PedometerService or PedometerListener on synthetic accelerometer
 * readings, then check what the service broadcasts, stores or holds. feed pushes 50 Hz samples on
 * a fake nanosecond clock with seeded noise; all calls in a test share that clock, so timestamps
 * keep rising. send broadcasts an action and idles the main looper so the receivers run, and
 * dayCount pairs it with last to read the UPDATE_WALK_COUNT reply.
 */
package ralrinor.step.counter.weight.loss.track.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.List;
import java.util.Random;

import app.stats.HourlyStatsStore;
import app.stats.PreferenceStore;
import model.HourlySlot;
import ralrinor.step.counter.weight.loss.track.service.PedometerService;
import timeutil.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class PedometerListenerTest {
    private static final String PREFIX = "ralrinor.step.counter.weight.loss.track.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Random random = new Random(1);
    /**
     * Sensor time in nanoseconds. Only feed moves it, by 20 ms per sample, and nothing ties it to
     * the looper clock that idleFor advances.
     */
    private long time = 1000000000L;

    @Before
    public void addAccelerometer() {
        sensors.addSensor(accelerometer);
    }

    /* 50 Hz samples: gravity, a 2 Hz swing of the given amplitude (m/s^2) and noise. */
    private void feed(int seconds, double amplitude, double noise) {
        for (int i = 0; i < seconds * 50; i++) {
            time += 20000000L;
            // sin(4*pi*t), with t in seconds, has a 0.5 s period (2 Hz), so feed(10, 3, ...) makes
            // 20 swings, the 20 steps the walking test allows at most.
            float z = (float) (9.81 + amplitude * Math.sin(4 * Math.PI * time / 1e9) + noise * random.nextGaussian());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] { 0.3f, 0.2f, z }).setTimestamp(time).build());
        }
    }

    /**
     * SENSITIVITY is always attached, so actions that must carry other extras build their intent
     * by hand.
     */
    private void send(String action, int sensitivity) {
        app.sendBroadcast(new Intent(PREFIX + action).putExtra("SENSITIVITY", sensitivity));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if ((PREFIX + action).equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        return null;
    }

    private long dayCount() {
        send("REQUEST_DAY_WALK_COUNT", 0);
        // If no reply came, last returns null and this line throws; -1 only shows a reply that had
        // no STEPS.
        return last("UPDATE_WALK_COUNT").getLongExtra("STEPS", -1);
    }

    @Test
    public void walkingCountsIntoStoreAndStillPhoneAddsNothing() {
        Robolectric.buildService(PedometerService.class).create();
        feed(10, 0, 0.3);
        assertEquals(0, dayCount());

        feed(10, 3, 0.3);
        long steps = dayCount();
        assertTrue("steps " + steps, steps >= 18 && steps <= 20);
        long duration = last("UPDATE_WALK_COUNT").getLongExtra("DURATION", -1);
        assertTrue("duration " + duration, duration >= 8000 && duration <= 10000);
        long stored = 0;
        for (HourlySlot slot : new HourlyStatsStore(app).loadSlots(TimeUtils.today(), false)) {
            stored += slot.count;
        }
        // Today's hourly slots must add up to exactly the live count, so every counted step was
        // also written to the store.
        assertEquals(steps, stored);
    }

    @Test
    public void thresholdAndRateFollowTheSettings() {
        // With sensitivity 10, a 1 m/s^2 swing counts nothing. After SENSITIVITY 90 arrives by
        // broadcast, the same swing counts at least 16 of its 20 cycles, so a larger value lowers
        // the threshold.
        new PreferenceStore(app).putLong("sensitivity", 10);
        Robolectric.buildService(PedometerService.class).create();
        feed(10, 1, 0.1);
        assertEquals(0, dayCount());

        send("CHANGE_SAVING_MODE", 90);
        feed(10, 1, 0.1);
        assertTrue(dayCount() >= 16);

        // energy saving registers the sensor anew at its rate; a refused registration shows it
        sensors.setForceListenersToFail(true);
        // Built by hand because send would add SENSITIVITY; this intent carries SAVING_MODE only.
        app.sendBroadcast(new Intent(PREFIX + "CHANGE_SAVING_MODE").putExtra("SAVING_MODE", true));
        shadowOf(Looper.getMainLooper()).idle();
        // The list is empty only if the earlier registration was dropped and the new one refused;
        // keeping the old registration would leave it listed.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void aModeChangeTakesOrDropsTheWakeLock() {
        Robolectric.buildService(PedometerService.class).create();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Hardware mode releases the lock, and a later change that carries only SENSITIVITY takes
        // it again.
        app.sendBroadcast(new Intent(PREFIX + "CHANGE_SAVING_MODE").putExtra("HARDWARE_MODE", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wakeLock.isHeld());
        send("CHANGE_SAVING_MODE", 50);
        assertTrue(wakeLock.isHeld());
    }

    @Test
    public void editReloadsTodayAndScreenOffChecksTheSensor() {
        Robolectric.buildService(PedometerService.class).create();
        // Written straight into the store, so only a reload by the service can put 123 steps and
        // 4000 ms into its reply.
        new HourlyStatsStore(app).addToSlot(TimeUtils.today(), TimeUtils.currentHour(), 123, 4000);
        send("EDIT_TODAY_WALK_COUNT", 0);
        assertEquals(123, last("UPDATE_WALK_COUNT").getLongExtra("STEPS", -1));
        assertEquals(4000, last("UPDATE_WALK_COUNT").getLongExtra("DURATION", -1));
        assertNotNull(last("EDIT_TODAY_COMPLETE"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // These events arrive inside the check, which has ended by 11 s after screen-off, so it
        // reports true; the default false means only an explicit true passes.
        feed(1, 0, 0.1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(last("NOTIFY_FINISH_SENSOR_CHECK").getBooleanExtra("SENSOR_CHECK_TYPE", false));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(last("NOTIFY_FINISH_SENSOR_CHECK").getBooleanExtra("SENSOR_CHECK_TYPE", true));
    }

    @Test
    public void idleSensorSleepsAndTheAlarmWakesItForACheck() {
        PedometerListener listener = new PedometerListener(Robolectric.buildService(PedometerService.class).get());
        listener.start(false, 50, true, true, 1);
        // After 61 s with no swing, the listener has unregistered and set an alarm.
        feed(61, 0, 0.1);
        assertFalse(sensors.hasListener(listener));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        // Calling the alarm handler directly registers the listener for a check, and the 5 s of
        // swinging keep it registered.
        listener.onSleepAlarm();
        feed(5, 3, 0.1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(sensors.hasListener(listener));

        feed(61, 0, 0.1);
        // This time the check sees no events during its 11 s, so the listener unregisters again.
        listener.onSleepAlarm();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(sensors.hasListener(listener));
    }
}

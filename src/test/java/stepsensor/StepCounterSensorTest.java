/*
 * Robolectric test of counting from the hardware step counter. It grants activity recognition,
 * starts MainActivity, sets the hardware_saving preference and creates PedometerService, then
 * feeds cumulative counter readings and reads the service's UPDATE_WALK_COUNT replies. It checks
 * the day total and walking time, that a time-zone change starts a new day at zero while the old
 * day stays stored, and that steps not yet stored survive a reload after an edit. The JVM default
 * zone is saved per instance and put back after each test, because the test changes it.
 */
package stepsensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;
import java.util.TimeZone;

import app.stats.HourlyStatsStore;
import app.stats.PreferenceStore;
import model.HourlySlot;
import ralrinor.step.counter.weight.loss.track.MainActivity;
import ralrinor.step.counter.weight.loss.track.service.PedometerService;
import timeutil.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class StepCounterSensorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private Intent lastUpdate() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            // Matched by suffix, so the package prefix need not be repeated.
            if (intents.get(i).getAction().endsWith(".UPDATE_WALK_COUNT")) {
                return intents.get(i);
            }
        }
        return null;
    }

    @Test
    public void hardwareModeCountsCounterDeltasAndANewDayStartsAtZero() {
        // Twelve hours behind UTC, then fourteen ahead: the local date always moves on.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(stepCounter);
        // granted in the system settings: the app's next start sees it
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Set before the service is created, so its start already sees it.
        new PreferenceStore(app).putBoolean("hardware_saving", true);
        Robolectric.buildService(PedometerService.class).create();

        // Each pair is a cumulative counter value and its time in seconds. The first reading,
        // 5000, only sets the base, and the deltas 10, 20 and 1 give the 31 steps asserted.
        long[][] events = { { 5000, 1 }, { 5010, 5 }, { 5030, 15 }, { 5031, 300 } };
        for (long[] event : events) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter)
                    .setValues(new float[] { event[0] }).setTimestamp(event[1] * 1000000000L).build());
        }
        // Kept so the old day's slots can still be read after the date changes.
        long day = TimeUtils.today();
        app.sendBroadcast(new Intent("ralrinor.step.counter.weight.loss.track.REQUEST_DAY_WALK_COUNT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31, lastUpdate().getLongExtra("STEPS", -1));
        // 4 s for 10 steps and 10 s for 20 count; 285 s for one step is a pause.
        assertEquals(14000, lastUpdate().getLongExtra("DURATION", -1));

        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
        // Makes the service recheck the date; its reply is for the new day, with no steps.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimeUtils.today(), lastUpdate().getLongExtra("DAY", -1));
        assertEquals(0, lastUpdate().getLongExtra("STEPS", -1));
        long stored = 0;
        for (HourlySlot slot : new HourlyStatsStore(app).loadSlots(day, false)) {
            stored += slot.count;
        }
        assertEquals(31, stored);

        // steps not yet written survive a reload of today after an edit
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter)
                .setValues(new float[] { 5034 }).setTimestamp(301000000000L).build());
        new HourlyStatsStore(app).addToSlot(TimeUtils.today(), TimeUtils.currentHour(), 100, 0);
        app.sendBroadcast(new Intent("ralrinor.step.counter.weight.loss.track.EDIT_TODAY_WALK_COUNT"));
        shadowOf(Looper.getMainLooper()).idle();
        // The counter moved from 5031 to 5034, so 3 steps are not yet in the store; reloading the
        // 100 stored steps plus those 3 gives 103.
        assertEquals(103, lastUpdate().getLongExtra("STEPS", -1));
    }
}

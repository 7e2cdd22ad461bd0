/*
 * Tests the service broadcast receivers and the setup dialog helper. AlarmReceiver's start and
 * stop actions are checked against the PedometerService started or stopped, ServiceController's
 * running flag and the alarms left scheduled. RestartServiceReceiver is checked for moving
 * sensitivity from the default preferences into PreferenceStore only once, restarting the service
 * and arming alarms. Exact alarms are allowed up front so that scheduling goes through.
 */
package ralrinor.step.counter.weight.loss.track.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import app.stats.PreferenceStore;
import timeutil.TimeUtils;
import util.AppSettings;
import util.DialogHelper;
import util.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServiceReceiversTest {
    /**
     * The receivers' action names are this prefix followed by the short action.
     */
    private static final String PREFIX = "ralrinor.step.counter.weight.loss.track.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * Pops the next recorded service start and returns its class name; with nothing recorded, the
     * call chain fails.
     */
    private String nextStarted() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void autoStartAndStopAlarmsRunTheServiceAndReArm() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_start", true)
                .putBoolean("auto_stop", true).putString("auto_start_time", "06:30").commit();

        // With both auto start and auto stop on, the start action runs the service and leaves two
        // alarms, one set to the next 06:30.
        new AlarmReceiver().onReceive(app, new Intent(PREFIX + "ALARM_AUTO_START"));
        assertEquals(PedometerService.class.getName(), nextStarted());
        assertTrue(ServiceController.getInstance(app).isRunning());
        assertEquals(2, alarms.getScheduledAlarms().size());
        long start = TimeUtils.getNextTime(6, 30);
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm -> alarm.triggerAtTime == start));

        // The stop action stops the service, clears is_start in service_state, and still leaves
        // two alarms scheduled.
        new AlarmReceiver().onReceive(app, new Intent(PREFIX + "ALARM_AUTO_STOP"));
        assertEquals(PedometerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(ServiceController.getInstance(app).isRunning());
        assertFalse(app.getSharedPreferences("service_state", 0).getBoolean("is_start", true));
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void packageReplacedMigratesOnceRestartsAndReArms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
        // Sensitivity is stored here as the string "70"; migration turns it into the long 70 in
        // PreferenceStore and removes the old key.
        defaults.edit().putString("sensitivity", "70").putBoolean("auto_stop", true).commit();
        app.getSharedPreferences("service_state", 0).edit().putBoolean("is_start", true).commit();
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);

        new RestartServiceReceiver().onReceive(app, replaced);
        assertEquals(70, new PreferenceStore(app).getLong("sensitivity", 0));
        assertFalse(defaults.contains("sensitivity"));
        assertEquals(PedometerService.class.getName(), nextStarted());
        // Only auto_stop is on, so exactly one alarm is armed.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // A second package-replaced event with "30" in the defaults leaves 70, so the migration
        // does not run again.
        defaults.edit().putString("sensitivity", "30").commit();
        new RestartServiceReceiver().onReceive(app, replaced);
        assertEquals(70, new PreferenceStore(app).getLong("sensitivity", 0));
    }

    @Test
    public void setupDialogShowsUntilSetupIsComplete() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Returns true and shows the dialog while setup is incomplete. Only the weight is typed
        // in, as 72, and the height then reads 170.
        assertTrue(DialogHelper.showIfNeeded(activity, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText("72");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AppSettings settings = AppSettings.getInstance(activity);
        assertTrue(settings.isSetupComplete());
        assertEquals(72f, settings.getWeight(), 0f);
        assertEquals(170f, settings.getHeight(), 0f);
        // Once setup is complete the helper shows nothing and returns false.
        assertFalse(DialogHelper.showIfNeeded(activity, 0));
    }
}

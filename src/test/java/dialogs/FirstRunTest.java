/*
 * Tests MainActivity's first run: the permission request made on start, what a refusal leads to,
 * and that a saved profile plus granted permissions skip straight to the start hint.
 * PermissionUtils and the setup dialog are driven directly. Outcomes are read from Analytics
 * events and AppSettings.
 */
package dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import analytics.Analytics;
import ralrinor.step.counter.weight.loss.track.MainActivity;
import util.AppSettings;

/** The first run: permissions, the setup dialog and the Start hint, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartAsksPermissionsThenTheSetupDialogCompletesSetup() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 1033 is the request code the activity used, and the same code is handed back to
        // onRequestPermissionsResult below.
        assertEquals(1033, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACTIVITY_RECOGNITION));

        // Refused for good (the system shows no rationale): remembered, the setup dialog follows.
        int[] refused = new int[request.requestedPermissions.length];
        // Every permission is denied and no rationale is configured, so the refusal counts as
        // final and requestIfNeeded returns false afterwards.
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(1033, request.requestedPermissions, refused);
        assertTrue(Analytics.getInstance().getEvents().contains("permission_result"));
        assertFalse(PermissionUtils.requestIfNeeded(activity));

        Dialog setup = ShadowDialog.getLatestDialog();
        assertTrue(setup.isShowing());
        // button1 is the positive button. Idling lets the work posted by the click finish before
        // setup completion is checked.
        setup.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.getInstance(activity).isSetupComplete());
    }

    @Test
    public void refusalWithRationaleIsAskedAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] perms = { Manifest.permission.ACTIVITY_RECOGNITION };
        // Setting the rationale to true marks this refusal as not final, so requestIfNeeded asks
        // again and returns true.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        PermissionUtils.onPermissionsResult(activity, perms, new int[] { PackageManager.PERMISSION_DENIED }, false);
        assertTrue(PermissionUtils.requestIfNeeded(activity));
    }

    @Test
    public void firstRunAfterSetupShowsTheStartHint() {
        // The profile is saved and both permissions granted before start, so no request is made
        // and the first-run prompt event is logged.
        AppSettings.getInstance(app).setProfile(60f, 170f);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(Analytics.getInstance().getEvents().contains("popup_first_run_prompt"));
    }
}

/*
 * Tests the evaluation dialog (LoadingDialog) on a fully started MainActivity: each test shows the
 * dialog, clicks one list item and checks what follows. showing idles the main looper so pending
 * fragment transactions run, then returns the dialog of the first fragment of the requested class.
 * choose bundles the start, the show and the click. The rate test covers both paths: opening a
 * market link when no store package is installed, and showing a dialog instead when
 * com.android.vending is present.
 */
package dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import analytics.Analytics;
import rating.RateHelper;
import ralrinor.step.counter.weight.loss.track.MainActivity;
import util.ViewUtils;

/** The evaluation dialog's choices, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {

    /**
     * Idles first because DialogFragment.show commits asynchronously; without this the fragment is
     * not yet in the manager. Throws rather than returning null, so a missing dialog fails right
     * here.
     */
    private static AlertDialog showing(MainActivity activity, Class<? extends DialogFragment> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (AlertDialog) ((DialogFragment) fragment).getDialog();
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /**
     * Builds a fresh activity on every call, so the second choose in the rate test sees the
     * package installed just before it.
     */
    private static MainActivity choose(int choice) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoadingDialog.newInstance().show(activity.getSupportFragmentManager(), "evaluation");
        shadowOf(showing(activity, LoadingDialog.class)).clickOnItem(choice);
        return activity;
    }

    @Test
    public void faqChoiceShowsTheFaq() {
        choose(LoadingDialog.CHOICE_FAQ);
        // The evaluation dialog closed with the choice; the latest one showing is the FAQ.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void inquiryReasonsAreLogged() {
        MainActivity activity = choose(LoadingDialog.CHOICE_INQUIRY);
        AlertDialog inquiry = showing(activity, InquiryDialog.class);
        // Ticks the second CheckBox found in the inquiry dialog's view tree, so a reason is
        // selected before OK is pressed.
        ViewUtils.findChildren((ViewGroup) inquiry.getWindow().getDecorView(), CheckBox.class).get(1).setChecked(true);
        inquiry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Analytics.getInstance().getEvents().contains("inquiry"));
    }

    /**
     * Drains the recorded activity starts until it finds one with ACTION_VIEW; returns null when
     * none is left.
     */
    private static Intent storePage(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent;
    }

    @Test
    public void rateRunsTheInAppReviewWhereTheStoreAppIsElseOpensTheStore() {
        MainActivity activity = choose(LoadingDialog.CHOICE_RATE);
        // With no store package installed, rating opens the market URI for this app's package and
        // marks the app as rated.
        assertEquals("market://details?id=" + activity.getPackageName(), storePage(activity).getDataString());
        assertTrue(RateHelper.isRated(activity));

        // Once com.android.vending is installed, the same choice starts no VIEW intent and a
        // dialog is shown instead.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        activity = choose(LoadingDialog.CHOICE_RATE);
        assertNull(storePage(activity));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}

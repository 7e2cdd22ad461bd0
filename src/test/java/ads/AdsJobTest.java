/*
 * Robolectric tests that launch MainActivity with the consent region forced through
 * ConsentInformation's debug flag. They then inspect the banner in the ad container: whether a
 * request was made, whether it carries the non-personalised "npa" extra, and which analytics
 * events followed. They also cover the full-screen ad behind the start button, the evaluation
 * period that suppresses the banner, and the install-tracking preferences. Each start drains the
 * main looper so that posted ad and consent work has finished before any assertion.
 */
package ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.oldsdk.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;
import fullscreen.AdCache;
import ralrinor.step.counter.weight.loss.track.MainActivity;
import ralrinor.step.counter.weight.loss.track.R;

/** Ads, consent and install tracking, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> start(boolean inEea) {
        // Must be set before setup, because consent is handled while the activity starts.
        ConsentInformation.getInstance(app).setDebugInEea(inEea);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs everything MainActivity posted during setup, such as ad loads and consent
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static AdView banner(MainActivity activity) {
        FrameLayout container = activity.findViewById(R.id.ad_view_container);
        // Expects the banner to be the container's first child.
        return (AdView) container.getChildAt(0);
    }

    private static String npa(MainActivity activity) {
        AdRequest request = banner(activity).getAdRequest();
        // null when the request has no AdMob extras bundle, which is how a personalised request
        // looks here.
        return request.getNetworkExtrasBundle(AdMobAdapter.class) == null
                ? null : request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa");
    }

    @Test
    public void outsideEeaTheBannerLoadsPersonalised() {
        int before = Analytics.getInstance().getEvents().size();
        MainActivity activity = start(false).get();

        // A response info is present only once a load has completed.
        assertNotNull(banner(activity).getResponseInfo());
        assertNull(npa(activity));
        List<String> events = Analytics.getInstance().getEvents();
        events = events.subList(before, events.size());
        assertTrue(events.contains("my_on_ad_loaded"));
        assertTrue(events.contains("my_on_ad_impression"));
        assertTrue(events.contains("on_ad_paid"));
        assertEquals(1, ConsentManager.getInstance().getSavedConsent(app));
    }

    @Test
    public void inEeaUndecidedTheFormsChoiceDecidesAndIsAppliedOnTheNextStart() {
        MainActivity activity = start(true).get();
        // While consent is undecided in the EEA, the banner makes no request.
        assertNull(banner(activity).getAdRequest());

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // The negative choice produces a request flagged "npa" "1" once the looper runs.
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", npa(activity));

        // A second start in the EEA applies the saved choice without any further click.
        MainActivity restarted = start(true).get();
        assertEquals("1", npa(restarted));
    }

    @Test
    public void noBannerDuringTheEvaluationPeriod() {
        // An install date of now puts the app inside the evaluation period.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("first_tcl_install_date", System.currentTimeMillis()).commit();
        MainActivity activity = start(false).get();
        assertNull(banner(activity).getAdRequest());
    }

    @Test
    public void startTapShowsTheFullScreenAdWhoseRewardReloadsTheBanner() {
        ActivityController<MainActivity> controller = start(false);
        MainActivity activity = controller.get();
        AdRequest first = banner(activity).getAdRequest();

        activity.findViewById(R.id.btnStartStop).performClick();
        // The full-screen ad is the most recent dialog. Its Close view is found by its text.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ArrayList<View> close = new ArrayList<>();
        ad.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A different AdRequest object shows that the banner was requested again after the ad
        // closed.
        assertNotSame(first, banner(activity).getAdRequest());

        controller.destroy();
        // Destroying the activity leaves no full-screen ad in the cache.
        assertNull(AdCache.getInstance().take());
    }

    @Test
    public void installTrackingMarksItselfDoneWithoutTheConfigFile() {
        start(false);
        // Start never stores an install date, so the other tests stay outside the evaluation
        // period unless they write one, as noBannerDuringTheEvaluationPeriod does.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("finish_tcl_count", false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("first_tcl_install_date"));
    }
}

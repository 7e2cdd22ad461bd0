/*
 * Robolectric tests for two ad rules. The paid-event tracker logs threshold events only for USD
 * values, and InstallTracker treats the 92 days after the recorded install time as the evaluation
 * period. Both use a plain activity built for each test instance, and events are read from the
 * shared Analytics log.
 */
package ads;

import static org.junit.Assert.*;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import analytics.Analytics;

@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    private static final long DAY_MS = 86400000L;
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    private List<String> thresholdsLogged(String currency, long micros) {
        // The event log keeps growing across calls, so each check reads only what was added after
        // this size.
        int before = Analytics.getInstance().getEvents().size();
        new AdEventTracker(new AdView(activity)).onPaidEvent(new AdValue(currency, 0, micros));
        List<String> events = Analytics.getInstance().getEvents();
        // "on_ad_paid" must be the first event of every paid call, whatever the currency.
        assertEquals("on_ad_paid", events.get(before));
        // Keeps only the threshold events, so the list shows which thresholds this one value
        // reached.
        return events.subList(before, events.size()).stream()
                .filter(name -> name.startsWith("paid_over_")).collect(Collectors.toList());
    }

    @Test
    public void paidEventsLogTheUsdThresholdsReached() {
        assertEquals(Collections.emptyList(), thresholdsLogged("USD", 9999));
        // 50000 micros reaches the 10k, 30k and 50k thresholds, 9999 reaches none, and 100000
        // reaches five. A larger EUR value still logs none.
        assertEquals(Arrays.asList("paid_over_10k", "paid_over_30k", "paid_over_50k"),
                thresholdsLogged("USD", 50000));
        assertEquals(5, thresholdsLogged("USD", 100000).size());
        assertEquals(Collections.emptyList(), thresholdsLogged("EUR", 200000));
    }

    private boolean withinAfter(long sinceInstallMs) {
        // commit writes synchronously, so the tracker created next reads the new date.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("first_tcl_install_date", System.currentTimeMillis() - sinceInstallMs).commit();
        return new InstallTracker().isWithinEvaluationPeriod(activity);
    }

    @Test
    public void evaluationPeriodLasts92DaysFromTheRecordedInstall() {
        // With no install date recorded, the period is not active.
        assertFalse(new InstallTracker().isWithinEvaluationPeriod(activity));
        assertTrue(withinAfter(0));
        // One minute before 92 days have passed still counts; 93 days does not.
        assertTrue(withinAfter(92 * DAY_MS - 60000));
        assertFalse(withinAfter(93 * DAY_MS));
        // A clock set back counts the same way.
        assertTrue(withinAfter(-DAY_MS));
    }
}

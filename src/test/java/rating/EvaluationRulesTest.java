/*
 * Tests of when the evaluation dialog comes up. SessionTracker counts the launches,
 * RateHelper.markShown records each showing, and the rules are read back through shouldPrompt and
 * shouldShow.
 */
package rating;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analytics.SessionTracker;
import ralrinor.step.counter.weight.loss.track.gui.dialog.EvaluationViewModel;
import util.AppSettings;

/** When the evaluation dialog is first shown (shouldPrompt) and shown again (shouldShow). */
@RunWith(RobolectricTestRunner.class)
public class EvaluationRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts the launches and then saves, so the checks that follow see the new total.
     */
    private void launch(int times) {
        for (int i = 0; i < times; i++) {
            SessionTracker.trackLaunch(app);
        }
        SessionTracker.save(app);
    }

    @Test
    public void promptsOnceAfterThreeDaysAndFiveLaunches() {
        EvaluationViewModel model = new EvaluationViewModel(app);
        // first + 2 is still too early and first + 3 passes, so the prompt needs three days
        // counted from today.
        long first = timeutil.TimeUtils.today();
        launch(5);
        assertFalse(model.shouldPrompt(first + 3, 1));  // setup not complete
        AppSettings.getInstance(app).setProfile(60f, 170f);
        assertFalse(model.shouldPrompt(first + 2, 1));
        assertFalse(model.shouldPrompt(first + 3, 0));  // check after a permission answer
        assertTrue(model.shouldPrompt(first + 3, 1));
        RateHelper.markShown(app);
        // Once shown, the first prompt does not come back, even with every condition met.
        assertFalse(model.shouldPrompt(first + 3, 1));
    }

    @Test
    public void showsAgainAfterTenLaunchesUnlessRatedOrInquired() {
        assertFalse(RateHelper.shouldShow(app));
        RateHelper.markShown(app);
        // Nine launches after a showing are one short; the tenth makes shouldShow true.
        launch(9);
        assertFalse(RateHelper.shouldShow(app));
        launch(1);
        assertTrue(RateHelper.shouldShow(app));
        SessionTracker.trackInquiry(app);
        assertFalse(RateHelper.shouldShow(app));
    }

    @Test
    public void threeShowingsAreEnough() {
        RateHelper.markShown(app);
        RateHelper.markShown(app);
        // Two earlier showings still leave room for a third, but after the third, ten more
        // launches bring nothing.
        launch(10);
        assertTrue(RateHelper.shouldShow(app));
        RateHelper.markShown(app);
        launch(10);
        assertFalse(RateHelper.shouldShow(app));
    }
}

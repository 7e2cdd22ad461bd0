/*
 * Turns the app's own step broadcasts and the system time changes into calls on MainActivity. For
 * live counts and hour ticks it also pushes today's totals to the day pages through
 * DayPagerAdapter. baseDay, baseSteps and baseDuration are the only state: every UPDATE_WALK_COUNT
 * overwrites them, the hour actions read them, and a stop, an edit or a time change clears them
 * through reset. All handling runs in one try block, so an exception in any handler is logged and
 * reported, and the broadcast is dropped.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import analytics.Analytics;
import app.steps.ui.DayPagerAdapter;
import ralrinor.step.counter.weight.loss.track.MainActivity;
import timeutil.TimeUtils;

/**
 * Takes what MainActivity.registerUpdateReceiver registers: live counts, service start and stop,
 * hour ticks, today's edit and time changes. It keeps the last totals the counter sent for today,
 * so pages that load again from the store (at an hour tick) show the live count at once.
 */
public class StepUpdateReceiver extends BroadcastReceiver {

    private static final String PREFIX = "ralrinor.step.counter.weight.loss.track.";

    private final MainActivity activity;
    /**
     * Day number of the kept totals, where -1 means nothing is kept; it never equals a current day
     * number, so the hour actions then dispatch nothing.
     */
    private long baseDay = -1;
    private long baseSteps;
    private long baseDuration;

    public StepUpdateReceiver(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Drops the kept totals, e.g. after today was edited and they no longer hold.
     */
    public void reset() {
        baseDay = -1;
        baseSteps = 0;
        baseDuration = 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        try {
            switch (action) {
                case PREFIX + "UPDATE_WALK_COUNT":
                    // A broadcast without DAY gives -1, which is also stored as baseDay and so is
                    // never re-dispatched at an hour tick.
                    long day = intent.getLongExtra("DAY", -1);
                    activity.onDataUpdated(intent.getLongExtra("HOUR_START", 0), intent.getLongExtra("HOUR_END", 0),
                            day, intent.getIntExtra("HOUR", -1));
                    baseDay = day;
                    baseSteps = intent.getLongExtra("STEPS", 0);
                    baseDuration = intent.getLongExtra("DURATION", 0);
                    DayPagerAdapter.dispatchStepUpdate(activity.getSupportFragmentManager(), day, baseSteps, baseDuration);
                    break;
                case PREFIX + "COMPLETE_SERVICE_START":
                    activity.onRunningStarted();
                    break;
                case PREFIX + "NOTIFY_SERVICE_STOP":
                    // Cleared before onRunningStopped so that a later hour tick cannot put a
                    // stopped service's counts back on the pages.
                    reset();
                    activity.onRunningStopped();
                    break;
                case PREFIX + "ACTION_HOUR_ACTIVITY":
                case PREFIX + "UPDATE_SCREEN_HOUR_DATE":
                    // A new day rebuilds the pagers on today; the hour refresh follows either way.
                    activity.refreshIfDayChanged();
                    activity.handleServiceUpdate(false, true);
                    // The pages were just reloaded from the store, which trails the counter by up
                    // to DayCounter's save interval. Re-sending the kept totals restores the live
                    // count, but only when they belong to today and not, for example, to the day
                    // that just ended.
                    if (baseDay == TimeUtils.today()) {
                        DayPagerAdapter.dispatchStepUpdate(activity.getSupportFragmentManager(), baseDay, baseSteps,
                                baseDuration);
                    }
                    break;
                case PREFIX + "EDIT_TODAY_COMPLETE":
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_TIMEZONE_CHANGED:
                    // The kept totals predate the edit or the clock change, so they are cleared
                    // first and no later hour tick re-dispatches them over the reloaded data.
                    reset();
                    activity.handleServiceUpdate(true, false);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
            Analytics.getInstance().logException(getClass().getName(), e);
        }
    }
}

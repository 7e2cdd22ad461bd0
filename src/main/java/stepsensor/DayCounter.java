/*
 * Keeps today's running steps and walking time in memory and persists them as day totals for the
 * current hour. day, hour, steps and duration are the live state. savedSteps, savedDuration and
 * savedAt snapshot the last write, and update, save and reload compare against them. Calling
 * update before load still works: day starts at 0, so the first call sees a day change and loads.
 */
package stepsensor;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import analytics.Analytics;

import app.stats.HourlyStatsStore;

import model.HourlySlot;

import timeutil.TimeUtils;

import util.DateHelper;

/**
 * Today's steps and walking time, shared by PedometerListener and StepCounterSensor. The totals
 * are written per hour with HourlyStatsStore.addToSlot (which takes the day totals and adds the
 * difference to the hour) and broadcast as UPDATE_WALK_COUNT. A new day starts from what the
 * store holds for it, which is zero for a day not yet recorded.
 */
public class DayCounter {
    private static final String TAG = "DayCounter";
    private static final String PREFIX = "ralrinor.step.counter.weight.loss.track.";
    /* A gap between steps longer than this is a pause, not walking time. */
    public static final long MAX_STEP_GAP_MS = 2000L;
    /* The store is written at most every SAVE_STEPS steps or SAVE_MS, and on each change of hour. */
    private static final long SAVE_STEPS = 10;
    private static final long SAVE_MS = 30000L;

    private final Context context;
    private final HourlyStatsStore store;

    private long day;
    private int hour;
    private long steps;
    private long duration;
    private long savedSteps;
    private long savedDuration;
    /**
     * Time of the last write on the elapsedRealtime clock, which is monotonic, so changing the
     * wall clock neither triggers nor delays the SAVE_MS write.
     */
    private long savedAt;

    public DayCounter(Context context) {
        this.context = context;
        this.store = new HourlyStatsStore(context);
    }

    /**
     * Loads today's totals from the store, e.g. at start and after today was edited.
     */
    public void load() {
        this.day = TimeUtils.today();
        this.hour = TimeUtils.currentHour();
        this.steps = 0;
        this.duration = 0;
        // Sums every hour slot of the day, so steps and duration are day totals, not the current
        // hour's.
        for (HourlySlot slot : store.loadSlots(this.day, false)) {
            this.steps += slot.count;
            this.duration += slot.sum;
        }
        this.savedSteps = this.steps;
        this.savedDuration = this.duration;
        this.savedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Moves to the current hour and day (writing what belongs to the one left), adds the steps,
     * writes when due and broadcasts the totals. The gap counts as walking time when it is below
     * MAX_STEP_GAP_MS per step. update(0, 0) re-evaluates the hour and day and writes now.
     */
    public void update(long deltaSteps, long gapMs) {
        long today = TimeUtils.today();
        int currentHour = TimeUtils.currentHour();
        boolean moved = today != this.day || currentHour != this.hour;
        if (moved) {
            // Writes before switching, so pending totals land in the hour and day they were
            // counted in. For example, at 15:00 the steps counted since the last write during
            // 14:xx go to hour 14.
            save();
            if (today != this.day) {
                load();
            }
            this.hour = currentHour;
        }
        this.steps += deltaSteps;
        // The gap is allowed MAX_STEP_GAP_MS per step. For 3 steps the limit is 6000 ms: a 4000 ms
        // gap is added in full, a 7000 ms gap adds nothing. With deltaSteps 0 the limit is 0, so
        // no time is added.
        if (0 <= gapMs && gapMs < deltaSteps * MAX_STEP_GAP_MS) {
            this.duration += gapMs;
        }
        // deltaSteps 0 forces a write, which the hour-tick and time-change calls rely on.
        // Otherwise, for example, 7 unsaved steps wait for 3 more steps or for 30 s since the last
        // write.
        if (0 == deltaSteps || this.steps - this.savedSteps >= SAVE_STEPS
                || SystemClock.elapsedRealtime() - this.savedAt >= SAVE_MS) {
            save();
        }
        send();
        if (moved) {
            // Sent after UPDATE_WALK_COUNT, so a receiver handling the broadcasts in order
            // refreshes with the new hour's totals already kept.
            sendAction("UPDATE_SCREEN_HOUR_DATE");
        }
    }

    /**
     * Writes the totals into the current hour when they changed since the last write.
     */
    public void save() {
        if (this.steps == this.savedSteps && this.duration == this.savedDuration) {
            return;
        }
        if (store.addToSlot(this.day, this.hour, this.steps, this.duration) < 0) {
            Log.e(TAG, "addToSlot refused " + this.day + " " + this.hour);
            Analytics.getInstance().logEvent("error_add_slot");
        }
        this.savedSteps = this.steps;
        this.savedDuration = this.duration;
        this.savedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Broadcasts today's totals with the current hour's bounds (UPDATE_WALK_COUNT).
     */
    public void send() {
        HourlySlot range = DateHelper.getHourRange(context, this.day);
        Intent intent = new Intent(PREFIX + "UPDATE_WALK_COUNT");
        intent.putExtra("DAY", this.day);
        intent.putExtra("HOUR", this.hour);
        intent.putExtra("HOUR_START", range.start);
        intent.putExtra("HOUR_END", range.end);
        intent.putExtra("STEPS", this.steps);
        intent.putExtra("DURATION", this.duration);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Reloads today after it was edited, keeping what was counted since the last write on top, and
     * tells the screen (EDIT_TODAY_COMPLETE).
     */
    public void reload() {
        // Example: 500 saved and 506 counted, then an edit stores 800. load gives 800, the 6
        // unsaved steps make 806, and those 6 go into the hour at the next write.
        long unsavedSteps = this.steps - this.savedSteps;
        long unsavedDuration = this.duration - this.savedDuration;
        load();
        this.steps += unsavedSteps;
        this.duration += unsavedDuration;
        send();
        sendAction("EDIT_TODAY_COMPLETE");
    }

    private void sendAction(String action) {
        Intent intent = new Intent(PREFIX + action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}

/*
 * End-to-end Robolectric tests of MainActivity's step screen. start seeds the given days with 500
 * steps in hour 0, then shows the activity and drains the looper. page finds the live PageFragment
 * of a tab whose pageStart..pageEnd covers a day, and tap sends a down/up pair and drains the
 * looper again. The tests cover paging through the date bar, the chart type and tooltip that
 * AdManager and InterstitialManager keep for each tab and day, step counting from simulated
 * accelerometer events while PedometerService runs, and reloads on the hour tick and on a time
 * change. Legacy graphics mode lets the canvas shadow record drawn text.
 */
package app.steps.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import app.stats.HourlyStatsStore;
import app.steps.ui.DayPagerAdapter.PageFragment;
import chart.ChartType;
import model.HourlySlot;
import receiver.StepUpdateReceiver;
import ralrinor.step.counter.weight.loss.track.MainActivity;
import ralrinor.step.counter.weight.loss.track.R;
import ralrinor.step.counter.weight.loss.track.gui.GraphView;
import ralrinor.step.counter.weight.loss.track.service.PedometerService;
import store.AdManager;
import store.InterstitialManager;
import timeutil.TimeUtils;
import util.AppSettings;
import util.DisplayUtil;

/** Tabs and paging, the chart, the hour tick and the live count, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScreenJobTest {
    /**
     * Prefix of the app's own broadcast action names.
     */
    private static final String PREFIX = "ralrinor.step.counter.weight.loss.track.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * today and hour are read once per test instance; the assertions expect the screen to show
     * that same day and hour.
     */
    private final long today = TimeUtils.today();
    private final int hour = TimeUtils.currentHour();

    private MainActivity start(long... days) {
        for (long day : days) {
            // Each seeded day gets a total of 500 steps and 600000 ms in hour 0, which is the
            // "500" the pages show.
            new HourlyStatsStore(app).addToSlot(day, 0, 500, 600000);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static PageFragment page(MainActivity activity, int tab, long day) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            PageFragment page = fragment instanceof PageFragment ? (PageFragment) fragment : null;
            // Matching by the covered range means a week page matches any day in its week.
            if (page != null && page.tabIndex == tab && page.pageStart <= day && day <= page.pageEnd) {
                return page;
            }
        }
        return null;
    }

    private static void tap(View view, float x, float y) {
        // Down and up at the same point, so the view handles them as a click at that position.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View view(Fragment page, int id) {
        return page.getView().findViewById(id);
    }

    private static String text(Fragment page, int id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    @Test
    public void tabsSwitchPagersAndTheDateBarPagesUpToTheEnds() {
        MainActivity activity = start(today - 2);
        // Today's page shows the previous arrow because older data exists, and hides the next
        // arrow because today is the last day.
        assertEquals(View.VISIBLE, view(page(activity, 0, today), R.id.ivPrevDate).getVisibility());
        assertEquals(View.INVISIBLE, view(page(activity, 0, today), R.id.ivNextDate).getVisibility());

        // A tap at the date bar's left edge pages back one day, so two taps reach today-2, the
        // oldest seeded day.
        tap(view(page(activity, 0, today), R.id.relativeLayoutDate), 1, 1);
        tap(view(page(activity, 0, today - 1), R.id.relativeLayoutDate), 1, 1);
        PageFragment first = page(activity, 0, today - 2);
        // The oldest day with data hides its previous arrow.
        assertEquals(View.INVISIBLE, view(first, R.id.ivPrevDate).getVisibility());
        assertEquals("500", text(first, R.id.tvStepsValue));
        // Past days hide the start/stop button.
        assertEquals(View.INVISIBLE, view(first, R.id.btnStartStop).getVisibility());
        View firstBar = view(first, R.id.relativeLayoutDate);
        // A tap at the bar's right edge pages forward again, to the day after.
        tap(firstBar, firstBar.getWidth() - 1, 1);
        assertTrue(page(activity, 0, today - 1).isResumed());

        activity.findViewById(R.id.tabWeek).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pagerWeek).getVisibility());
        assertTrue(activity.findViewById(R.id.tabWeek).isSelected());
    }

    @Test
    public void tappingTheValueAreasSwitchesTheChartAndAPointShowsItsTooltip() {
        MainActivity activity = start(today);
        PageFragment page = page(activity, 0, today);
        View upper = view(page, R.id.linearUpper);
        View bottom = view(page, R.id.linearBottom);
        // The right side of the upper area selects distance, the bottom area selects duration, and
        // the steps area goes back to steps. Each choice is read back from AdManager for tab 0 and
        // today.
        tap(upper, upper.getWidth() - 1, 1);
        assertEquals(ChartType.DISTANCE, AdManager.getInstance().getChartType(0, today));
        tap(bottom, 1, 1);
        assertEquals(ChartType.DURATION, AdManager.getInstance().getChartType(0, today));
        tap(view(page, R.id.linearSteps), 1, 1);
        assertEquals(ChartType.STEPS, AdManager.getInstance().getChartType(0, today));

        GraphView graph = (GraphView) view(page, R.id.graphStep);
        float y = graph.getHeight() / 2f;
        int x = 0;
        // Walks right along the graph's middle row until findPointIndex reports point 0, the
        // hour-0 value seeded by start.
        while (graph.findPointIndex(x, y, 0) != 0) {
            x++;
        }
        tap(graph, x, y);
        assertEquals(0, InterstitialManager.getInstance().getTooltipIndex(0, today));
        Canvas canvas = new Canvas();
        graph.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // The last text drawn is the tooltip showing that point's value.
        assertEquals("500", shadow.getDrawnTextEvent(shadow.getTextHistoryCount() - 1).text);

        // A tap far below the graph clears the tooltip, which is stored as -1.
        tap(graph, x, graph.getHeight() + 1000);
        assertEquals(-1, InterstitialManager.getInstance().getTooltipIndex(0, today));
    }

    @Test
    public void startTapCountsWalkingIntoTodaysPageAndStopEndsIt() {
        MainActivity activity = start(today);
        // the live count takes no broadcasts from other apps
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver
                instanceof StepUpdateReceiver && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        // Adds an accelerometer to the shadow sensor manager so that the service finds one when it
        // is created.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(accelerometer);
        PageFragment page = page(activity, 0, today);
        view(page, R.id.btnStartStop).performClick();
        assertEquals("Stop", text(page, R.id.btnStartStopText));
        // Creates the service from the intent that the start tap issued, so it registers with the
        // shadow sensors.
        Robolectric.buildService(PedometerService.class, shadowOf(app).getNextStartedService()).create();

        // 10 s of a 2 Hz walk at 50 Hz
        for (long time = 20000000L; time <= 10000000000L; time += 20000000L) {
            // Timestamps are in nanoseconds, so the loop sends 500 samples 20 ms apart, and z
            // swings by 3 around 9.81.
            float z = (float) (9.81 + 3 * Math.sin(4 * Math.PI * time / 1e9));
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] { 0.3f, 0.2f, z }).setTimestamp(time).build());
        }
        // the day count request also writes the count to the store
        app.sendBroadcast(new Intent(PREFIX + "REQUEST_DAY_WALK_COUNT").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        long counted = 0;
        for (HourlySlot slot : new HourlyStatsStore(app).loadSlots(today, false)) {
            counted += slot.count;
        }
        // More than 515 means at least 16 steps were counted on top of the seeded 500.
        assertTrue(counted > 515);
        // The page's steps text uses the same STEPS_FORMAT as the app.
        assertEquals(AppSettings.STEPS_FORMAT.format(counted), text(page, R.id.tvStepsValue));

        view(page, R.id.btnStartStop).performClick();
        assertEquals("Start", text(page, R.id.btnStartStopText));
        // The stop tap asks the system to stop PedometerService.
        assertEquals(PedometerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void hourTicksReloadThePagesAndTheSkinFollowsTheHour() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppSettings.KEY_SKIN_TYPE, "7").commit();
        MainActivity activity = start(today);
        // skin 7 is the blue theme
        assertEquals(app.getColor(R.color.blue),
                ((TextView) view(page(activity, 0, today), R.id.tvStepsValue)).getCurrentTextColor());
        // addToSlot takes the day total, so 900 adds 400 to the current hour and the day totals
        // 900.
        new HourlyStatsStore(app).addToSlot(today, hour, 900, 900000);
        // After the hour tick, the tab background is expected to follow the current hour's entry
        // in skinByHour.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppSettings.KEY_SKIN_TYPE, "1").commit();

        // The hour broadcast makes the pages reload from the store, so today's page shows the new
        // total.
        app.sendBroadcast(new Intent(PREFIX + "ACTION_HOUR_ACTIVITY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("900", text(page(activity, 0, today), R.id.tvStepsValue));
        // One skin per hour, 0 to 23; for example, hour 9 maps to skin 1 and hour 23 to skin 6.
        int[] skinByHour = { 6, 6, 6, 6, 6, 0, 0, 0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5, 5, 5, 5, 6 };
        assertEquals(DisplayUtil.getSkinBackground(skinByHour[hour]),
                shadowOf(activity.findViewById(R.id.relativeTabLayout).getBackground()).getCreatedFromResId());

        Fragment before = page(activity, 0, today);
        // A time change rebuilds the pages: today's page becomes a new fragment that still shows
        // 900.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, page(activity, 0, today));
        assertEquals("900", text(page(activity, 0, today), R.id.tvStepsValue));
    }
}

/*
 * Robolectric tests of the pager adapters' page arithmetic and of the graph's tooltip text under
 * each distance unit. Every adapter gets a fixed "today" of 13 March 2024, so counts and positions
 * can be worked out by hand. setData supplies the stored days, and getCount, getItemPosition,
 * getDayAt and getRangeAt are then checked against those worked values. The chart test stores a
 * unit, reloads and draws the graph, and reads back the last text drawn. It relies on LEGACY
 * graphics mode so that ShadowCanvas records text draws.
 */
package app.steps.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import chart.ChartType;
import dayview.DayFragmentAdapter;
import model.HourlySlot;
import monthview.MonthFragmentAdapter;
import ralrinor.step.counter.weight.loss.track.gui.GraphView;
import store.InterstitialManager;
import timeutil.TimeUtils;
import util.AppSettings;
import weekview.WeekFragmentAdapter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScreenRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).get();
    private final FragmentManager fm = activity.getSupportFragmentManager();
    /**
     * A fixed day keeps the expected counts independent of the clock; each adapter receives it as
     * the last constructor argument.
     */
    private final long today = TimeUtils.toDay(2024, Calendar.MARCH, 13);

    /**
     * Wraps the varargs in a mutable ArrayList, so days() with no arguments yields an empty list
     * rather than null.
     */
    private static ArrayList<Long> days(Long... days) {
        return new ArrayList<>(Arrays.asList(days));
    }

    @Test
    public void pagesRunFromTheFirstStoredDayToTodayAndStopAtTheEnds() {
        DayPagerAdapter dayAdapter = new DayFragmentAdapter(fm, false, 0, 0, today);
        // With no stored days there is still one page, and its bounds are today to today.
        dayAdapter.setData(app, days());
        assertEquals(1, dayAdapter.getCount());
        assertArrayEquals(new long[] { today, today }, dayAdapter.getBounds());

        // The first stored day is today-10, so pages run from today-10 through today, which is 11
        // pages; today-3 sits at 10-3 = 7. Days before the first page clamp to 0, and days after
        // today clamp to the last page, 10.
        dayAdapter.setData(app, days(today - 10, today - 3));
        assertEquals(11, dayAdapter.getCount());
        assertEquals(7, dayAdapter.getItemPosition(today - 3));
        assertEquals(0, dayAdapter.getItemPosition(today - 30));
        assertEquals(10, dayAdapter.getItemPosition(today + 30));

        DayPagerAdapter monthAdapter = new MonthFragmentAdapter(fm, false, 0, 0, today);
        // A first stored day of 20 January gives January, February and March, so 3 pages; page 1
        // is February, ending on the 29th because 2024 is a leap year.
        monthAdapter.setData(app, days(TimeUtils.toDay(2024, Calendar.JANUARY, 20)));
        assertEquals(3, monthAdapter.getCount());
        assertArrayEquals(new long[] { TimeUtils.toDay(2024, Calendar.FEBRUARY, 1),
                TimeUtils.toDay(2024, Calendar.FEBRUARY, 29) }, monthAdapter.getRangeAt(1));
    }

    @Test
    public void weeksStartOnTheFirstDayOfTheWeekFromTheSettings() {
        // 2024-03-13 is a Wednesday
        DayPagerAdapter adapter = new WeekFragmentAdapter(fm, false, 0, 0, today);
        // Under the default setting the weeks here run Monday to Sunday. today-8 is Tuesday 5
        // March, so page 0 spans Monday 4 March (today-9) to Sunday 10 March (today-3), and
        // today's page starts Monday 11 March (today-2).
        adapter.setData(activity, days(today - 8));
        assertArrayEquals(new long[] { today - 9, today - 3 }, adapter.getRangeAt(0));
        assertEquals(today - 2, adapter.getDayAt(adapter.getItemPosition(today)));

        // The preference must be committed before onFirstDayChanged so the re-split reads Sunday.
        // Pages then start Sunday 3 March (today-10) and Sunday 10 March (today-3), and the second
        // page holds today, giving 2 pages.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppSettings.KEY_FIRST_DAY,
                String.valueOf(Calendar.SUNDAY)).commit();
        adapter.onFirstDayChanged();
        assertEquals(today - 10, adapter.getDayAt(0));
        assertEquals(today - 3, adapter.getDayAt(1));
        assertEquals(2, adapter.getCount());
    }

    /**
     * The unit is written to preferences and also passed to loadData before drawing. The tooltip
     * is taken to be the last text drawn, hence index count-1.
     */
    private String tooltip(GraphView graph, int unit, int chartType) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppSettings.KEY_DISTANCE_UNIT,
                String.valueOf(unit)).commit();
        graph.loadData(app, unit, chartType);
        Canvas canvas = new Canvas();
        graph.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        return shadow.getDrawnTextEvent(shadow.getTextHistoryCount() - 1).text;
    }

    @Test
    public void chartValuesFollowTheDistanceUnit() {
        // 8000 steps in an hour, 170 cm tall (a step of 70.55 cm), 60 kg: 5.644 km
        HourlySlot slot = new HourlySlot();
        slot.count = 8000;
        slot.sum = 3600000;
        GraphView graph = new GraphView(app, null);
        graph.layout(0, 0, 600, 300);
        // Slot 0 holds 8000 steps over 3,600,000 ms, which is one hour.
        graph.setSlots(1, today, new HourlySlot[] { slot, new HourlySlot() }, 0);
        InterstitialManager.getInstance().setTooltipIndex(1, today, 0);

        // With 5.644 km: unit 1 prints 5,644; unit 2 prints 3.51 (5.644 / 1.609344 ≈ 3.507 miles);
        // unit 3 prints 5.64. Speed over a one-hour slot equals the distance, so SPEED gives the
        // same figures.
        assertEquals("5,644", tooltip(graph, 1, ChartType.DISTANCE));
        assertEquals("3.51", tooltip(graph, 2, ChartType.DISTANCE));
        assertEquals("5.64", tooltip(graph, 3, ChartType.DISTANCE));
        assertEquals("3.51", tooltip(graph, 2, ChartType.SPEED));
        assertEquals("5.64", tooltip(graph, 3, ChartType.SPEED));
        assertEquals("232.32", tooltip(graph, 3, ChartType.CALORIES));
    }
}

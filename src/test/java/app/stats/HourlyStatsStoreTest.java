/*
 * Robolectric tests for HourlyStatsStore and for TimeUtils day numbers. addToSlot takes a running
 * day total and duration, stores the increase in the given hour, and returns -1 for a lower total.
 * Week and month queries index slots by day offset from the range start. Day numbers round-trip
 * through dates, month starts and millisecond times.
 */
package app.stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import model.HourlySlot;
import timeutil.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class HourlyStatsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void addToSlotAddsTheDayTotalsDifferenceToTheHourAndRefusesLowerTotals() {
        HourlyStatsStore store = new HourlyStatsStore(context);
        long day = TimeUtils.toDay(2026, 2, 10);
        // The next call's total of 250 minus this 100 puts 150 into hour 9, and its 90000 ms minus
        // this 60000 puts 30000 into the sum.
        store.addToSlot(day, 8, 100, 60000);
        store.addToSlot(day, 9, 250, 90000);
        // 200 is below the recorded 250, so the call returns -1 and the slots are unchanged.
        assertEquals(-1, store.addToSlot(day, 9, 200, 90000));

        HourlySlot[] slots = store.loadSlots(day, false);
        assertEquals(100, slots[8].count);
        assertEquals(150, slots[9].count);
        assertEquals(30000, slots[9].sum);
    }

    @Test
    public void weekAndMonthSlotsFollowConsecutiveDayNumbers() {
        HourlyStatsStore store = new HourlyStatsStore(context);
        long first = TimeUtils.toDay(2026, 1, 1);
        store.addToSlot(first, 0, 10, 0);
        store.addToSlot(first + 2, 5, 30, 0);
        // Months are zero-based: month 1 is February, which has 28 days in 2026. first+27 is its
        // last day, and first+28 falls in March, outside the month's slots.
        store.addToSlot(first + 27, 5, 40, 0);
        store.addToSlot(first + 28, 5, 50, 0);

        HourlySlot[] month = store.getMonthSlots(2026, 1);
        assertEquals(28, month.length);
        assertEquals(10, month[0].count);
        assertEquals(0, month[1].count);
        assertEquals(30, month[2].count);
        assertEquals(40, month[27].count);

        // The week begins at first+1, so index 1 is first+2 with 30 steps, and index 0 is first+1,
        // which is empty.
        HourlySlot[] week = store.getWeekSlots(first + 1, first + 7);
        assertEquals(30, week[1].count);
        assertEquals(0, week[0].count);
    }

    @Test
    public void dayNumbersMapBackToTheirDates() {
        long day = TimeUtils.toDay(2024, 1, 29);
        assertArrayEquals(new int[] { 2024, 1, 29 }, TimeUtils.toYearMonthDay(day));
        // The 29th of a leap-year February minus 28 days is the 1st, and that month has 29 days.
        assertEquals(day - 28, TimeUtils.monthStart(day));
        assertEquals(29, TimeUtils.daysInMonth(TimeUtils.monthStart(day)));
        // One hour past that date's millisecond value still maps to the same day number.
        assertEquals(day, TimeUtils.toDay(TimeUtils.toMillis(2024, 1, 29) + 3600000L));
        assertEquals(-1, TimeUtils.dayOffset(day + 7, day, 7));
    }
}

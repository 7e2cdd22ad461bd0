/*
 * Specialises DayPagerAdapter for the month tab. Its overrides give the pager four things: the
 * month that contains a day, that month's inclusive last day, the month's hourly slots from
 * HourlyStatsStore, and a month-and-year title. Days are handled as day numbers and are turned
 * into milliseconds only for formatting.
 */
package monthview;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.fragment.app.FragmentManager;

import app.stats.HourlyStatsStore;
import app.steps.ui.DayPagerAdapter;
import model.HourlySlot;
import timeutil.TimeUtils;

/**
 * The month tab: one page per month, starting on the 1st, its graph the days of the month.
 */
public class MonthFragmentAdapter extends DayPagerAdapter {

    public MonthFragmentAdapter(FragmentManager fm, boolean serviceRunning, long hourStart, long hourEnd, long today) {
        super(fm, serviceRunning, hourStart, hourEnd, today);
    }

    @Override
    protected int getTabIndex() {
        return 2;
    }

    @Override
    protected long getPageStart(long day) {
        return TimeUtils.monthStart(day);
    }

    @Override
    protected long getPageEnd(long start) {
        // The end is inclusive. A month starting on day d with 31 days ends on d + 30, which is
        // why 1 is subtracted.
        return start + TimeUtils.daysInMonth(start) - 1;
    }

    @Override
    protected HourlySlot[] loadSlots(HourlyStatsStore store, long start, long end) {
        int[] yearMonthDay = TimeUtils.toYearMonthDay(start);
        // Slots are fetched per year and month, so only the start day's year (index 0) and month
        // (index 1) are used.
        return store.getMonthSlots(yearMonthDay[0], yearMonthDay[1]);
    }

    @Override
    protected String formatDate(Context context, long start, long end) {
        // FORMAT_NO_MONTH_DAY drops the day of the month, so the title names only the month and
        // year. end is ignored.
        return DateUtils.formatDateTime(context, TimeUtils.dayToMillis(start),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
    }
}

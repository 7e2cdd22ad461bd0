/*
 * Subclass of DayPagerAdapter whose hooks turn a day number into a seven-day page. getPageStart
 * steps back to the configured first weekday, getPageEnd adds six days, loadSlots asks the store
 * for that range, and formatDate shows it as a short date range. Start and end are TimeUtils day
 * numbers, not milliseconds.
 */
package weekview;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.fragment.app.FragmentManager;

import app.stats.HourlyStatsStore;
import app.steps.ui.DayPagerAdapter;
import model.HourlySlot;
import timeutil.TimeUtils;
import util.AppSettings;

/**
 * The week tab: one page per week, starting on the first day of the week from the settings, its
 * graph the 7 days.
 */
public class WeekFragmentAdapter extends DayPagerAdapter {

    public WeekFragmentAdapter(FragmentManager fm, boolean serviceRunning, long hourStart, long hourEnd, long today) {
        super(fm, serviceRunning, hourStart, hourEnd, today);
    }

    @Override
    protected int getTabIndex() {
        return 1;
    }

    @Override
    protected long getPageStart(long day) {
        int firstDay = AppSettings.getInstance(context).getFirstDayOfWeek();
        // floorMod keeps the offset in 0..6 even when the weekday comes before the first day. With
        // first day 2 and a day whose weekday is 1, floorMod(-1, 7) is 6, so the page starts six
        // days earlier.
        return day - Math.floorMod(TimeUtils.dayOfWeek(day) - firstDay, 7);
    }

    @Override
    protected long getPageEnd(long start) {
        // The end is inclusive, so start plus six covers seven days.
        return start + 6;
    }

    @Override
    protected HourlySlot[] loadSlots(HourlyStatsStore store, long start, long end) {
        // The store receives the same inclusive first and last day numbers.
        return store.getWeekSlots(start, end);
    }

    /**
     * The end is passed as the next day's midnight, which the range format leaves out.
     */
    @Override
    protected String formatDate(Context context, long start, long end) {
        return DateUtils.formatDateRange(context, TimeUtils.dayToMillis(start), TimeUtils.dayToMillis(end + 1),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }
}

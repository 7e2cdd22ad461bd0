/*
 * The day tab's cut of DayPagerAdapter: each page is a single day number (start equals end), and
 * its slots are that day's hours. isHourly returns true, so the live slot is the current hour
 * rather than a day offset.
 */
package dayview;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.fragment.app.FragmentManager;

import app.stats.HourlyStatsStore;
import app.steps.ui.DayPagerAdapter;
import model.HourlySlot;
import timeutil.TimeUtils;

/**
 * The day tab: one page per day, its graph the 24 hours.
 */
public class DayFragmentAdapter extends DayPagerAdapter {

    public DayFragmentAdapter(FragmentManager fm, boolean serviceRunning, long hourStart, long hourEnd, long today) {
        super(fm, serviceRunning, hourStart, hourEnd, today);
    }

    @Override
    protected int getTabIndex() {
        return 0;
    }

    @Override
    protected long getPageStart(long day) {
        return day;
    }

    @Override
    protected long getPageEnd(long start) {
        return start;
    }

    @Override
    protected boolean isHourly() {
        return true;
    }

    @Override
    protected HourlySlot[] loadSlots(HourlyStatsStore store, long start, long end) {
        return store.loadSlots(start, false);
    }

    @Override
    protected String formatDate(Context context, long start, long end) {
        // The day number is turned back into milliseconds for DateUtils, which formats it with the
        // abbreviated weekday, the date and the year in the device's locale.
        return DateUtils.formatDateTime(context, TimeUtils.dayToMillis(start),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }
}

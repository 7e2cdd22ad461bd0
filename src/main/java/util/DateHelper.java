/*
 * Builds the one-hour span, in local epoch ms, that the walk-count broadcast carries for a day.
 */
package util;

import android.content.Context;

import model.HourlySlot;
import timeutil.TimeUtils;

public class DateHelper {
    /**
     * The bounds of the current hour when the day is today, else of the day's first hour.
     */
    public static HourlySlot getHourRange(Context context, long day) {
        HourlySlot slot = new HourlySlot();
        int hour = day == TimeUtils.today() ? TimeUtils.currentHour() : 0;
        // Example: today at 14:20 gives local midnight plus 14 hours, ending one hour later.
        slot.start = TimeUtils.dayToMillis(day) + hour * 3600000L;
        slot.end = slot.start + 3600000L;
        return slot;
    }
}

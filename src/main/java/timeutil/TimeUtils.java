/*
 * Converts between epoch milliseconds, local day numbers and calendar fields, and computes the
 * next alarm times. Day numbers become dates through a UTC Calendar, so no zone or daylight shift
 * moves a date. toMillis, dayToMillis and the next-time methods use the default zone for wall
 * times.
 */
package timeutil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Day numbers count the days since 1970-01-01 in local time, so consecutive days have consecutive
 * numbers. Months are 0-based, as Calendar and DatePickerDialog take them.
 */
public class TimeUtils {
    private static final long DAY_MS = 86400000L;

    public static long toDay(long millis) {
        // Adds the zone offset in force at that instant before dividing. At UTC+2, 23:00 UTC on
        // day 0 becomes 90000000 local ms, which is day 1. floorDiv keeps instants before 1970 on
        // the right negative day.
        return Math.floorDiv(millis + TimeZone.getDefault().getOffset(millis), DAY_MS);
    }

    public static long today() {
        return toDay(System.currentTimeMillis());
    }

    public static int currentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    private static Calendar toCalendar(long day) {
        // The UTC fields of the day's start are the local date of that day.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(day * DAY_MS);
        return utc;
    }

    public static int[] toYearMonthDay(long day) {
        Calendar c = toCalendar(day);
        return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) };
    }

    public static long toMillis(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the time fields, so the result is local midnight of that date.
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis();
    }

    /**
     * A day of month past the month's end gives the month's last day, so (y, m, 31) is the end of
     * any month.
     */
    public static long toDay(int year, int month, int day) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, month, 1);
        // Example: (2023, 1, 31) clamps to 28, the last day of February 2023.
        utc.set(Calendar.DAY_OF_MONTH, Math.min(day, utc.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return Math.floorDiv(utc.getTimeInMillis(), DAY_MS);
    }

    public static long dayToMillis(long day) {
        int[] ymd = toYearMonthDay(day);
        return toMillis(ymd[0], ymd[1], ymd[2]);
    }

    /**
     * The day of the week as Calendar counts it, Sunday = 1; day 0 (1970-01-01) was a Thursday.
     */
    public static int dayOfWeek(long day) {
        // floorMod keeps negative days in range: day -1 gives 3 + 1 = 4, Wednesday.
        return (int) Math.floorMod(day + 4, 7L) + 1;
    }

    public static long monthStart(long day) {
        // Example: a day whose date is the 15th gives that day minus 14.
        return day - toCalendar(day).get(Calendar.DAY_OF_MONTH) + 1;
    }

    public static int daysInMonth(long monthStartDay) {
        return toCalendar(monthStartDay).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static int dayOffset(long day, long start, int days) {
        long offset = day - start;
        // Example: with start 100 and days 7, day 106 gives 6, while days 107 and 99 give -1.
        return (offset < 0 || offset >= days) ? -1 : (int) offset;
    }

    /**
     * The next wall time after now whose minute of the interval and second match, e.g. (0, 5, 60)
     * is five seconds past the next full hour.
     */
    public static long getNextAlignedTime(int minute, int second, int intervalMinutes) {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        int minuteOfDay = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        c.set(Calendar.HOUR_OF_DAY, 0);
        // The lenient Calendar rolls minutes past 59 into hours. At 14:37 with (0, 5, 60), minute
        // of day 877 rounds down to 840, giving 14:00:05, which the loop moves to 15:00:05.
        // intervalMinutes must be above 0, or the modulo throws ArithmeticException.
        c.set(Calendar.MINUTE, minuteOfDay - minuteOfDay % intervalMinutes + minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        while (c.getTimeInMillis() <= now) {
            c.add(Calendar.MINUTE, intervalMinutes);
        }
        return c.getTimeInMillis();
    }

    public static long getNextTime(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= now) {
            // A time equal to now also moves to tomorrow, so the result is always after now.
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }
}

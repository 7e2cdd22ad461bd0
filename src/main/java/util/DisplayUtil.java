/*
 * Turns display metrics into pixel widths, a layout scale against a 1080-pixel-wide screen, and a
 * banner ad size in dp. It also formats a centimetre distance for the chosen unit, maps a skin
 * index to its background drawable, and cuts a horizontal band out of a bitmap. Every method is
 * static and reads only its arguments and the two constant tables, so the methods can be called in
 * any order.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;

import java.text.DecimalFormat;

import ralrinor.step.counter.weight.loss.track.R;

/**
 * Screen sizes, the layout scale (1 on a 1080 px wide screen), distance text and skin art.
 */
public class DisplayUtil {
    /**
     * Whole numbers with grouping and no decimals, so 123456 m formats as "123,456" where the
     * default locale groups with commas.
     */
    private static final DecimalFormat METER_FORMAT = new DecimalFormat("#,##0");

    /**
     * Indexed by skin number, 0 to 18. getSkinBackground uses the array's length for its range
     * check, so adding a drawable here widens the accepted range.
     */
    private static final int[] SKIN_BACKGROUNDS = { R.drawable.skin_bg_0, R.drawable.skin_bg_1,
            R.drawable.skin_bg_2, R.drawable.skin_bg_3, R.drawable.skin_bg_4, R.drawable.skin_bg_5,
            R.drawable.skin_bg_6, R.drawable.skin_bg_7, R.drawable.skin_bg_8, R.drawable.skin_bg_9,
            R.drawable.skin_bg_10, R.drawable.skin_bg_11, R.drawable.skin_bg_12, R.drawable.skin_bg_13,
            R.drawable.skin_bg_14, R.drawable.skin_bg_15, R.drawable.skin_bg_16, R.drawable.skin_bg_17,
            R.drawable.skin_bg_18 };

    /**
     * Fills a fresh DisplayMetrics from the activity window's default display. getScreenWidth
     * reads the resource metrics instead and needs no Activity.
     */
    public static int getDisplayWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A 720 px wide display gives 0.667 and a 1440 px one gives 1.333.
     */
    public static float getDeviceScale(Activity activity) {
        return getDisplayWidth(activity) / 1080f;
    }

    /**
     * Divides by the density factor, so 300 px at density 3.0 is 100 dp.
     */
    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Unit 1 shows whole metres, 2 miles and 3 kilometres with two decimals.
     */
    public static String formatDistance(int unit, long distanceCm) {
        // Miles and kilometres both go through MetricsUtil.toDistanceUnit and the shared
        // two-decimal format in AppSettings.
        if (unit == 2 || unit == 3) {
            return AppSettings.DECIMAL_FORMAT.format(MetricsUtil.toDistanceUnit(unit, distanceCm));
        }
        // Any unit other than 2 or 3 lands here. Integer division drops the leftover centimetres
        // before formatting, so 12399 cm shows as "123".
        return METER_FORMAT.format(distanceCm / 100);
    }

    /**
     * Indexes outside 0..18 fall back to skin 2.
     */
    public static int getSkinBackground(int skinIndex) {
        if (skinIndex < 0 || skinIndex >= SKIN_BACKGROUNDS.length) {
            skinIndex = 2;
        }
        return SKIN_BACKGROUNDS[skinIndex];
    }

    /**
     * Keeps the rows from top to bottom, both clamped to the bitmap.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int top, int bottom) {
        // top is kept in 0..height-1 and bottom in top+1..height, so the result always has at
        // least one row. For example, with a height of 100, top 120 and bottom 150 become 99 and
        // 100, giving a single row.
        top = Math.max(0, Math.min(top, bitmap.getHeight() - 1));
        bottom = Math.max(top + 1, Math.min(bottom, bitmap.getHeight()));
        return Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), bottom - top);
    }

    /**
     * A banner as wide as the screen, 50 dp high.
     */
    public static AdSize getAdSize(Activity activity) {
        // The dp width is truncated to an int, so a 1080 px display at density 2.625 gives 411 dp.
        return new AdSize((int) pxToDp(activity, getDisplayWidth(activity)), 50);
    }
}

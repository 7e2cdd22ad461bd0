/*
 * Keeps the rating state in one private preferences file and offers two ways to rate: the in-app
 * review flow, tied to an activity, and the store page opened by intent. markShown and shouldShow
 * work as a pair with SessionTracker's launch count. Each showing stores the launch count and the
 * number of showings so far, and the next showing is measured from those values.
 */
package rating;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import analytics.Analytics;
import analytics.SessionTracker;

/**
 * The rating path of the evaluation dialog and the rule for asking again. State lives in the
 * "rate_helper" preferences: whether the user went to rate the app, how often the evaluation
 * dialog was shown and the launch count (SessionTracker) when it was last shown.
 */
public class RateHelper {

    /** Launches after the last showing before the evaluation dialog may show again. */
    static final int LAUNCHES_BETWEEN = 10;
    /** The evaluation dialog shows at most this often. */
    static final int MAX_SHOWN = 3;

    private static final String STORE_PACKAGE = "com.android.vending";
    private static final String PREFS_NAME = "rate_helper";
    private static final String KEY_RATED = "rated";
    private static final String KEY_SHOWN_COUNT = "shown_count";
    private static final String KEY_SHOWN_LAUNCH = "shown_launch";

    private RateHelper() {
    }

    private static SharedPreferences getPrefs(Context context) {
        // Goes through the application context, so every caller, activity or service, reads the
        // same file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * In-app review runs in the store app, so it is had only where that app is installed.
     */
    public static boolean canRequestReview(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when STORE_PACKAGE is not installed.
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs the in-app review flow, or opens the store page when the flow is refused, and marks the
     * app as rated.
     */
    public static void requestReview(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        // The completion listener is bound to the activity, which also launches the flow.
        manager.requestReviewFlow().addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                manager.launchReviewFlow(activity, task.getResult());
            } else {
                // A refused request falls back to the store page.
                openStore(activity);
            }
        });
        // Marked at once, before either path finishes, so the app counts as rated even if the user
        // leaves without rating.
        markRated(activity);
    }

    /**
     * Opens the app's page in the store app, or in a browser where no store app is installed.
     */
    public static void openStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market scheme needs an app to handle it. With none, startActivity throws
            // ActivityNotFoundException and the web address is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            Log.e("RateHelper", "No store app", e);
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
        Analytics.getInstance().logSimpleEvent("rate_open_store");
    }

    public static void markRated(Context context) {
        getPrefs(context).edit().putBoolean(KEY_RATED, true).apply();
    }

    public static boolean isRated(Context context) {
        return getPrefs(context).getBoolean(KEY_RATED, false);
    }

    /**
     * Called each time the evaluation dialog is shown.
     */
    public static void markShown(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // The count and the launch at which it was reached are written in one edit.
        prefs.edit()
                .putInt(KEY_SHOWN_COUNT, prefs.getInt(KEY_SHOWN_COUNT, 0) + 1)
                .putInt(KEY_SHOWN_LAUNCH, SessionTracker.getLaunchCount(context))
                .apply();
    }

    public static int getShownCount(Context context) {
        return getPrefs(context).getInt(KEY_SHOWN_COUNT, 0);
    }

    /**
     * Asking again: only after a first showing (EvaluationViewModel.shouldPrompt makes that one),
     * when the app is not rated, no inquiry was sent (the user said what is wrong), the dialog
     * was shown fewer than MAX_SHOWN times and at least LAUNCHES_BETWEEN launches passed since.
     */
    public static boolean shouldShow(Context context) {
        SharedPreferences prefs = getPrefs(context);
        int shown = prefs.getInt(KEY_SHOWN_COUNT, 0);
        // Returns false for a rated app, before the first showing, and once MAX_SHOWN showings are
        // reached.
        if (prefs.getBoolean(KEY_RATED, false) || shown == 0 || shown >= MAX_SHOWN) {
            return false;
        }
        if (SessionTracker.getInquiryCount(context) > 0) {
            return false;
        }
        // Counts launches since the last showing. For example, with the last showing at launch 12,
        // launch 22 gives 10 and shows again, while launch 21 does not.
        int launches = SessionTracker.getLaunchCount(context) - prefs.getInt(KEY_SHOWN_LAUNCH, 0);
        return launches >= LAUNCHES_BETWEEN;
    }
}

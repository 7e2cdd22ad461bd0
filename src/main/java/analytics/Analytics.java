/*
 * Records named events. Every logEvent call appends the name to an in-memory list held by the one
 * process-wide instance. It also writes the name, plus the bundle when one is given, to the
 * Android log at info level. The other log methods build a name or a bundle and pass it to
 * logEvent(name, bundle), so getEvents sees every kind of event.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * No analytics service is named, so events go to the Android log. The names logged in this
 * process are kept in order.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final Analytics instance = new Analytics();

    private final List<String> events = new ArrayList<>();

    public static void init(Context context) {
        Log.d(TAG, "init " + context.getPackageName());
    }

    public static Analytics getInstance() {
        return instance;
    }

    /**
     * Returns a copy, so callers can iterate over it while other threads keep logging.
     */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    public void logEvent(String name) {
        logEvent(name, null);
    }

    /**
     * synchronized keeps concurrent adds to the list apart. The bundle is only logged, never kept.
     */
    public synchronized void logEvent(String name, Bundle bundle) {
        events.add(name);
        Log.i(TAG, bundle == null ? name : name + " " + bundle);
    }

    public void logSimpleEvent(String name) {
        logEvent(name, null);
    }

    public void logException(String where, Throwable e) {
        Bundle bundle = new Bundle();
        bundle.putString("where", where);
        bundle.putString("exception", String.valueOf(e));
        logEvent("exception", bundle);
    }

    public void logPopupEvent(String item) {
        logEvent("popup_" + item);
    }

    public void logTabSelected(int tab) {
        logEvent("tab_selected_" + tab);
    }

    public void logServiceAction(String action) {
        logEvent(action);
    }

    public void logPageCount(int count) {
        Bundle bundle = new Bundle();
        bundle.putInt("count", count);
        logEvent("page_count", bundle);
    }
}

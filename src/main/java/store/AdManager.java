/*
 * Process-wide singleton whose one map holds chart types under a string key built from tab and
 * date. Every access is synchronized on the instance.
 */
package store;

import java.util.HashMap;

import chart.ChartType;

/**
 * Remembers the chart type each page shows, keyed by tab index and page date, for as long as the
 * process lives. A page never set shows steps.
 */
public class AdManager {

    private static AdManager instance;

    private final HashMap<String, Integer> chartTypes = new HashMap<>();

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public synchronized int getChartType(int tab, long date) {
        // Example: tab 1 and date 19500 give the key "1:19500".
        Integer type = chartTypes.get(tab + ":" + date);
        return type == null ? ChartType.STEPS : type;
    }

    public synchronized void setChartType(int tab, long date, int type) {
        chartTypes.put(tab + ":" + date, type);
    }
}

/*
 * Process-wide singleton mapping a "tab:date" string key to a tooltip index. Every method
 * synchronizes on the instance, and clearTooltip removes the key so the page reads -1 again.
 */
package store;

import java.util.HashMap;

/**
 * Remembers the graph point whose tooltip each page shows, keyed by tab index and page date, for
 * as long as the process lives. -1 means no tooltip.
 */
public class InterstitialManager {

    private static InterstitialManager instance;

    private final HashMap<String, Integer> tooltips = new HashMap<>();

    public static synchronized InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }

    public synchronized int getTooltipIndex(int tab, long date) {
        // Keys are built as in AdManager, e.g. tab 0 and date 19500 give "0:19500".
        Integer index = tooltips.get(tab + ":" + date);
        return index == null ? -1 : index;
    }

    public synchronized void setTooltipIndex(int tab, long date, int index) {
        tooltips.put(tab + ":" + date, index);
    }

    public synchronized void clearTooltip(int tab, long date) {
        tooltips.remove(tab + ":" + date);
    }
}

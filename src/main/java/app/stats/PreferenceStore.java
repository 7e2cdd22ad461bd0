/*
 * Wraps the private "preference_store" preferences file. A read returns the given default when the
 * key is absent. Each put makes and applies its own edit, so writes are asynchronous and several
 * puts make several edits.
 */
package app.stats;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The counting settings and sensor state that the service reads, kept apart from the default
 * preferences that the settings screen edits.
 */
public class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("preference_store", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}

/*
 * requestIfNeeded first refreshes AppSettings' permission record. It then collects the permissions
 * this API level wants that are neither granted nor flagged as refused, and asks for them in one
 * request. The activity passes the system's answer to onPermissionsResult, which sets or clears a
 * refused flag per permission and logs the outcome. getMissingPermissions skips flagged
 * permissions on later starts.
 */
package dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;

import util.AppSettings;

/**
 * The runtime permissions the app asks for at start: activity recognition (step sensors, API 29+)
 * and notifications (the counting notification, API 33+). A permission the user refused for good
 * is remembered in the "permission_utils" preferences and not asked for again at start.
 */
public class PermissionUtils {

    /** Must match the request code MainActivity.onRequestPermissionsResult handles. */
    public static final int REQUEST_CODE = 1033;

    private static final String PREFS_NAME = "permission_utils";
    /**
     * Prefix of each per-permission flag: the key is this prefix plus the full permission name.
     */
    private static final String KEY_REFUSED = "refused_";

    private PermissionUtils() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The permissions this API level has that are not granted and not refused for good.
     */
    static String[] getMissingPermissions(Activity activity) {
        List<String> wanted = new ArrayList<>();
        // ACTIVITY_RECOGNITION is a runtime permission from API 29 (Q) on; earlier levels add
        // nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wanted.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        SharedPreferences prefs = getPrefs(activity);
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            // A granted permission is left out even if an old refused flag is still stored.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && !prefs.getBoolean(KEY_REFUSED + permission, false)) {
                missing.add(permission);
            }
        }
        // Returns an empty array when nothing is missing, which requestIfNeeded reads as "no
        // request".
        return missing.toArray(new String[0]);
    }

    /**
     * Refreshes the recorded activity recognition grant (it may have changed in the system
     * settings), then asks for the missing permissions with REQUEST_CODE; true when it asked (the
     * answer comes back through the activity's onRequestPermissionsResult).
     */
    public static boolean requestIfNeeded(Activity activity) {
        AppSettings.getInstance(activity).refreshPermissions(activity);
        String[] missing = getMissingPermissions(activity);
        if (missing.length == 0) {
            return false;
        }
        // Asks only for the missing permissions; granted and refused-for-good ones are left out.
        ActivityCompat.requestPermissions(activity, missing, REQUEST_CODE);
        return true;
    }

    /**
     * Records and logs the answer. A refusal is remembered when the system will not show its
     * dialog again (no rationale to show: "don't ask again"), or always when force is set; a
     * grant clears what was remembered.
     */
    public static void onPermissionsResult(Activity activity, String[] permissions, int[] results,
            boolean force) {
        SharedPreferences.Editor editor = getPrefs(activity).edit();
        Bundle bundle = new Bundle();
        // The loop is bounded by both arrays, so mismatched lengths never read past either end. An
        // interrupted request can deliver empty arrays.
        for (int i = 0; i < permissions.length && i < results.length; i++) {
            String permission = permissions[i];
            boolean granted = results[i] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                editor.remove(KEY_REFUSED + permission);
            } else if (force
                    || !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                editor.putBoolean(KEY_REFUSED + permission, true);
            }
            // The bundle key is the part after the last dot, for example
            // "android.permission.POST_NOTIFICATIONS" gives "POST_NOTIFICATIONS".
            bundle.putBoolean(permission.substring(permission.lastIndexOf('.') + 1), granted);
            Log.i("PermissionUtils", permission + (granted ? " granted" : " refused"));
        }
        // One apply writes the flags for every permission in the answer.
        editor.apply();
        Analytics.getInstance().logEvent("permission_result", bundle);
    }
}

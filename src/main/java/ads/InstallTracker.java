/*
 * Records one device entry under "tcl" in the realtime database, but only when a particular system
 * config file exists, and remembers when that check first passed. trackTclCount stops if its done
 * flag is set, and marks itself done immediately when the file is absent. Otherwise it stores the
 * first date, then sends the entry either directly or after an auth task completes, and marks
 * itself done. isWithinEvaluationPeriod later reports whether that stored date is within 92 days
 * of now.
 */
package ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.oldsdk.firebase.auth.AuthResult;
import com.google.oldsdk.firebase.auth.FirebaseAuth;
import com.google.oldsdk.firebase.database.DatabaseReference;
import com.google.oldsdk.firebase.database.FirebaseDatabase;

import analytics.Analytics;

import java.io.File;

import time.DateValues;

public class InstallTracker {
    /**
     * 92 days × 86,400,000 ms per day = 7,948,800,000 ms.
     */
    private static final long EVALUATION_PERIOD_MS = 7948800000L; // 92日

    private void setTclCountDone(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = pref.edit();
        // Once true, every later trackTclCount call returns immediately.
        editor.putBoolean("finish_tcl_count", true);
        editor.apply();
    }

    @SuppressLint("HardwareIds")
    private void sendTclData(Activity activity, FirebaseAuth auth) {
        FirebaseDatabase database = FirebaseDatabase.c();
        database.setPersistenceEnabled(true);
        // Each field is written as a separate child of the same "tcl" node, keyed by auth.f().
        DatabaseReference ref = database.f("tcl").b(auth.f());

        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        ref.b("android_id").e(androidId);
        ref.b("date").e(DateValues.CURRENT);
        ref.b("manufacturer").e(Build.MANUFACTURER);
        ref.b("model").e(Build.MODEL);

        Analytics.getInstance().logSimpleEvent("send_tcl_count");
    }

    private void recordFirstInstallDate(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Only the first call stores a time; later calls keep the original date.
        if (pref.contains("first_tcl_install_date")) {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("first_tcl_install_date", System.currentTimeMillis());
        editor.apply();
    }

    public boolean isWithinEvaluationPeriod(Activity activity) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            // With no stored date (file absent, or tracking never ran), the result is false.
            if (!pref.contains("first_tcl_install_date")) {
                return false;
            }

            long firstInstallDate = pref.getLong("first_tcl_install_date", 0);
            // Because of abs, a clock set backwards also counts: a stored time 10 days in the
            // future gives a 10-day difference. The comparison is inclusive, so exactly 92 days
            // still returns true.
            long diff = Math.abs(System.currentTimeMillis() - firstInstallDate);
            if (diff <= EVALUATION_PERIOD_MS) {
                return true;
            }
        } catch (Exception e) {
            Analytics.getInstance().logException("Evaluation", e);
            Log.e(getClass().getName(), "Exception", e);
        }

        return false;
    }

    public void trackTclCount(Activity activity) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean finishTclCount = pref.getBoolean("finish_tcl_count", false);
            if (finishTclCount) {
                return;
            }

            // An absent file marks tracking done before any date is stored, so
            // isWithinEvaluationPeriod stays false on such devices.
            if (!new File("/system/etc/ito_technologies.conf").exists()) {
                // 以降の集計は打ち切る。
                setTclCountDone(activity);
                return;
            }

            recordFirstInstallDate(activity);

            FirebaseAuth auth = FirebaseAuth.getInstance();
            if (FirebaseAuth.getInstance().d() == null) {
                auth.h().addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // If auth.f() is null or the task failed, nothing is marked done and the
                        // next trackTclCount call tries again.
                        if (auth.f() == null) {
                            return;
                        }

                        if (task.isSuccessful()) {
                            sendTclData(activity, auth);
                            setTclCountDone(activity);
                        }
                    }
                });
            } else {
                // This path sends and marks done synchronously, inside the surrounding try.
                sendTclData(activity, auth);
                setTclCountDone(activity);
            }
        } catch (Exception e) {
            Analytics.getInstance().logException("Evaluation", e);
            Log.e(getClass().getName(), "Exception", e);
        }
    }
}

/*
 * Holds two separate jobs: a static first-run profile dialog that writes through AppSettings, and
 * a singleton that counts failed sensor checks for PedometerService and posts or cancels one
 * notice. errorCount and notificationContext live on the singleton for as long as the process
 * does. onScreenOff and showNotification record the context that cancelNotification needs.
 */
package util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import analytics.Analytics;

import app.stats.PreferenceStore;

import ralrinor.step.counter.weight.loss.track.R;
import ralrinor.step.counter.weight.loss.track.service.PedometerService;

/**
 * The setup dialog of the first run, and the notice the service posts when the motion sensor
 * keeps failing its check after the screen turns off.
 */
public class DialogHelper {
    private static final String TAG = "DialogHelper";
    private static final String CHANNEL_ID = "Sensor Check";
    /**
     * The fixed id lets a cancel remove the notice, and makes a second post replace the first.
     */
    private static final int NOTIFICATION_ID = 1565;
    /* Failed checks in a row after which the user is told, once. */
    private static final int ERROR_COUNT_NOTIFY = 3;

    private static DialogHelper instance;

    /**
     * Application context kept so that cancelNotification can reach the NotificationManager later;
     * it stays null until onScreenOff runs or a notice is posted.
     */
    private Context notificationContext;
    private int errorCount;

    public static synchronized DialogHelper getInstance() {
        if (instance == null) {
            instance = new DialogHelper();
        }
        return instance;
    }

    /**
     * While setup is not complete, shows the profile dialog (weight and height, prefilled with the
     * stored values) and returns true; OK stores them, which completes setup. The time of the
     * check does not change the dialog.
     */
    public static boolean showIfNeeded(Activity activity, long time) {
        final AppSettings appSettings = AppSettings.getInstance(activity);
        if (appSettings.isSetupComplete()) {
            return false;
        }

        // The getters fall back to 60 and 170, so the fields are prefilled even on a first run.
        final EditText weightText = createNumberField(activity, R.string.service_setup_weight, appSettings.getWeight());
        weightText.setId(android.R.id.text1);
        final EditText heightText = createNumberField(activity, R.string.service_setup_height, appSettings.getHeight());
        heightText.setId(android.R.id.text2);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels: at density 2.0 that is 40 px at the sides and 20 px on top.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        layout.addView(weightText);
        layout.addView(heightText);

        // Not cancelable, so Back and outside taps do not close it. It stays until OK, the only
        // path that completes setup.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.service_setup_title)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each field is parsed on its own, so one bad entry keeps only that stored
                        // value; setProfile then rounds, e.g. 72.5 becomes 73.
                        appSettings.setProfile(parseValue(weightText, appSettings.getWeight()),
                                parseValue(heightText, appSettings.getHeight()));
                    }
                })
                .show();
        Analytics.getInstance().logPopupEvent("setup_dialog");
        return true;
    }

    private static EditText createNumberField(Context context, int hintId, float value) {
        EditText editText = new EditText(context);
        editText.setHint(hintId);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Whole values show without a decimal point: 60.0 shows "60", while 72.5 shows "72.5".
        editText.setText(value == (int) value ? String.valueOf((int) value) : String.valueOf(value));
        return editText;
    }

    /**
     * An empty, unreadable or non-positive entry keeps the stored value.
     */
    private static float parseValue(EditText editText, float storedValue) {
        try {
            // Accepts a decimal comma, so "72,5" reads as 72.5; surrounding spaces are trimmed.
            float value = Float.parseFloat(editText.getText().toString().trim().replace(',', '.'));
            return value > 0 ? value : storedValue;
        } catch (NumberFormatException e) {
            return storedValue;
        }
    }

    /**
     * The service restarts the sensor now and checks it again, so a notice from an earlier check
     * is taken down.
     */
    public void onScreenOff(PedometerService service) {
        this.notificationContext = service.getApplicationContext();
        cancelNotification();
    }

    /**
     * errorPoint above 0 means the check saw the sensor fail, and the sensor is restarted (true).
     * After ERROR_COUNT_NOTIFY failures in a row the user is told once ("error_sensor_check" in
     * the preference store). A passed check resets the count.
     */
    public boolean checkSensorError(PedometerService service, int errorPoint, boolean type) {
        if (errorPoint <= 0) {
            this.errorCount = 0;
            return false;
        }
        this.errorCount++;
        Log.d(TAG, "sensor error " + errorPoint + " type " + type + " count " + this.errorCount);
        PreferenceStore preferenceStore = new PreferenceStore(service);
        // Example: failures 1 and 2 only restart the sensor, and the third posts the notice if the
        // stored flag is unset. A pass between them starts the count over from 0. Once the flag is
        // set, later runs of three failures post nothing.
        if (this.errorCount >= ERROR_COUNT_NOTIFY && !preferenceStore.getBoolean("error_sensor_check", false)) {
            preferenceStore.putBoolean("error_sensor_check", true);
            showNotification(service.getApplicationContext());
        }
        return true;
    }

    private void showNotification(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from Android 8 (O). Creating an existing channel again does not
            // change its importance, so it runs on every post.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.service_sensor_error_channel), NotificationManager.IMPORTANCE_DEFAULT));
            }
            // setAutoCancel removes the notice when the user taps it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(context.getString(R.string.service_sensor_error_title))
                    .setContentText(context.getString(R.string.service_sensor_error_text))
                    .setAutoCancel(true);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
            // Kept so that a later onScreenOff or dismiss can cancel this notice.
            this.notificationContext = context;
            Analytics.getInstance().logPopupEvent("sensor_error");
        } catch (Exception e) {
            // A failed post is reported and swallowed; checkSensorError still returns true.
            Analytics.getInstance().logException(TAG, e);
            Log.e(TAG, "Exception", e);
        }
    }

    private void cancelNotification() {
        // With no known context there is nothing to cancel, so the call does nothing.
        if (this.notificationContext != null) {
            NotificationManager notificationManager = (NotificationManager) this.notificationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Called when the counter stops: takes down the sensor notice and forgets the failures.
     */
    public void dismiss() {
        cancelNotification();
        // Only the count is reset; the "error_sensor_check" flag in the preference store is kept.
        this.errorCount = 0;
    }
}

/*
 * Decides whether step-counter based counting can be offered. It keeps no state and reads only the
 * sensor service and AppSettings, so the answer can change when the permission does.
 */
package helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import util.AppSettings;

/**
 * Tells whether the hardware step counter can be used.
 */
public class SensorSupport {

    /**
     * The device needs a step counter sensor and, from API 29, the activity recognition
     * permission that the sensor requires.
     */
    public static boolean hasStepCounter(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service counts the same as a device without the sensor.
        if (sensorManager == null || sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) == null) {
            return false;
        }
        // On older versions no permission is checked, so the sensor alone decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return AppSettings.getInstance(context).isActivityRecognitionGranted();
        }
        return true;
    }
}

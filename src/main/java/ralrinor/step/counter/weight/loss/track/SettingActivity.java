/*
 * Hosts one platform PreferenceFragment that splits its entries between two stores. Display,
 * profile and auto start/stop entries are saved by the preference framework in the default shared
 * preferences. onSharedPreferenceChanged turns each of those changes into an AppSettings flag or
 * an alarm reschedule. The counting entries are loaded from and written to PreferenceStore by hand
 * in onPreferenceChange, and sendSavingMode then broadcasts the full set. Export and import use
 * document pickers: the chosen URI comes back in onActivityResult and is streamed to or from
 * HourlyStatsStore.
 */
package ralrinor.step.counter.weight.loss.track;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import analytics.Analytics;

import app.stats.HourlyStatsStore;
import app.stats.PreferenceStore;

import helper.SensorSupport;

import ralrinor.step.counter.weight.loss.track.service.AlarmReceiver;

import util.AppSettings;
import util.MetricsUtil;
import util.ServiceController;

/**
 * The settings screen MainActivity opens with request 1032. Display and profile settings live in
 * the default preferences and set the AppSettings flags that MainActivity reads on return. The
 * counting settings live in PreferenceStore, where PedometerService reads them, and reach a
 * running service by CHANGE_SAVING_MODE. The data entries export, import and delete the
 * HourlyStatsStore records.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start. After recreation the framework restores the fragment tagged
        // settings, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment(), "settings")
                    .commit();
        }
    }

    /**
     * Sends the counting settings stored in PreferenceStore to the service, when it runs. The
     * sensitivity sent is the one of the current mode, as the service reads it on start, and the
     * hardware mode is sent only where the device has a step counter.
     */
    static void sendSavingMode(Context context) {
        // Nothing is sent while the service is stopped; it reads PreferenceStore itself when it
        // starts.
        if (!ServiceController.getInstance(context).isRunning()) {
            return;
        }
        PreferenceStore store = new PreferenceStore(context);
        boolean energySaving = store.getBoolean("energy_saving", false);
        // Both sensitivities are stored, but only the one for the current mode is sent. For
        // example, with energy saving on, sensitivity_saving goes out.
        long sensitivity = energySaving ? store.getLong("sensitivity_saving", 50L)
                : store.getLong("sensitivity", 50L);

        Intent intent = new Intent("ralrinor.step.counter.weight.loss.track.CHANGE_SAVING_MODE");
        // Restricting the package keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("SAVING_MODE", energySaving);
        // A stored true is sent as false when SensorSupport says no, for example when the activity
        // recognition permission is not granted.
        intent.putExtra("HARDWARE_MODE", store.getBoolean("hardware_saving", false)
                && SensorSupport.hasStepCounter(context));
        // Stored as a long and narrowed to int for the extra.
        intent.putExtra("SENSITIVITY", (int) sensitivity);
        intent.putExtra("SENSOR_SLEEP", store.getBoolean("sleep", false));
        intent.putExtra("SENSOR_SLEEP_CORRECTION", store.getBoolean("sleep_correction", true));
        // The defaults used here must match BOOLEAN_DEFAULTS and LONG_DEFAULTS in
        // SettingsFragment, or the screen and the broadcast would disagree on unset keys.
        intent.putExtra("SENSOR_SLEEP_MAX", (int) store.getLong("sleep_max_interval", 20L));
        context.sendBroadcast(intent);
    }

    public static class SettingsFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
            SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Request codes that let onActivityResult tell an export result from an import result.
         */
        static final int REQUEST_EXPORT = 1;
        static final int REQUEST_IMPORT = 2;

        // the counting settings of PreferenceStore, with the defaults PedometerService uses
        private static final String[] BOOLEAN_KEYS = { "hardware_saving", "energy_saving", "sleep",
                "sleep_correction" };
        /**
         * Parallel to BOOLEAN_KEYS: entry i is the default for key i.
         */
        private static final boolean[] BOOLEAN_DEFAULTS = { false, false, false, true };
        private static final String[] LONG_KEYS = { "sensitivity", "sensitivity_saving",
                "sleep_max_interval" };
        /**
         * Parallel to LONG_KEYS, with the same index rule.
         */
        private static final long[] LONG_DEFAULTS = { 50L, 50L, 20L };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every key looked up below must exist in this XML. findPreference returns null
            // otherwise, and the calls on the result would throw.
            addPreferencesFromResource(R.xml.settings);

            // The counting entries are not persisted by themselves: they show and write
            // PreferenceStore.
            PreferenceStore store = new PreferenceStore(getActivity());
            for (int i = 0; i < BOOLEAN_KEYS.length; i++) {
                // The cast requires these keys to be checkbox entries in the XML.
                CheckBoxPreference preference = (CheckBoxPreference) findPreference(BOOLEAN_KEYS[i]);
                preference.setChecked(store.getBoolean(BOOLEAN_KEYS[i], BOOLEAN_DEFAULTS[i]));
                preference.setOnPreferenceChangeListener(this);
            }
            for (int i = 0; i < LONG_KEYS.length; i++) {
                ListPreference preference = (ListPreference) findPreference(LONG_KEYS[i]);
                // ListPreference holds strings, so the long is set as its decimal text. It shows
                // as selected only if it equals one of the list's entry values.
                preference.setValue(String.valueOf(store.getLong(LONG_KEYS[i], LONG_DEFAULTS[i])));
                preference.setOnPreferenceChangeListener(this);
            }
            // The service uses no hardware mode without a step counter, and no sleep mode where
            // exact alarms need a permission.
            findPreference("hardware_saving").setEnabled(SensorSupport.hasStepCounter(getActivity()));
            findPreference("sleep").setEnabled(!AlarmReceiver.isExactAlarmApi());

            // Weight and height only need validation here; they stay in the default preferences.
            findPreference(AppSettings.KEY_WEIGHT).setOnPreferenceChangeListener(this);
            findPreference(AppSettings.KEY_HEIGHT).setOnPreferenceChangeListener(this);

            String[] clickKeys = { "auto_start_time", "auto_stop_time", "export", "import",
                    "delete_all" };
            for (String key : clickKeys) {
                findPreference(key).setOnPreferenceClickListener(this);
            }
            // Summaries are filled once here and refreshed from onSharedPreferenceChanged.
            updateSummaries();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is only registered between onResume and onPause; changes made outside
            // that window are not reacted to.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        private void updateSummaries() {
            SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
            // The defaults 60 and 170 only shape the summary text when nothing is stored.
            findPreference(AppSettings.KEY_WEIGHT).setSummary(getString(R.string.menu_weight_summary,
                    preferences.getString(AppSettings.KEY_WEIGHT, "60")));
            findPreference(AppSettings.KEY_HEIGHT).setSummary(getString(R.string.menu_height_summary,
                    preferences.getString(AppSettings.KEY_HEIGHT, "170")));
            findPreference("auto_start_time").setSummary(
                    preferences.getString("auto_start_time", "07:00"));
            findPreference("auto_stop_time").setSummary(
                    preferences.getString("auto_stop_time", "22:00"));
        }

        /**
         * Weight and height must be whole numbers above 0; a counting setting is written to
         * PreferenceStore and sent to a running service.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // Weight and height return before the PreferenceStore branch, so returning true leaves
            // saving them to the framework.
            if (AppSettings.KEY_WEIGHT.equals(key) || AppSettings.KEY_HEIGHT.equals(key)) {
                // AppSettings reads both as whole numbers
                if (MetricsUtil.parseInt(newValue.toString()) <= 0) {
                    Toast.makeText(getActivity(), R.string.menu_invalid_number, Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }

            PreferenceStore store = new PreferenceStore(getActivity());
            // Checkbox entries deliver a Boolean; list entries deliver their value as a String.
            if (newValue instanceof Boolean) {
                store.putBoolean(key, (Boolean) newValue);
            } else {
                // Parsed with parseInt and widened to long, so a list value must fit in an int.
                store.putLong(key, MetricsUtil.parseInt(newValue.toString()));
            }
            // Sent after the write because sendSavingMode reads the values back from
            // PreferenceStore.
            sendSavingMode(getActivity());
            return true;
        }

        /**
         * Sets the flag MainActivity reads on return for each stored setting, and re-arms the auto
         * start/stop alarms when one of theirs changes.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // A null key names no single setting to react to, and a detached fragment has no
            // activity to read AppSettings from.
            if (key == null || getActivity() == null) {
                return;
            }
            AppSettings settings = AppSettings.getInstance(getActivity());
            switch (key) {
                case AppSettings.KEY_SKIN_TYPE:
                case AppSettings.KEY_SMALL_TITLES:
                    settings.setFlag(AppSettings.FLAG_PREFERENCE);
                    break;
                case AppSettings.KEY_DISTANCE_UNIT:
                case AppSettings.KEY_WEIGHT:
                case AppSettings.KEY_HEIGHT:
                    settings.setFlag(AppSettings.FLAG_VIEW);
                    break;
                case AppSettings.KEY_FIRST_DAY:
                    settings.setFlag(AppSettings.FLAG_FIRST_DAY);
                    break;
                case "auto_start":
                case "auto_stop":
                case "auto_start_time":
                case "auto_stop_time":
                    // The new value is already stored when this listener runs, so rescheduling
                    // sees it.
                    AlarmReceiver.rescheduleAlarms(getActivity().getApplicationContext());
                    break;
                default:
                    // Other keys, including the counting keys handled in onPreferenceChange,
                    // change nothing here and skip the summary refresh.
                    return;
            }
            // Refreshes every summary, so a time set in the picker shows at once.
            updateSummaries();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            switch (key) {
                case "auto_start_time":
                case "auto_stop_time":
                    // The summary holds the stored HH:mm time, so it seeds the picker.
                    showTimePicker(key, preference.getSummary().toString());
                    break;
                case "export":
                    // The user picks where to save; the result comes back to onActivityResult with
                    // REQUEST_EXPORT.
                    Intent export = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    export.addCategory(Intent.CATEGORY_OPENABLE);
                    export.setType("text/csv");
                    export.putExtra(Intent.EXTRA_TITLE, "steps.csv");
                    startActivityForResult(export, REQUEST_EXPORT);
                    break;
                case "import":
                    Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    open.addCategory(Intent.CATEGORY_OPENABLE);
                    // Any text type is offered, which is wider than the text/csv used for export.
                    open.setType("text/*");
                    startActivityForResult(open, REQUEST_IMPORT);
                    break;
                case "delete_all":
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.menu_delete_confirm)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes every record. FLAG_PAGER is the flag a successful
                                    // import also sets, for MainActivity to read on return.
                                    new HourlyStatsStore(getActivity()).deleteAll();
                                    AppSettings.getInstance(getActivity()).setFlag(AppSettings.FLAG_PAGER);
                                    Toast.makeText(getActivity(), R.string.menu_deleted, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .show();
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * The time is stored as "HH:mm", the form AlarmReceiver.parseTime reads.
         */
        private void showTimePicker(final String key, String time) {
            // Index 0 is used as the hour and index 1 as the minute.
            int[] hourMinute = AlarmReceiver.parseTime(time);
            new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                public void onTimeSet(TimePicker view, int hour, int minute) {
                    // Writing the default preferences fires onSharedPreferenceChanged, which
                    // reschedules the alarms and refreshes the summary.
                    getPreferenceManager().getSharedPreferences().edit()
                            .putString(key, AppSettings.TIME_FORMAT.format(hour) + ":"
                                    + AppSettings.TIME_FORMAT.format(minute))
                            .apply();
                }
            }, hourMinute[0], hourMinute[1], true).show();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled picker or a result without a URI ends here with no message.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return;
            }
            final Uri uri = data.getData();
            if (requestCode == REQUEST_EXPORT) {
                exportTo(uri);
            } else if (requestCode == REQUEST_IMPORT) {
                // The chosen list index is passed on as the strategy, so the order of
                // menu_import_strategies must match importCsv's 0, 1 and 2.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.menu_import_title)
                        .setItems(R.array.menu_import_strategies, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                importFrom(uri, which);
                            }
                        })
                        .show();
            }
        }

        private void exportTo(Uri uri) {
            boolean done = false;
            try {
                OutputStream stream = getActivity().getContentResolver().openOutputStream(uri);
                try {
                    // The stream is closed in finally even if exportCsv throws. Any exception
                    // leaves done false and shows the failure toast.
                    done = new HourlyStatsStore(getActivity()).exportCsv(stream);
                } finally {
                    stream.close();
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "Exception", e);
                Analytics.getInstance().logException(getClass().getName(), e);
            }
            Toast.makeText(getActivity(), done ? R.string.menu_export_done : R.string.menu_export_failed,
                    Toast.LENGTH_SHORT).show();
        }

        /**
         * strategy as importCsv takes it: 0 clears the records first, 1 adds only days not
         * stored yet, 2 replaces the stored days.
         */
        void importFrom(Uri uri, int strategy) {
            boolean done = false;
            try {
                InputStream stream = getActivity().getContentResolver().openInputStream(uri);
                // With no charset given, InputStreamReader uses the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                try {
                    done = new HourlyStatsStore(getActivity()).importCsv(reader, strategy);
                } finally {
                    // Closing the reader also closes the underlying input stream.
                    reader.close();
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "Exception", e);
                Analytics.getInstance().logException(getClass().getName(), e);
            }
            // The pager flag is set only when importCsv reports success.
            if (done) {
                AppSettings.getInstance(getActivity()).setFlag(AppSettings.FLAG_PAGER);
            }
            Toast.makeText(getActivity(), done ? R.string.menu_import_done : R.string.menu_import_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }
}

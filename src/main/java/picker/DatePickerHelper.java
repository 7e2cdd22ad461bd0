/*
 * Extends the platform date picker so that confirming a date opens a second dialog for editing
 * that day's hourly step counts. setRange should run before the picker is shown. Until then today
 * stays -1, so any picked day is treated as a past day with all 24 hours editable, and no minimum
 * date is set. The edit dialog loads the day's slots from HourlyStatsStore and builds one number
 * field per hour. Saving copies the edited counts into the same slot objects and passes the whole
 * array to saveDay.
 */
package picker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

import analytics.Analytics;

import app.stats.HourlyStatsStore;

import model.HourlySlot;

import ralrinor.step.counter.weight.loss.track.MainActivity;
import ralrinor.step.counter.weight.loss.track.R;

import timeutil.TimeUtils;

import util.AppSettings;
import util.MetricsUtil;

/**
 * The date picker of the menu's Edit entry. The picked day opens a dialog with its 24 hourly step
 * counts; saving writes them back with replaceSlots and hands the day to
 * MainActivity.onDateEdited, which rebuilds the pages and tells a running service about an edit
 * of today.
 */
public class DatePickerHelper extends DatePickerDialog {

    private final MainActivity activity;
    private final HourlyStatsStore store;

    /**
     * Day number of today, used only by editableHours; -1 until setRange sets it.
     */
    private long today = -1;

    /**
     * The listener, when given, is still called after a date is set, as DatePickerDialog does.
     */
    public DatePickerHelper(MainActivity activity, OnDateSetListener listener, int year, int month,
                            int day) {
        super(activity, listener, year, month, day);
        this.activity = activity;
        this.store = new HourlyStatsStore(activity);
    }

    /**
     * hourStart and hourEnd are the bounds of the current hour of today as MainActivity last saw
     * them; the editable hours of today follow the clock instead. The first recorded day becomes
     * the lowest date the picker offers.
     */
    public void setRange(long hourStart, long hourEnd, long today) {
        this.today = today;

        // ids.get(0) is taken as the earliest record, so this relies on the order getRecordIds
        // returns.
        ArrayList<Long> ids = store.getRecordIds();
        if (!ids.isEmpty()) {
            DatePicker datePicker = getDatePicker();
            long first = TimeUtils.toDay(datePicker.getYear(), datePicker.getMonth(),
                    datePicker.getDayOfMonth());
            // the day shown stays selectable even when it comes before the first record
            first = Math.min(first, ids.get(0));
            // setMinDate takes milliseconds, so the day number is converted back.
            datePicker.setMinDate(TimeUtils.dayToMillis(first));
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // super runs first, so the listener given to the constructor sees the date before the edit
        // dialog appears.
        super.onClick(dialog, which);
        if (which == BUTTON_POSITIVE) {
            DatePicker datePicker = getDatePicker();
            // Clearing focus commits a value still being typed into the picker before it is read.
            datePicker.clearFocus();
            showDayEdit(TimeUtils.toDay(datePicker.getYear(), datePicker.getMonth(),
                    datePicker.getDayOfMonth()));
        }
    }

    /**
     * Hours are editable up to the current hour when the day is today, and all day otherwise.
     */
    private int editableHours(long day) {
        // Example: if currentHour() returns 14 on today, fields 0 to 14 are enabled, 15 in all.
        return day != today ? 24 : TimeUtils.currentHour() + 1;
    }

    private void showDayEdit(final long day) {
        // Every one of the 24 rows reads slots[i], so the returned array must hold at least 24
        // slots.
        final HourlySlot[] slots = store.loadSlots(day, false);
        final int hours = editableHours(day);
        // All 24 rows are built for every day, so the layout never changes; only the first hours
        // fields take input.
        final EditText[] fields = new EditText[24];

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // 16dp converted to pixels using the screen density.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        for (int i = 0; i < 24; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView hour = new TextView(activity);
            hour.setText(AppSettings.TIME_FORMAT.format(i) + ":00");
            row.addView(hour, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            fields[i] = new EditText(activity);
            fields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            fields[i].setText(String.valueOf(slots[i].count));
            // Disabled fields still show their stored count, but their text is never read back.
            fields[i].setEnabled(i < hours);
            row.addView(fields[i], new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
            list.addView(row);
        }
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(list);

        new AlertDialog.Builder(activity)
                .setTitle(DateFormat.getDateInstance().format(TimeUtils.dayToMillis(day)))
                .setView(scrollView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.menu_save, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int which) {
                        // the walking time of each hour is kept as recorded
                        for (int i = 0; i < hours; i++) {
                            slots[i].count = MetricsUtil.parseInt(fields[i].getText().toString());
                        }
                        // The full array is written, including the untouched hours.
                        saveDay(day, slots);
                    }
                })
                .show();
    }

    private void saveDay(long day, HourlySlot[] slots) {
        try {
            // Without a successful write, MainActivity is not told and no pages are rebuilt; both
            // outcomes go to analytics.
            if (store.replaceSlots(day, slots)) {
                Analytics.getInstance().logEvent("edit_day");
                // The single edited day is passed as both the start and the end of the changed
                // range.
                activity.onDateEdited(day, day);
            } else {
                Analytics.getInstance().logEvent("error_edit_day");
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
            Analytics.getInstance().logException(getClass().getName(), e);
        }
    }
}

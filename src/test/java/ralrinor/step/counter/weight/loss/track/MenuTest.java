/*
 * Exercises MainActivity's popup menu entries (edit, share and settings) and the settings screen's
 * import, export and delete. openMenu clicks the settings button, clicks the chosen entry inside
 * the latest popup window, then idles. settings builds SettingActivity from the intent the main
 * screen started and returns its fragment tagged "settings". Day data goes straight into
 * HourlyStatsStore through day(). Results are read back from the store, from sent broadcasts and
 * from visible views.
 */
package ralrinor.step.counter.weight.loss.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.stats.HourlyStatsStore;
import app.stats.PreferenceStore;
import app.steps.ui.DayPagerAdapter;
import model.HourlySlot;
import picker.DatePickerHelper;
import timeutil.TimeUtils;
import util.AppSettings;
import util.ServiceController;
import util.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a new visible activity; the two-argument form reuses an existing one so a second
     * entry can be opened on the same screen.
     */
    private MainActivity openMenu(int entry) {
        return openMenu(Robolectric.buildActivity(MainActivity.class).setup().visible().get(), entry);
    }

    private MainActivity openMenu(MainActivity activity, int entry) {
        activity.findViewById(R.id.btnSetting).performClick();
        // The menu lives in a popup window, so the entry is looked up by id in the latest popup's
        // content view.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        idle();
        return activity;
    }

    /**
     * The fragment is found through the platform getFragmentManager, not the support manager.
     */
    private static SettingActivity.SettingsFragment settings(Intent open) {
        return (SettingActivity.SettingsFragment) Robolectric.buildActivity(SettingActivity.class, open).setup()
                .get().getFragmentManager().findFragmentByTag("settings");
    }

    /**
     * Returns 24 empty slots, one per hour, with only the count at the given hour set.
     */
    private static HourlySlot[] day(int hour, long steps) {
        HourlySlot[] slots = new HourlySlot[24];
        for (int i = 0; i < 24; i++) {
            slots[i] = new HourlySlot();
        }
        slots[hour].count = steps;
        return slots;
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void editSavesThePickedDayAndThePageShowsIt() {
        long day = TimeUtils.today() - 1;
        HourlyStatsStore store = new HourlyStatsStore(app);
        // Yesterday gets 100 steps at hour 8.
        store.replaceSlots(day, day(8, 100));
        MainActivity activity = openMenu(R.id.llPopupEdit);

        DatePickerHelper picker = (DatePickerHelper) ShadowDialog.getLatestDialog();
        int[] date = TimeUtils.toYearMonthDay(day);
        // updateDate takes a month numbered from 0, which toYearMonthDay's second value must match
        // for the right day to be picked.
        picker.getDatePicker().updateDate(date[0], date[1], date[2]);
        clickOk(picker);

        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The fields are in hour order: index 8 shows the stored 100, and index 9 receives 1234.
        List<EditText> fields = ViewUtils.findChildren((ViewGroup) edit.getWindow().getDecorView(), EditText.class);
        assertEquals("100", fields.get(8).getText().toString());
        fields.get(9).setText("1234");
        clickOk(edit);

        // The saved hour is read back from the store. The page must then show the day's new total,
        // 100 + 1234 = 1,334, as tvStepsValue.
        assertEquals(1234, store.loadSlots(day, false)[9].count);
        boolean shown = false;
        for (TextView text : ViewUtils.findChildren((ViewGroup) activity.findViewById(R.id.pagerDay), TextView.class)) {
            shown |= text.getId() == R.id.tvStepsValue && "1,334".equals(text.getText().toString());
        }
        assertTrue(shown);

        // today is editable up to the clock's hour, whatever hour the screen last saw
        openMenu(activity, R.id.llPopupEdit);
        picker = (DatePickerHelper) ShadowDialog.getLatestDialog();
        picker.setRange(TimeUtils.dayToMillis(TimeUtils.today()), 0, TimeUtils.today());
        date = TimeUtils.toYearMonthDay(TimeUtils.today());
        picker.getDatePicker().updateDate(date[0], date[1], date[2]);
        clickOk(picker);
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        fields = ViewUtils.findChildren((ViewGroup) edit.getWindow().getDecorView(), EditText.class);
        // The field for the clock's current hour must be enabled when today is picked.
        assertTrue(fields.get(TimeUtils.currentHour()).isEnabled());
    }

    @Test
    public void shareSendsTheStatsAreaAsPng() {
        MainActivity activity = openMenu(R.id.llPopupShare);

        // Share starts a chooser wrapping an ACTION_SEND of image/png with a content URI, and the
        // image is written to share/steps.png in the cache directory.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertTrue(new File(app.getCacheDir(), "share/steps.png").length() > 0);
    }

    @Test
    public void settingsReachTheMainScreenAndTheRunningService() {
        MainActivity main = openMenu(R.id.llPopupSettings);
        // Peeks rather than pops, so the same intent can later be matched by receiveResult.
        Intent open = shadowOf(main).peekNextStartedActivityForResult().intent;
        SettingActivity.SettingsFragment fragment = settings(open);

        ((ListPreference) fragment.findPreference(AppSettings.KEY_SKIN_TYPE)).setValue("2");
        // The service is running when energy saving changes. The last broadcast then carries
        // SAVING_MODE true and SENSITIVITY 50, and the value is kept in PreferenceStore.
        ServiceController.getInstance(app).startService(app, false);
        fragment.onPreferenceChange(fragment.findPreference("energy_saving"), true);

        assertTrue(new PreferenceStore(app).getBoolean("energy_saving", false));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent change = sent.get(sent.size() - 1);
        assertEquals("ralrinor.step.counter.weight.loss.track.CHANGE_SAVING_MODE", change.getAction());
        assertTrue(change.getBooleanExtra("SAVING_MODE", false));
        assertEquals(50, change.getIntExtra("SENSITIVITY", 0));

        // Returning RESULT_OK for the settings intent makes the main screen pick up the skin type
        // set above.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
        // skin type 2 is skin index 7
        assertEquals(7, main.getSkinIndex());
    }

    @Test
    public void aNewFirstDayOfTheWeekKeepsTodaysWeekOnScreen() {
        long today = TimeUtils.today();
        // Data 20 days back gives several week pages to move between.
        new HourlyStatsStore(app).replaceSlots(today - 20, day(8, 100));
        MainActivity main = openMenu(R.id.llPopupSettings);
        main.findViewById(R.id.tabWeek).performClick();
        Intent open = shadowOf(main).peekNextStartedActivityForResult().intent;
        ListPreference firstDay = (ListPreference) settings(open).findPreference(AppSettings.KEY_FIRST_DAY);
        ViewPager week = main.findViewById(R.id.pagerWeek);
        // Tries each first day from Sunday to Saturday. Every change is delivered as result 1032,
        // and the current week page must still contain today.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            firstDay.setValue(String.valueOf(day));
            main.onActivityResult(1032, Activity.RESULT_OK, null);
            long[] shown = ((DayPagerAdapter) week.getAdapter()).getRangeAt(week.getCurrentItem());
            assertTrue(shown[0] <= today && today <= shown[1]);
        }
    }

    @Test
    public void importStrategiesExportRoundTripAndDeleteAll() {
        HourlyStatsStore store = new HourlyStatsStore(app);
        store.replaceSlots(100, day(8, 500));
        store.replaceSlots(101, day(9, 600));
        SettingActivity.SettingsFragment fragment = settings(null);
        Uri file = Uri.parse("content://documents/steps.csv");
        Intent picked = new Intent().setData(file);
        // Export writes into the stream registered for the content URI, and its text becomes the
        // file used for the imports.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(file, out);
        fragment.onActivityResult(SettingActivity.SettingsFragment.REQUEST_EXPORT, Activity.RESULT_OK, picked);
        String csv = out.toString();

        // the file holds days 100 and 101; the store has 101 changed and 102 added
        long[][] expected = { { 600, 2 }, { 7, 3 }, { 600, 3 } };
        for (int strategy = 0; strategy < 3; strategy++) {
            store.deleteAll();
            store.replaceSlots(101, day(9, 7));
            store.replaceSlots(102, day(1, 3));
            // The input stream is registered anew each round because the previous import consumed
            // it.
            shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(csv.getBytes()));
            fragment.onActivityResult(SettingActivity.SettingsFragment.REQUEST_IMPORT, Activity.RESULT_OK, picked);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(strategy);
            idle();

            assertEquals(expected[strategy][0], store.loadSlots(101, false)[9].count);
            assertEquals(500, store.loadSlots(100, false)[8].count);
            assertEquals(expected[strategy][1], store.getRecordIds().size());
            assertTrue(AppSettings.getInstance(app).isPagerChanged());
        }

        store.deleteAll();
        // Importing into an empty store with strategy 0 and exporting again must reproduce the
        // exported CSV exactly.
        assertTrue(store.importCsv(new BufferedReader(new StringReader(csv)), 0));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        store.exportCsv(again);
        assertEquals(csv, again.toString());

        // delete_all asks for confirmation; pressing OK empties the store and flags the pager as
        // changed.
        fragment.onPreferenceClick(fragment.findPreference("delete_all"));
        clickOk((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList(), store.getRecordIds());
        assertTrue(AppSettings.getInstance(app).isPagerChanged());
    }
}

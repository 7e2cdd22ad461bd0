/*
 * Runs the main screen of a step counter. setupPagers builds three view pagers (day, week and
 * month) over stored hourly stats, and tapping a tab shows one pager and hides the other two. The
 * pagers and pagerAdapters lists share one index, which is also currentTab, so setupPagers must
 * fill both lists before any tab, page or date method runs. A broadcast receiver registered in
 * onCreate and a repeating hourly alarm keep the screen current, while public methods such as
 * onDataUpdated, handleServiceUpdate and refreshDay rebuild the pagers on a day change or restyle
 * them on an hour change. The same screen also hosts a banner ad, a popup menu, and rating and
 * inquiry flows driven by two view models.
 */
package ralrinor.step.counter.weight.loss.track;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import ads.AdEventTracker;
import ads.AdManager;
import ads.ConsentManager;
import ads.InstallTracker;

import app.stats.HourlyStatsStore;
import app.steps.ui.DayPagerAdapter;

import ralrinor.step.counter.weight.loss.track.gui.component.MainTabView;
import ralrinor.step.counter.weight.loss.track.gui.dialog.EvaluationViewModel;
import ralrinor.step.counter.weight.loss.track.gui.preference.FAQDialogPreference;
import ralrinor.step.counter.weight.loss.track.service.AlarmReceiver;
import ralrinor.step.counter.weight.loss.track.service.RestartServiceReceiver;

import dayview.DayFragmentAdapter;
import dialogs.LoadingDialog;
import dialogs.PermissionUtils;
import monthview.MonthFragmentAdapter;
import util.AlarmIntents;
import util.AppSettings;
import weekview.WeekFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

import model.HourlySlot;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends BaseActivity implements reward.RewardCallback {

    /**
     * Mirrors whether the counting service runs. toggleService, onRunningStarted and
     * onRunningStopped set it, refreshPagers pushes it to every adapter, and setupPagers hands it
     * to new adapters.
     */
    private boolean serviceRunning;
    private PopupWindow popupWindow;
    private LinearLayout editLayout;
    private LinearLayout shareLayout;
    private LinearLayout settingsLayout;
    /**
     * Created in registerUpdateReceiver, reset by onDateEdited when today's count is edited, and
     * unregistered in onDestroy when non-null.
     */
    private receiver.StepUpdateReceiver stepUpdateReceiver = null;
    private EvaluationViewModel evaluationViewModel;
    private RelativeLayout tabRootLayout;
    private ConstraintLayout tabContainer;
    private InstallTracker installTracker;
    private AdEventTracker adEventTracker;
    private AdView adView;
    private dialogs.InquiryDialog.InquiryViewModel inquiryViewModel;

    /**
     * Set in onPause and cleared in onCreate. onResume refreshes data only when it is true, so the
     * resume that follows onCreate does no extra refresh.
     */
    private boolean paused = false;
    /**
     * Tab index: 0 is day, 1 is week and 2 is month. It indexes both pagers and pagerAdapters in
     * the order setupPagers adds them.
     */
    private int currentTab;

    /**
     * Result of computeSkinIndex, ranging from 0 to 18. applySkin and the tab views read it.
     */
    private int skinIndex;
    /**
     * Last hour seen. refreshDay compares it with the clock to detect a new hour.
     */
    private int currentHour;

    /**
     * Day from TimeUtils.today() when the pagers were last built. handleServiceUpdate sets it to 0
     * to force refreshIfDayChanged to rebuild.
     */
    private long today;
    /**
     * Hour range in use. setupPagers sets it from a fresh slot and onDataUpdated sets it from
     * incoming data, and showDatePicker passes it to the picker.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Blocks a second start tap in toggleService until onRunningStarted or onResume sets it back
     * to true.
     */
    private boolean canStart = true;

    private ArrayList<DayPagerAdapter> pagerAdapters;
    private ArrayList<ViewPager> pagers;
    private prompt.PromptHelper promptHelper;
    Meri_Add_Wali_Class meraAD;

    /**
     * Builds the popup used by the settings button, with three rows for editing a date, sharing
     * and settings. Each row acts and then dismisses the popup. Called from onCreate before
     * tabRootLayout is assigned.
     */
    private void createPopupMenu() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.list_popup,
                tabRootLayout, false);
        TextView edit = layout.findViewById(R.id.tvPopupEdit);
        // A measure spec of 0 is UNSPECIFIED, so this gives the label's natural height. The three
        // icons take that height as both width and height so they line up with the text.
        edit.measure(0, 0);
        int size = edit.getMeasuredHeight();

        ImageView editImage = layout.findViewById(R.id.ivPopupEdit);
        editImage.getLayoutParams().height = size;
        editImage.getLayoutParams().width = size;

        ImageView shareImage = layout.findViewById(R.id.ivPopupShare);
        shareImage.getLayoutParams().height = size;
        shareImage.getLayoutParams().width = size;

        ImageView settingImage = layout.findViewById(R.id.ivPopupSettings);
        settingImage.getLayoutParams().height = size;
        settingImage.getLayoutParams().width = size;

        // Measured again after the icons are resized so the popup width includes their new size.
        // The width then adds a 15dp margin.
        layout.measure(0, 0);

        Resources resources = getResources();
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f,
                resources.getDisplayMetrics());

        popupWindow = new PopupWindow(this);
        // A focusable popup receives key input, so the back key closes it.
        popupWindow.setFocusable(true);
        popupWindow.setWidth(layout.getMeasuredWidth() + margin);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        editLayout = layout.findViewById(R.id.llPopupEdit);
        editLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                showDatePicker();
                popupWindow.dismiss();
                analytics.Analytics.getInstance().logPopupEvent("edit");
            }
        });
        shareLayout = layout.findViewById(R.id.llPopupShare);
        shareLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                shareApp();
                popupWindow.dismiss();
                analytics.Analytics.getInstance().logPopupEvent("share");
            }
        });
        settingsLayout = layout.findViewById(R.id.llPopupSettings);
        settingsLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                openSettings();
                popupWindow.dismiss();
            }
        });

        popupWindow.setContentView(layout);
    }

    /**
     * Returns the day shown on the current page of the current tab. A negative value from the
     * adapter falls back to today. On the month tab the result is moved to the start of its month.
     */
    private long getSelectedDate() {
        ViewPager pager = this.pagers.get(this.currentTab);
        DayPagerAdapter adapter = this.pagerAdapters.get(this.currentTab);
        long result = adapter.getDayAt(pager.getCurrentItem());
        if (result < 0) {
            result = timeutil.TimeUtils.today();
        }
        // month tab
        if (this.currentTab == 2) {
            result = timeutil.TimeUtils.monthStart(result);
        }
        return result;
    }

    // by the day one
    private long[] getDateRange() {
        // Only the day adapter's bounds are used. showDatePicker treats element 0 as the earliest
        // day and element 1 as the latest.
        return this.pagerAdapters.get(0).getBounds();
    }

    /**
     * Rebuilds all three pagers from the hourly store. The day adapter gets record ids, while week
     * and month get pending ids. Each pager opens on its last page. The adapters are added in tab
     * order and must stay aligned with pagerIds. Returns the slot start, which onCreate passes to
     * checkStartConditions.
     */
    private long setupPagers() {
        // Old fragments and adapters must be dropped first, because the new adapters use the same
        // fragment manager and pager views.
        clearPagers();
        this.today = timeutil.TimeUtils.today();
        this.currentHour = timeutil.TimeUtils.currentHour();
        HourlySlot slot = util.DateHelper.getHourRange(this, this.today);
        HourlyStatsStore hourlyStatsStore = new HourlyStatsStore(this);

        ArrayList<Long> recordIds = hourlyStatsStore.getRecordIds();
        ArrayList<Long> pendingIds = hourlyStatsStore.getPendingIds();

        pagerAdapters.add(new DayFragmentAdapter(getSupportFragmentManager(),
                serviceRunning, slot.start, slot.end, today));
        pagerAdapters.add(new WeekFragmentAdapter(getSupportFragmentManager(),
                serviceRunning, slot.start, slot.end, today));
        pagerAdapters.add(new MonthFragmentAdapter(getSupportFragmentManager(),
                serviceRunning, slot.start, slot.end, today));

        int[] pagerIds = new int[] { R.id.pagerDay, R.id.pagerWeek, R.id.pagerMonth };
        for (int i = 0; i < pagerIds.length; i++) {
            DayPagerAdapter adapter = this.pagerAdapters.get(i);
            if (i == 0) {
                adapter.setData(this, recordIds);
            } else {
                adapter.setData(this, pendingIds);
            }
            ViewPager pager = findViewById(pagerIds[i]);
            pager.setAdapter(adapter);
            // The last item is the newest period, so a rebuilt pager starts on the current day,
            // week or month.
            pager.setCurrentItem(adapter.getCount() - 1);
            this.pagers.add(pager);
        }

        this.startTime = slot.start;
        this.endTime = slot.end;
        return this.startTime;
    }

    /**
     * Maps the skin setting to a skin index, stores it in skinIndex and returns it. Type 1 follows
     * the clock. Types 8 to 14 fix the indices 0 to 6 that type 1 cycles through. Types 2 to 7 and
     * 15 to 20 map to 7 to 18. Any other value falls back to 2.
     */
    private int computeSkinIndex() {
        AppSettings settings = util.AppSettings.getInstance(this);
        switch (settings.getSkinType()) {
            case 1:
                // skin follows the hour of the day
                int hour = timeutil.TimeUtils.currentHour();
                // Worked examples: hour 3 gives 6, hour 6 gives 0, hour 9 gives 1, hour 12 gives
                // 2, hour 15 gives 3, hour 17 gives 4, hour 20 gives 5 and hour 23 gives 6.
                if (hour <= 4) {
                    this.skinIndex = 6;
                } else if (hour <= 7) {
                    this.skinIndex = 0;
                } else if (hour <= 9) {
                    this.skinIndex = 1;
                } else if (hour <= 13) {
                    this.skinIndex = 2;
                } else if (hour <= 16) {
                    this.skinIndex = 3;
                } else if (hour <= 18) {
                    this.skinIndex = 4;
                } else if (hour <= 22) {
                    this.skinIndex = 5;
                } else if (hour <= 24) {
                    this.skinIndex = 6;
                } else {
                    this.skinIndex = 2;
                }
                break;
            case 2:
                this.skinIndex = 7;
                break;
            case 3:
                this.skinIndex = 8;
                break;
            case 4:
                this.skinIndex = 9;
                break;
            case 5:
                this.skinIndex = 10;
                break;
            case 6:
                this.skinIndex = 11;
                break;
            case 7:
                this.skinIndex = 12;
                break;
            case 8:
                this.skinIndex = 0;
                break;
            case 9:
                this.skinIndex = 1;
                break;
            case 10:
                this.skinIndex = 2;
                break;
            case 11:
                this.skinIndex = 3;
                break;
            case 12:
                this.skinIndex = 4;
                break;
            case 13:
                this.skinIndex = 5;
                break;
            case 14:
                this.skinIndex = 6;
                break;
            case 15:
                this.skinIndex = 13;
                break;
            case 16:
                this.skinIndex = 14;
                break;
            case 17:
                this.skinIndex = 15;
                break;
            case 18:
                this.skinIndex = 16;
                break;
            case 19:
                this.skinIndex = 17;
                break;
            case 20:
                this.skinIndex = 18;
                break;
            default:
                this.skinIndex = 2;
        }
        return this.skinIndex;
    }

    /**
     * Styles each tab found in the container and wires its click to onTabSelected with the tab's
     * position. That position must match the pager order in setupPagers.
     */
    private void initTabs() {
        tabContainer = findViewById(R.id.mainTabayout);
        List<MainTabView> tabs = getTabViews();
        for (int i = 0; i < tabs.size(); i++) {
            MainTabView tabview = tabs.get(i);
            tabview.setSkin(this.skinIndex);
            // The loop variable changes on each pass, so the lambda captures an effectively final
            // copy.
            int index = i;
            tabview.setOnClickListener(v -> onTabSelected(index, v));
        }
        Button btnSetting = findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(v -> showPopupMenu(v));
    }

    private void onTabSelected(int index, View view) {
        // Tapping the tab that is already shown does nothing, so it is neither logged nor redrawn.
        if (this.currentTab == index) {
            return;
        }
        analytics.Analytics.getInstance().logTabSelected(index);
        this.currentTab = index;
        updateTabSelection();
        updatePagerVisibility();
    }

    /**
     * Reacts to evaluationViewModel states. FAQ shows a dialog and inquiry opens the inquiry
     * dialog. Rate uses in-app review when RateHelper allows it; otherwise it opens the store and
     * records the app as rated. Any exception in the rate path is logged and not rethrown.
     */
    private void handleEvaluation(final EvaluationViewModel.EvaluationState state) {
        if (state instanceof EvaluationViewModel.EvaluationState.FaqState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = FAQDialogPreference.createDialog(this, builder, false);
            alertDialog.show();
        } else if (state instanceof EvaluationViewModel.EvaluationState.InquiryState) {
            dialogs.InquiryDialog.newInstance().show(getSupportFragmentManager(), "");
        } else if (state instanceof EvaluationViewModel.EvaluationState.RateState) {
            try {
                if (rating.RateHelper.canRequestReview(this)) {
                    rating.RateHelper.requestReview(this);
                } else {
                    rating.RateHelper.openStore(this);
                    rating.RateHelper.markRated(this);
                }
            } catch (Exception e) {
                analytics.Analytics.getInstance().logException("Evaluation", e);
                Log.e("Evaluation", "Exception", e);
            }
        }
    }

    /**
     * Records the inquiry in the session tracker and logs an analytics event. Reason codes 1 to 5
     * become boolean flags. Any other code is stored under "error", so only the last unknown code
     * remains. For example, reasons [2, 7] give inaccurate=true and error=7, plus the free text.
     */
    private void sendInquiryFeedback(dialogs.InquiryDialog.InquiryResult result) {
        analytics.SessionTracker.trackInquiry(this);
        analytics.SessionTracker.save(this);
        Bundle bundle = new Bundle();
        for (Integer reason : result.getReasons()) {
            switch (reason.intValue()) {
                case 1:
                    bundle.putBoolean("not_work", true);
                    break;
                case 2:
                    bundle.putBoolean("inaccurate", true);
                    break;
                case 3:
                    bundle.putBoolean("design", true);
                    break;
                case 4:
                    bundle.putBoolean("understand", true);
                    break;
                case 5:
                    bundle.putBoolean("other", true);
                    break;
                default:
                    bundle.putInt("error", reason.intValue());
                    break;
            }
        }
        bundle.putString("reason", result.getReasonText());
        analytics.Analytics.getInstance().logEvent("inquiry", bundle);
    }

    /**
     * Pushes the current serviceRunning flag into every adapter. Called after any change to the
     * flag or the adapters.
     */
    private void refreshPagers() {
        for (DayPagerAdapter adapter : this.pagerAdapters) {
            adapter.setServiceRunning(this.serviceRunning);
        }
    }

    /**
     * Observers are bound to this activity's lifecycle, so states and results are handled only
     * while it is active. Called in onCreate once both view models exist.
     */
    private void observeViewModels() {
        this.evaluationViewModel.getState().observe(this, state -> handleEvaluation(state));
        this.inquiryViewModel.getResult().observe(this, result -> sendInquiryFeedback(result));
    }

    /**
     * Time and timezone changes are included so day boundaries get recomputed; the receiver is
     * unregistered in onDestroy. From API 33 it is registered as not exported, so other apps
     * cannot deliver to it.
     */
    private void registerUpdateReceiver() {
        // The alarm fires ACTION_HOUR_ACTIVITY, which is one of the actions this receiver listens
        // for.
        scheduleHourlyAlarm();

        this.stepUpdateReceiver = new receiver.StepUpdateReceiver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ralrinor.step.counter.weight.loss.track.UPDATE_WALK_COUNT");
        intentFilter.addAction("ralrinor.step.counter.weight.loss.track.ACTION_HOUR_ACTIVITY");
        intentFilter.addAction("ralrinor.step.counter.weight.loss.track.UPDATE_SCREEN_HOUR_DATE");
        intentFilter.addAction("ralrinor.step.counter.weight.loss.track.COMPLETE_SERVICE_START");
        intentFilter.addAction("ralrinor.step.counter.weight.loss.track.EDIT_TODAY_COMPLETE");
        intentFilter.addAction("ralrinor.step.counter.weight.loss.track.NOTIFY_SERVICE_STOP");

        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.stepUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.stepUpdateReceiver, intentFilter);
        }
    }

    /**
     * Switches to the day tab and moves its pager to the page the adapter reports for the given
     * time.
     */
    private void scrollToDate(long time) {
        this.currentTab = 0;
        updateTabSelection();
        updatePagerVisibility();

        DayPagerAdapter adapter = this.pagerAdapters.get(0);
        int position = adapter.getItemPosition(time);
        ViewPager pager = this.pagers.get(0);
        pager.setCurrentItem(position);
    }

    /**
     * Runs the startup checks in order. First it asks for permissions unless force is set, and
     * returns if a request was launched; the result comes back through onRequestPermissionsResult
     * with force set. Then it checks the feature gate, and then it shows one rating-related
     * dialog. Exceptions are logged and swallowed.
     */
    private void checkStartConditions(long time, boolean force, boolean quiet) {
        try {
            if (!force && PermissionUtils.requestIfNeeded(this)) {
                return;
            }

            if (!util.FeatureGate.check(this, false, quiet)) {
                // Goes on to the rating prompts only when setup is complete, or when DialogHelper
                // showed nothing for this time.
                if (util.AppSettings.getInstance(this).isSetupComplete() || !util.DialogHelper.showIfNeeded(this, time)) {
                    // Both branches show the same loading dialog and record the prompt as shown.
                    // The first asks the view model and the second asks RateHelper.
                    if (this.evaluationViewModel.shouldPrompt(this.today, time)) {
                        LoadingDialog.newInstance().show(getSupportFragmentManager(), "");
                        rating.RateHelper.markShown(this);
                    } else if (rating.RateHelper.shouldShow(this)) {
                        LoadingDialog.newInstance().show(getSupportFragmentManager(), "");
                        rating.RateHelper.markShown(this);
                    }
                }
            }

        } catch (Exception e) {
            analytics.Analytics.getInstance().logException(getClass().getName(), e);
            Log.e(getClass().getName(), "Exception", e);
        }
    }

    @SuppressLint("NewApi")
    private void showDatePicker() {
        // Takes the selected day and clamps it into the day adapter's bounds. For example, a day
        // after the last bound opens the picker on the last bound.
        long calenderTime = getSelectedDate();

        long[] days = getDateRange();
        if (calenderTime < days[0]) {
            calenderTime = days[0];
        } else if (calenderTime > days[1]) {
            calenderTime = days[1];
        }

        int[] yearMonthDay = timeutil.TimeUtils.toYearMonthDay(calenderTime);

        DatePickerDialog datePickerDialog = new picker.DatePickerHelper(this, null,
                yearMonthDay[0],   yearMonthDay[1],   yearMonthDay[2]);

        ((picker.DatePickerHelper) datePickerDialog).setRange(this.startTime, this.endTime, this.today);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setCalendarViewShown(false);

        int[] maxYearMonthDay = timeutil.TimeUtils.toYearMonthDay(days[1]);
        // The upper bound is converted to year, month and day and back, so the picker's maximum is
        // a calendar date and not a raw timestamp.
        datePicker.setMaxDate(timeutil.TimeUtils.toMillis(maxYearMonthDay[0], maxYearMonthDay[1], maxYearMonthDay[2]));

        datePickerDialog.show();
    }

    private void shareApp() {
        share.ShareHelper shareHelper = new share.ShareHelper(this);
        shareHelper.share();
    }

    private void openSettings() {
        // Request code 1032 is the one onActivityResult handles to apply settings changes.
        startActivityForResult(new Intent(this, SettingActivity.class), 1032);
    }

    /**
     * Redraws the background and every tab for the current skinIndex. Callers must update
     * skinIndex first.
     */
    private void applySkin() {
        this.tabRootLayout.setBackgroundResource(util.DisplayUtil.getSkinBackground(this.skinIndex));
        List<MainTabView> tabs = getTabViews();
        for (int i = 0; i < tabs.size(); i++) {
            MainTabView tabView = tabs.get(i);
            tabView.setSkin(this.skinIndex);
        }
        this.tabContainer.invalidate();
    }

    /**
     * Hides every pager and then shows the one at currentTab, so exactly one pager stays visible.
     */
    private void updatePagerVisibility() {
        for (ViewPager pager : this.pagers) {
            pager.setVisibility(View.GONE);
        }
        ViewPager currentPager = this.pagers.get(this.currentTab);
        currentPager.setVisibility(View.VISIBLE);
    }

    /**
     * Clears pager views, removes each adapter's fragments from the fragment manager, and empties
     * both lists. The lists must already exist, which onCreate ensures before setupPagers calls
     * this.
     */
    public void clearPagers() {
        for (ViewPager pager : pagers) {
            pager.removeAllViews();
        }
        for (DayPagerAdapter pagerAdapter : pagerAdapters)
            pagerAdapter.clearFragments(getSupportFragmentManager());
        pagerAdapters.clear();
        pagers.clear();
    }

    /**
     * Snapshots the tab root layout through its drawing cache. The bitmap is copied before the
     * cache is disabled. The crop uses the tab container's height and the distance from the tab
     * top to the banner top. A bannerTop of 0 or less means the banner's own screen position is
     * used. For example, a tab top of 200 and a banner top of 1700 pass 1500.
     */
    public Bitmap captureShareImage(int bannerTop) {
        this.tabRootLayout.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(this.tabRootLayout.getDrawingCache(true));
        this.tabRootLayout.setDrawingCacheEnabled(false);

        int height = this.tabContainer.getHeight();
        int[] location = new int[2];
        this.tabContainer.getLocationOnScreen(location);
        int tabTop = location[1];

        if (bannerTop <= 0) {
            this.adView.getLocationOnScreen(location);
            bannerTop = location[1];
        }

        return util.DisplayUtil.cropBitmap(bitmap, height, bannerTop - tabTop);
    }

    /**
     * Returns the range of the page shown on the current tab, as reported by its adapter.
     */
    public long[] getSelectedRange() {
        ViewPager pager = this.pagers.get(this.currentTab);
        DayPagerAdapter adapter = this.pagerAdapters.get(this.currentTab);
        return adapter.getRangeAt(pager.getCurrentItem());
    }

    /**
     * Loads no banner while the install tracker reports the evaluation period. This is called
     * again after settings return and after a reward.
     */
    public void loadBanner() {
        if (this.installTracker.isWithinEvaluationPeriod(this)) {
            return;
        }

        AdRequest adRequest = AdManager.getInstance().buildAdRequest();
        this.adView.loadAd(adRequest);
    }

    /**
     * Moves one page forward on the pager for the given tab, and stops at the last page without
     * wrapping. An unknown tab index maps to the day pager.
     */
    public void nextPage(int tabIndex) {
        int currentTabIndex = getPagerIndex(tabIndex);
        ViewPager pager = this.pagers.get(currentTabIndex);
        int next = pager.getCurrentItem() + 1;
        if (next >= pager.getAdapter().getCount()) {
            return;
        }
        pager.setCurrentItem(next);
    }

    public void onDateEdited(long prev, long day) {
        // When today's count was edited while the service runs, the receiver is reset and a
        // broadcast asks for today's count to be edited. The pagers are then rebuilt, and the view
        // jumps to the edited day on the day tab.
        if (prev == this.today && this.serviceRunning) {
            this.stepUpdateReceiver.reset();
            Intent intent = new Intent();
            intent.setAction("ralrinor.step.counter.weight.loss.track.EDIT_TODAY_WALK_COUNT");
            sendBroadcast(intent);
        }
        setupPagers();
        scrollToDate(day);
    }

    /**
     * Re-enables start taps even when the service was already known to be running. The adapters
     * refresh only when the state actually changes.
     */
    public void onRunningStarted() {
        this.canStart = true;
        if (this.serviceRunning) {
            return;
        }

        this.serviceRunning = true;
        refreshPagers();
    }

    public void onRunningStopped() {
        if (!this.serviceRunning) {
            return;
        }
        this.serviceRunning = false;
        refreshPagers();
    }

    /**
     * Moves one page back on the pager for the given tab, and stops at page 0.
     */
    public void previousPage(int tabIndex) {
        int currentTabIndex = getPagerIndex(tabIndex);
        ViewPager pager = this.pagers.get(currentTabIndex);
        int previous = pager.getCurrentItem() - 1;
        if (previous < 0) {
            return;
        }
        pager.setCurrentItem(previous);
    }

    public void scheduleHourlyAlarm() {
        // Cancelling first with the same request code and intent stops repeated calls from
        // stacking alarms. onDestroy cancels the same PendingIntent.
        AlarmReceiver.rescheduleAlarms(getApplicationContext());

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = AlarmIntents.getBroadcast(this,
                3052,
                new Intent("ralrinor.step.counter.weight.loss.track.ACTION_HOUR_ACTIVITY"));
        alarmManager.cancel(pendingIntent);

        // First trigger comes from TimeUtils.getNextAlignedTime(0, 5, 60), then repeats every hour.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                timeutil.TimeUtils.getNextAlignedTime(0, 5, 60),
                AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    /**
     * With forceDayCheck set, today is zeroed so that refreshIfDayChanged rebuilds the pagers. The
     * saved hour range is pushed back into the new adapters only when the day did not change,
     * because setupPagers replaces startTime and endTime with a fresh slot.
     */
    public void handleServiceUpdate(boolean forceDayCheck, boolean hourlyRefresh) {
        if (forceDayCheck) {
            // The old day and hour range are saved before today is zeroed, because the rebuild
            // replaces them.
            long time = this.today;
            long start = this.startTime;
            long end = this.endTime;

            // force a day check
            this.today = 0;

            refreshIfDayChanged();
            // After refreshIfDayChanged, today matches the saved value only when the calendar day
            // is the same as before.
            if (time == this.today) {
                for (DayPagerAdapter adapter : this.pagerAdapters) {
                    adapter.updateHourRange(start, end);
                }
            }
        } else if (hourlyRefresh) {
            refreshDay(true);
        }
    }

    public void toggleService() {
        // Runs on every tap, before the canStart check.
        meraAD.ADD_Chalao();
        Log.d("I am here.. mmmm","I am here.. mmmm");

        // A start is still pending, so the tap is only logged.
        if (!this.canStart) {
            analytics.Analytics.getInstance().logServiceAction("not_created_service");
            return;
        }

        Context context = getApplicationContext();
        if (this.serviceRunning) {
            analytics.Analytics.getInstance().logServiceAction("on_click_stop");

            util.ServiceController.getInstance(context).stopService(context);
            this.serviceRunning = false;
        } else {
            analytics.Analytics.getInstance().logServiceAction("on_click_start");

            util.ServiceController.getInstance(context).startService(context, false);
            this.serviceRunning = true;
            // Further taps are blocked until onRunningStarted or onResume sets canStart back to
            // true. Stopping leaves canStart unchanged.
            this.canStart = false;
        }
        refreshPagers();
    }

    /**
     * Rebuilds the pagers when the day differs from the stored one. The current tab keeps its page
     * index, clamped to the new count. For example, page 30 with a new count of 28 becomes page
     * 27. Returns true only when a rebuild happened.
     */
    public boolean refreshIfDayChanged() {
        long day = timeutil.TimeUtils.today();
        if (day == this.today) {
            return false;
        }

        ViewPager viewPager = this.pagers.get(this.currentTab);
        int position = viewPager.getCurrentItem();

        setupPagers();

        viewPager = this.pagers.get(this.currentTab);
        int count = viewPager.getAdapter().getCount();
        if (position >= count) {
            position = count - 1;
        }
        viewPager.setCurrentItem(position);

        return true;
    }

    /**
     * currentHour holds the value of TimeUtils.currentHour(), so this runs once per hour change
     * unless forced. A skin change is passed to the adapters, flagged as a scene change when the
     * old or new skin index is 12. Otherwise the adapters only get onHourChanged.
     */
    public void refreshDay(boolean force) {
        int hour = timeutil.TimeUtils.currentHour();
        if (!force && this.currentHour == hour) {
            return;
        }

        this.currentHour = hour;

        // computeSkinIndex overwrites skinIndex, so the old value is kept for the comparison.
        int skin = this.skinIndex;
        int newSkin = computeSkinIndex();

        if (skin != newSkin) {
            boolean sceneChanged = false;
            if (skin == 12 || newSkin == 12) {
                sceneChanged = true;
            }
            applySkin();

            for (DayPagerAdapter pagerAdapter : this.pagerAdapters) {
                pagerAdapter.onSkinChanged(sceneChanged);
            }
        } else {
            for (DayPagerAdapter pagerAdapter : this.pagerAdapters) {
                pagerAdapter.onHourChanged();
            }
        }
    }

    /**
     * Applies a new hour range only when the event's day and hour match the screen's state. A
     * mismatched day first tries a day rebuild, and a mismatched hour first tries an hour refresh.
     * If the state still differs afterwards, the event is dropped. For example, an event for hour
     * 10 arriving while currentHour is 9 applies only if the clock has reached 10.
     */
    public void onDataUpdated(long hourStart, long hourEnd, long day, int hour) {
        if (day != this.today) {
            refreshIfDayChanged();

            if (day != this.today) {
                return;
            }
        } else if (hour != this.currentHour) {
            refreshDay(false);

            if (hour != this.currentHour) {
                return;
            }
        }

        for (DayPagerAdapter pagerAdapter : this.pagerAdapters) {
            pagerAdapter.updateHourRange(hourStart, hourEnd);
        }
        this.startTime = hourStart;
        this.endTime = hourEnd;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the settings result is handled. One preference change outranks a pager change,
        // which outranks first-day and redraw flags. The banner is reloaded after any settings
        // return.
        switch (requestCode) {
            case 1032:
                boolean firstDayChanged = util.AppSettings.getInstance(this).isFirstDayChanged();
                boolean viewInvalidate = util.AppSettings.getInstance(this).isViewInvalidated();
                boolean pagerChanged = util.AppSettings.getInstance(this).isPagerChanged();
                boolean preferenceChanged = util.AppSettings.getInstance(this).isPreferenceChanged();

                if (preferenceChanged) {
                    computeSkinIndex();
                    applySkin();
                    // Rebuilding through onDateEdited also resets the receiver and re-broadcasts
                    // today's edit when the service runs.
                    onDateEdited(this.today, this.today);
                } else if (pagerChanged) {
                    // This is the same position-keeping rebuild as refreshIfDayChanged, without
                    // the day check.
                    ViewPager viewPager = this.pagers.get(this.currentTab);
                    int position = viewPager.getCurrentItem();

                    setupPagers();

                    viewPager = this.pagers.get(this.currentTab);
                    int count = viewPager.getAdapter().getCount();
                    if (position >= count) {
                        position = count - 1;
                    }
                    viewPager.setCurrentItem(position);
                } else {
                    if (firstDayChanged) {
                        for (DayPagerAdapter pagerAdapter : this.pagerAdapters) {
                            pagerAdapter.onFirstDayChanged();
                        }
                    }
                    if (viewInvalidate) {
                        refreshDay(true);
                    }
                }
                loadBanner();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of setup matters. The window feature is requested before setContentView, and
        // the skin is computed before the tabs are styled. The receiver is registered and
        // serviceRunning is read before setupPagers, so new adapters get the current state.
        // checkStartConditions then uses the today value set by setupPagers.
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        Context context = getApplicationContext();
        meraAD = new Meri_Add_Wali_Class(this);

        analytics.Analytics.init(context);

        this.installTracker = new InstallTracker();
        this.installTracker.trackTclCount(this);

        this.adView = AdManager.getInstance().createBannerAd(this);
        FrameLayout adMobLayout = findViewById(R.id.ad_view_container);
        adMobLayout.addView(this.adView);

        this.adEventTracker = AdManager.getInstance().attachAdListeners(this.adView);
        AdManager.getInstance().checkConsent(this);
        ConsentManager.getInstance().requestConsent(this);

        boolean firstRun = util.ServiceController.getInstance(this).isFirstRun(this);
        util.ServiceController.getInstance(this).checkState(this, "onCreate");

        this.evaluationViewModel = new ViewModelProvider(this).get(EvaluationViewModel.class);

        this.inquiryViewModel = new ViewModelProvider(this).get(dialogs.InquiryDialog.InquiryViewModel.class);
        observeViewModels();

        // Both lists must exist before setupPagers calls clearPagers.
        this.pagerAdapters = new ArrayList();
        this.pagers = new ArrayList();

        AppSettings.initDefaults(this);
        RestartServiceReceiver.migrateSafely(this);
        computeSkinIndex();

        initTabs();
        createPopupMenu();
        // The background is set from skinIndex, which computeSkinIndex has already filled.
        this.tabRootLayout = findViewById(R.id.relativeTabLayout);
        this.tabRootLayout.setBackgroundResource(util.DisplayUtil.getSkinBackground(this.skinIndex));

        registerUpdateReceiver();
        this.serviceRunning = util.ServiceController.getInstance(this).isRunning();
        // A running service is asked to broadcast today's count. Otherwise a PromptHelper is
        // created only when setup is complete and this is the first run.
        if (this.serviceRunning) {
            Intent intent = new Intent();
            intent.setAction("ralrinor.step.counter.weight.loss.track.REQUEST_DAY_WALK_COUNT");
            sendBroadcast(intent);
        } else {
            if (util.AppSettings.getInstance(this).isSetupComplete()) {
                if (firstRun) {
                    this.promptHelper = new prompt.PromptHelper(this);
                }
            }
        }
        long time = setupPagers();
        checkStartConditions(time, false, firstRun);
        scrollToDate(this.today);
        refreshPagers();
        this.paused = false;
        analytics.SessionTracker.trackLaunch(this);
        analytics.SessionTracker.save(this);
    }

    @Override
    protected void onDestroy() {
        // Pager, background and listener cleanup runs inside a try block, so a failure there is
        // logged and the alarm cancel and receiver unregister still run.
        this.adView.destroy();
        super.onDestroy();
        try {
            fullscreen.AdCache.getInstance().release();
            fullscreen.InterstitialManager.getInstance().release();

            clearPagers();

            for (int i = 0; i < this.pagers.size(); i++) {
                this.tabRootLayout.removeView(this.pagers.get(i));
            }
            this.pagers.clear();
            this.pagers = null;
            this.pagerAdapters = null;

            this.tabRootLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            this.tabRootLayout.removeAllViews();
            this.tabRootLayout = null;

            this.settingsLayout.setOnClickListener(null);
            this.editLayout.setOnClickListener(null);
        } catch (Exception e) {
            analytics.Analytics.getInstance().logException(getClass().getName(), e);
            Log.e(getClass().getName(), "Exception", e);
        }

        // This uses the request code and intent from scheduleHourlyAlarm, so it matches and
        // cancels the hourly alarm.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = AlarmIntents.getBroadcast(this,
                3052,
                new Intent("ralrinor.step.counter.weight.loss.track.ACTION_HOUR_ACTIVITY"));
        alarmManager.cancel(alarmIntent);

        if (this.stepUpdateReceiver != null) {
            unregisterReceiver(this.stepUpdateReceiver);
        }
        this.stepUpdateReceiver = null;
    }

    @Override
    protected void onPause() {
        // onResume reads this flag to refresh data after the activity returns.
        this.paused = true;

        this.adView.pause();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // The code PermissionUtils.requestIfNeeded asks with; force skips asking again.
            case PermissionUtils.REQUEST_CODE:
                PermissionUtils.onPermissionsResult(this, permissions, grantResults, false);
                AppSettings.getInstance(this).refreshPermissions(this);
                // Force skips the permission request, so the checks cannot loop back into another
                // request. The time passed is 0.
                checkStartConditions(0, true, false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Start taps are allowed again, and the service state is read fresh and passed to
        // onRunningStarted or onRunningStopped.
        this.canStart = true;

        util.ServiceController.getInstance(this).checkState(this, "onResume");
        if (util.ServiceController.getInstance(this).isRunning()) {
            onRunningStarted();
        } else {
            onRunningStopped();
        }

        int pageCount = 0;
        try {
            // The page count is logged as 0 if the day adapter cannot be read.
            pageCount = this.pagerAdapters.get(0).getCount();
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
            analytics.Analytics.getInstance().logException(getClass().getName(), e);
        }
        analytics.Analytics.getInstance().logPageCount(pageCount);

        // Only after a pause does a running service get asked for today's count. When it is
        // stopped, the day is checked and then the hour.
        if (this.paused) {
            if (this.serviceRunning) {
                Intent intent = new Intent();
                intent.setAction("ralrinor.step.counter.weight.loss.track.REQUEST_DAY_WALK_COUNT");
                sendBroadcast(intent);
            } else {
                refreshIfDayChanged();
                refreshDay(false);
            }
        }

        this.adView.resume();
    }

    /**
     * Marks only the tab at currentTab as selected.
     */
    public void updateTabSelection() {
        List<MainTabView> tabs = getTabViews();
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setTabSelected(i == this.currentTab);
        }
    }

    /**
     * Tab views are found by class in the container each time, and their order gives the tab
     * index.
     */
    private List<MainTabView>getTabViews() {
        return  util.ViewUtils.findChildren(this.tabContainer, MainTabView.class);
    }

    /**
     * Tabs 0, 1 and 2 map to the pager at the same index, and any other value maps to the day
     * pager.
     */
    private int getPagerIndex(int tabIndex) {
        switch (tabIndex) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    private void showPopupMenu(View v) {
        // The large x offset pushes the popup toward the right edge. By default the popup window
        // keeps itself inside the screen.
        this.popupWindow.showAsDropDown(v, util.DisplayUtil.getScreenWidth(this) + 3000, 0);
    }

    public int getSkinIndex() {
        return  this.skinIndex;
    }

    @Override
    public void onReward(@NonNull reward.Reward rewardItem) {
        loadBanner();
    }

}

/*
 * Shows one page of step statistics (steps, calories, duration, distance and speed) above a graph,
 * and lets the user switch the graph's chart type, move between pages and start or stop tracking.
 * onAttach stores the host MainActivity, then onCreateView binds the value views before setupViews
 * and setupStartButton size everything from the display width and device scale, so activity must
 * be set before the view is created. Step totals arrive through onStepUpdate, which adds them to
 * baseSteps and baseDuration, writes the result into stats via setTotals and recomputes every
 * derived figure in refreshAll. The chart type is read from and written to AdManager and the
 * tooltip index to InterstitialManager, each keyed by tabIndex and pageStart.
 */
package app.steps.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import analytics.Analytics;
import ralrinor.step.counter.weight.loss.track.MainActivity;
import ralrinor.step.counter.weight.loss.track.R;
import ralrinor.step.counter.weight.loss.track.gui.GraphView;
import chart.ChartType;
import model.HourlySlot;
import store.AdManager;
import store.InterstitialManager;
import util.AppSettings;
import util.DisplayUtil;
import util.MetricsUtil;

public class StepsFragment extends Fragment {

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Variable to be displayed
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected MainActivity activity;
    /**
     * Totals for this page; only steps and duration are read here, and setTotals is the only
     * method that writes them.
     */
    private HourlySlot stats = new HourlySlot();

    // Update Graph
    protected int pointRadius;
    /**
     * Passed to graphView.updateData and compared with the tooltip index in onStepUpdate, where a
     * tooltip index at or past this value forces a redraw.
     */
    protected int drawLimit;

    protected GraphView graphView;
    protected TextView speedValue;
    private TextView stepsTitle, distanceTitle, speedTitle;

    protected HourlySlot[] dataPoints;

    /**
     * Value of deltaSteps at the last throttled redraw; onStepUpdate resets it to zero when a zero
     * delta arrives without a redraw, so throttling restarts from zero.
     */
    protected long lastDrawSteps = 0;
    /**
     * Together with pageStart, the key under which chart type and tooltip state are stored and
     * fetched; tabIndex is also passed to previousPage and nextPage.
     */
    protected int tabIndex;
    protected long pageStart;

    // Control, Service
    protected boolean running;
    /**
     * Offsets added to the incoming amounts in onStepUpdate; with both at zero the displayed
     * totals equal the amounts passed in.
     */
    protected long baseSteps = 0;
    protected long baseDuration = 0;
    protected long startTime;
    /**
     * When positive, updateKcal and updateSpeed split the totals at this point: the first
     * startSteps are costed with zero duration, and speed uses only the steps and time after
     * startSteps and startDuration.
     */
    protected long startSteps = 0;
    protected long startDuration = 0;

    private View startStopButton;

    private LinearLayout upperLayout, bottomLayout, stepsLayout;

    /**
     * Graph size in pixels, set in setupViews to 95% of the display width and 420 scaled units
     * high.
     */
    protected int graphWidth, graphHeight;
    protected TextView dateText;
    private ImageView prevArrow, nextArrow;
    protected TextView stepsValue, kcalValue, durationValue, distanceValue;

    private View rootView;
    private RelativeLayout dateLayout;


    /**
     * Picks the distance and speed title strings from the distance-unit setting: 2 selects the
     * mile and mph strings, 3 the kilometer string with the generic speed title, and 1 or any
     * other value the meter string. Runs from setupViews and again from reloadChart, so the labels
     * follow a changed setting.
     */
    private void updateUnitLabels(int distanceUnit) {
        switch (distanceUnit) {
            case 1:
                distanceTitle.setText(activity.getString(R.string.meter));
                speedTitle.setText(activity.getString(R.string.speed));
                break;
            case 2:
                distanceTitle.setText(activity.getString(R.string.mile));
                speedTitle.setText(activity.getString(R.string.mph));
                break;
            case 3:
                distanceTitle.setText(activity.getString(R.string.kilometer));
                speedTitle.setText(activity.getString(R.string.speed));
                break;
            default:
                distanceTitle.setText(activity.getString(R.string.meter));
                speedTitle.setText(activity.getString(R.string.speed));
                break;
        }
    }

    /**
     * With no start offset (startSteps zero or negative), calories come from the whole total in
     * one call. Otherwise the total is split: for example 1,500 steps over 600,000 ms with
     * startSteps 1,000 and startDuration 400,000 gives calculateKcal(1,000, 0) plus
     * calculateKcal(500, 200,000).
     */
    private void updateKcal() {
        float kcal;

        final long totalSteps = stats.steps;
        final long totalDurationMs = stats.duration;

        if (startSteps <= 0) {
            kcal = MetricsUtil.calculateKcal(activity, totalSteps, totalDurationMs);
        } else {
            kcal = MetricsUtil.calculateKcal(activity, startSteps, 0)
                    + MetricsUtil.calculateKcal(activity, totalSteps - startSteps, totalDurationMs - startDuration);
        }
        // Uses the shared DECIMAL_FORMAT, as speed does, so both show the same precision.
        String kcalText = AppSettings.DECIMAL_FORMAT.format(kcal);
        kcalValue.setText(kcalText);
    }

    /**
     * Sets every colour, border drawable and icon on the page in one pass, choosing the blue
     * resources or the white ones. Both branches must touch the same views, or switching skins
     * would leave elements from the other theme behind. Container, title and icon views are looked
     * up afresh from rootView, so setupViews must have run first.
     */
    private void applyTheme() {
        // skin 7 uses the blue theme
        if (AppSettings.getInstance(activity).getSkinType() == 7) {
            dateText.setTextColor(activity.getResources().getColor(R.color.blue));
            prevArrow.setImageResource(R.drawable.ic_arrow_left_blue);
            nextArrow.setImageResource(R.drawable.ic_arrow_right_blue);
            LinearLayout upperLeftLayout = rootView.findViewById(R.id.linear_upper_left);
            LinearLayout upperRightLayout = rootView.findViewById(R.id.linear_upper_right);
            LinearLayout bottomLeftLayout = rootView.findViewById(R.id.linear_bottom_left);
            LinearLayout bottomRightLayout = rootView.findViewById(R.id.linear_bottom_right);
            upperLeftLayout.setBackgroundResource(R.drawable.linear_blue_upper_left_border);
            upperRightLayout.setBackgroundResource(R.drawable.linear_blue_upper_right_border);
            bottomLeftLayout.setBackgroundResource(R.drawable.linear_blue_bottom_left_border);
            bottomRightLayout.setBackgroundResource(R.drawable.linear_blue_bottom_right_border);
            stepsValue.setTextColor(activity.getResources().getColor(R.color.blue));
            kcalValue.setTextColor(activity.getResources().getColor(R.color.blue));
            durationValue.setTextColor(activity.getResources().getColor(R.color.blue));
            distanceValue.setTextColor(activity.getResources().getColor(R.color.blue));
            speedValue.setTextColor(activity.getResources().getColor(R.color.blue));
            // This local shadows the stepsTitle field but resolves the same view id that
            // setupViews stores in it.
            TextView stepsTitle = rootView.findViewById(R.id.tvStepsTitle);
            stepsTitle.setTextColor(activity.getResources().getColor(R.color.blue));
            TextView kcalTitle = rootView.findViewById(R.id.tvKcalTitle);
            kcalTitle.setTextColor(activity.getResources().getColor(R.color.blue));
            distanceTitle.setTextColor(activity.getResources().getColor(R.color.blue));
            speedTitle.setTextColor(activity.getResources().getColor(R.color.blue));
            ImageView stepsIcon = rootView.findViewById(R.id.ivStepsIcon);
            ImageView kcalIcon = rootView.findViewById(R.id.ivKcalIcon);
            ImageView durationIcon = rootView.findViewById(R.id.ivDurationIcon);
            ImageView distanceIcon = rootView.findViewById(R.id.ivDistanceIcon);
            ImageView speedIcon = rootView.findViewById(R.id.ivSpeedIcon);
            stepsIcon.setImageResource(R.drawable.ic_footstamp_blue);
            kcalIcon.setImageResource(R.drawable.ic_kcal_blue);
            durationIcon.setImageResource(R.drawable.ic_time_blue);
            distanceIcon.setImageResource(R.drawable.ic_distance_blue);
            speedIcon.setImageResource(R.drawable.ic_km_h_blue);
        } else {
            dateText.setTextColor(activity.getResources().getColor(R.color.white));
            prevArrow.setImageResource(R.drawable.ic_arrow_left);
            nextArrow.setImageResource(R.drawable.ic_arrow_right);
            LinearLayout upperLeftLayout = rootView.findViewById(R.id.linear_upper_left);
            LinearLayout upperRightLayout = rootView.findViewById(R.id.linear_upper_right);
            LinearLayout bottomLeftLayout = rootView.findViewById(R.id.linear_bottom_left);
            LinearLayout bottomRightLayout = rootView.findViewById(R.id.linear_bottom_right);
            upperLeftLayout.setBackgroundResource(R.drawable.linear_upper_left_border);
            upperRightLayout.setBackgroundResource(R.drawable.linear_upper_right_border);
            bottomLeftLayout.setBackgroundResource(R.drawable.linear_bottom_left_border);
            bottomRightLayout.setBackgroundResource(R.drawable.linear_bottom_right_border);
            stepsValue.setTextColor(activity.getResources().getColor(R.color.white));
            kcalValue.setTextColor(activity.getResources().getColor(R.color.white));
            durationValue.setTextColor(activity.getResources().getColor(R.color.white));
            distanceValue.setTextColor(activity.getResources().getColor(R.color.white));
            speedValue.setTextColor(activity.getResources().getColor(R.color.white));
            TextView stepsTitle = rootView.findViewById(R.id.tvStepsTitle);
            stepsTitle.setTextColor(activity.getResources().getColor(R.color.white));
            TextView kcalTitle = rootView.findViewById(R.id.tvKcalTitle);
            kcalTitle.setTextColor(activity.getResources().getColor(R.color.white));
            distanceTitle.setTextColor(activity.getResources().getColor(R.color.white));
            speedTitle.setTextColor(activity.getResources().getColor(R.color.white));
            ImageView stepsIcon = rootView.findViewById(R.id.ivStepsIcon);
            ImageView kcalIcon = rootView.findViewById(R.id.ivKcalIcon);
            ImageView durationIcon = rootView.findViewById(R.id.ivDurationIcon);
            ImageView distanceIcon = rootView.findViewById(R.id.ivDistanceIcon);
            ImageView speedIcon = rootView.findViewById(R.id.ivSpeedIcon);
            stepsIcon.setImageResource(R.drawable.ic_footstamp);
            kcalIcon.setImageResource(R.drawable.ic_kcal);
            durationIcon.setImageResource(R.drawable.ic_time);
            distanceIcon.setImageResource(R.drawable.ic_distance);
            speedIcon.setImageResource(R.drawable.ic_km_h);
        }
    }

    /**
     * Converts the total step count to distance units, shows them formatted for the current unit
     * setting, and returns the raw units so refreshAll can hand them to updateSpeed without
     * recomputing.
     */
    private long updateDistance() {
        long distanceUnits = MetricsUtil.calculateDistance(activity, stats.steps);
        final String distanceString = DisplayUtil.formatDistance(
                AppSettings.getInstance(activity).getDistanceUnit(), distanceUnits);
        distanceValue.setText(distanceString);
        return distanceUnits;
    }

    /**
     * Formats stats.duration, in milliseconds, as hours:minutes:seconds. For example 3,725,000 ms
     * becomes 3,725 s, which gives 1 h, 2 min and 5 s. Hours are not reduced modulo 24.
     */
    private void updateDuration() {
        long updateDurationMs = stats.duration;
        // Integer division drops any sub-second remainder before the split into fields.
        updateDurationMs = updateDurationMs / 1000;
        long sec = updateDurationMs % 60;
        long min = updateDurationMs / 60 % 60;
        long hr = updateDurationMs / 3600;
        String value =
                AppSettings.TIME_FORMAT.format(hr)
                        + ":" + AppSettings.TIME_FORMAT.format(min)
                        + ":" + AppSettings.TIME_FORMAT.format(sec);
        durationValue.setText(value);
    }

    /**
     * With no start offset, speed is the distance passed in from updateDistance over
     * stats.duration minus startDuration. With an offset, distance is recomputed from only the
     * steps taken after startSteps, so the distance and the time cover the same stretch.
     */
    private void updateSpeed(long distanceUnits) {
        if (startSteps > 0) {
            distanceUnits = MetricsUtil.calculateDistance(activity,
                    stats.steps - startSteps);
        }
        float speedPerHour = MetricsUtil.calculateSpeed(activity, distanceUnits,
                stats.duration - startDuration);
        final String speedValueString = AppSettings.DECIMAL_FORMAT.format(speedPerHour);
        speedValue.setText(speedValueString);
    }

    /**
     * Sizes the start/stop button to 85% of the display width and 90 scaled units high. The label
     * text and the icon both use 60% of that height: at scale 2 the button is 180 px high, with
     * 108 px text and a 108 by 108 px icon. A click is forwarded to toggleTracking.
     */
    private void setupStartButton(View rootView) {
        startStopButton = rootView.findViewById(R.id.btnStartStop);
        int displayWidth = DisplayUtil.getDisplayWidth(activity);
        float deviceScale = DisplayUtil.getDeviceScale(activity);
        int buttonHeight = Math.round(90 * deviceScale);

        int textSize =  Math.round(buttonHeight * 0.6f);
        startStopButton.getLayoutParams().width = Math.round(displayWidth * 0.85f);
        startStopButton.getLayoutParams().height = Math.round(buttonHeight);

        TextView btnStartStopText = startStopButton.findViewById(R.id.btnStartStopText);
        btnStartStopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        ImageView img = startStopButton.findViewById(R.id.btnStartStopImage);
        img.getLayoutParams().height = textSize;
        img.getLayoutParams().width = textSize;

        startStopButton.setOnClickListener(this::onStartStopClicked);
    }

    /**
     * Sizes every value, title, icon and layout view from deviceScale and the display width, then
     * wires the touch handlers. onCreateView must already have bound stepsValue, kcalValue,
     * durationValue, distanceValue, speedValue and graphView, because they are used here without a
     * lookup.
     */
    private void setupViews(View rootView) {
        this.rootView = rootView;
        float deviceScale = DisplayUtil.getDeviceScale(activity);
        final int displayWidth = DisplayUtil.getDisplayWidth(activity);

        dateText = rootView.findViewById(R.id.tvDateTop);
        // The date text height and font size share one pixel value, for example 55 at scale 2
        // gives 110 px; auto-size gets the same value converted to dp as its upper bound.
        int height = Math.round(55 * deviceScale);
        dateText.setHeight(Math.round(height));
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
        setAutoSize(dateText, (int) DisplayUtil.pxToDp(activity, height));
        dateText.setIncludeFontPadding(false);

        prevArrow = rootView.findViewById(R.id.ivPrevDate);
        nextArrow = rootView.findViewById(R.id.ivNextDate);

        prevArrow.getLayoutParams().height = Math.round(46 * deviceScale);
        prevArrow.getLayoutParams().width = Math.round(35 * deviceScale);
        nextArrow.getLayoutParams().height = Math.round(46 * deviceScale);
        nextArrow.getLayoutParams().width = Math.round(35 * deviceScale);

        View lineView = rootView.findViewById(R.id.lineView);
        ViewGroup.LayoutParams lineParams = lineView.getLayoutParams();
        lineParams.width = Math.round(displayWidth * 0.95f);

        dateLayout = rootView.findViewById(R.id.relativeLayoutDate);

        LinearLayout linearLayout = rootView.findViewById(R.id.linearLayoutTvSteps);
        // Weight 1, with an explicit width of 85% of the display width, centred, with a scaled
        // bottom margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.width = Math.round(displayWidth * 0.85f);
        params.setMargins(0, 0, 0, Math.round(10 * deviceScale));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        linearLayout.setLayoutParams(params);

        stepsLayout = rootView.findViewById(R.id.linearSteps);
        upperLayout = rootView.findViewById(R.id.linearUpper);
        bottomLayout = rootView.findViewById(R.id.linearBottom);

        stepsLayout.setMinimumHeight(Math.round(175 * deviceScale));
        upperLayout.setMinimumHeight(Math.round(77 * deviceScale));
        bottomLayout.setMinimumHeight(Math.round(77 * deviceScale));

        int maxStepsTv = Math.round(145 * deviceScale);
        stepsValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxStepsTv);
        // Secondary values use the steps size divided by 3.2: 290 px steps text at scale 2 gives
        // 91 px for kcal, duration, distance and speed.
        int maxTv = Math.round(maxStepsTv / 3.2f);
        kcalValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTv);
        durationValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTv);
        distanceValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTv);
        speedValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTv);

        // Auto-size lets each value shrink in 1 dp steps from its maximum down to 1 dp, so long
        // numbers still fit their boxes.
        setAutoSize(stepsValue, (int) DisplayUtil.pxToDp(activity, maxStepsTv));
        setAutoSize(kcalValue, (int) DisplayUtil.pxToDp(activity, maxTv));
        setAutoSize(durationValue, (int) DisplayUtil.pxToDp(activity, maxTv));
        setAutoSize(distanceValue, (int) DisplayUtil.pxToDp(activity, maxTv));
        setAutoSize(speedValue, (int) DisplayUtil.pxToDp(activity, maxTv));

        stepsValue.setIncludeFontPadding(false);
        kcalValue.setIncludeFontPadding(false);
        durationValue.setIncludeFontPadding(false);
        distanceValue.setIncludeFontPadding(false);
        speedValue.setIncludeFontPadding(false);

        // Titles use 20 scaled units when small titles are enabled, otherwise 30; only stepsTitle
        // also gets auto-size below.
        int maxDescTv = AppSettings.useSmallTitles() ? Math.round(20 * deviceScale): Math.round(30 * deviceScale);
        stepsTitle = rootView.findViewById(R.id.tvStepsTitle);
        stepsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxDescTv);
        setAutoSize(stepsTitle, (int) DisplayUtil.pxToDp(activity, maxDescTv));

        TextView kcalTitle = rootView.findViewById(R.id.tvKcalTitle);
        distanceTitle = rootView.findViewById(R.id.tvDistanceTitle);
        speedTitle = rootView.findViewById(R.id.tvSpeedTitle);

        kcalTitle.setIncludeFontPadding(false);
        distanceTitle.setIncludeFontPadding(false);
        speedTitle.setIncludeFontPadding(false);

        kcalTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxDescTv);
        distanceTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxDescTv);
        speedTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxDescTv);

        updateUnitLabels(AppSettings.getInstance(activity).getDistanceUnit());

        ImageView stepsIcon = rootView.findViewById(R.id.ivStepsIcon);
        ImageView kcalIcon = rootView.findViewById(R.id.ivKcalIcon);
        ImageView durationIcon = rootView.findViewById(R.id.ivDurationIcon);
        ImageView distanceIcon = rootView.findViewById(R.id.ivDistanceIcon);
        ImageView speedIcon = rootView.findViewById(R.id.ivSpeedIcon);

        stepsIcon.getLayoutParams().height = Math.round(86 * deviceScale);
        stepsIcon.getLayoutParams().width = Math.round(62 * deviceScale);
        kcalIcon.getLayoutParams().height = Math.round(55 * deviceScale);
        kcalIcon.getLayoutParams().width = Math.round(40 * deviceScale);
        durationIcon.getLayoutParams().height = Math.round(55 * deviceScale);
        durationIcon.getLayoutParams().width = Math.round(40 * deviceScale);
        distanceIcon.getLayoutParams().height = Math.round(49 * deviceScale);
        distanceIcon.getLayoutParams().width = Math.round(68 * deviceScale);
        speedIcon.getLayoutParams().height = Math.round(49 * deviceScale);
        speedIcon.getLayoutParams().width = Math.round(68 * deviceScale);

        // Kept in fields as well as applied to the layout params below, which give the graph a
        // fixed pixel size.
        graphWidth = Math.round(displayWidth * 0.95f);
        graphHeight = Math.round(420 * deviceScale);

        LinearLayout.LayoutParams graphViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 17f);
        graphViewParams.width = graphWidth;
        graphViewParams.height = graphHeight;
        graphViewParams.gravity = Gravity.CENTER;
        graphViewParams.setMargins(0, Math.round(10 * deviceScale), 0, Math.round(20 * deviceScale));
        graphView.setLayoutParams(graphViewParams);
        // Wiring comes after stepsLayout, upperLayout, bottomLayout and dateLayout are bound
        // above, since setupTouchListeners uses all of them.
        setupTouchListeners();

        if (AppSettings.getInstance(activity).getSkinType() == 7) {
            applyTheme();
        }
    }

    /**
     * Each region claims ACTION_DOWN and acts on ACTION_UP, so a tap is handled when the finger is
     * released.
     */
    private void setupTouchListeners() {
        graphView.setOnTouchListener(this::onGraphTouch);
        stepsLayout.setOnTouchListener(this::onStepsTouch);
        upperLayout.setOnTouchListener(this::onCalorieDistanceTouch);
        bottomLayout.setOnTouchListener(this::onDurationSpeedTouch);
        dateLayout.setOnTouchListener(this::onDateTouch);
    }

    /**
     * Returning true on ACTION_DOWN keeps the rest of the gesture, including ACTION_UP, coming to
     * this listener; moves and other actions return false. On release the tap goes to
     * handleGraphTap, and performClick fires any click listener and its accessibility event.
     */
    private boolean onGraphTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            handleGraphTap(event);
            Analytics.getInstance().logEvent("count_graph");
            return view.performClick();
        }
        return false;
    }

    private boolean onStepsTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setChartType(ChartType.STEPS);
            Analytics.getInstance().logEvent("count_step");
            return view.performClick();
        }
        return false;
    }

    /**
     * The upper block is split at its horizontal midpoint: a release at x up to half the width
     * selects calories, and beyond it distance. With a 1,000 px wide layout, x 500 selects
     * calories and x 501 selects distance.
     */
    private boolean onCalorieDistanceTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getX() <= (upperLayout.getWidth() / 2)) {
                setChartType(ChartType.CALORIES);
                Analytics.getInstance().logEvent("count_calory");
            } else {
                setChartType(ChartType.DISTANCE);
                Analytics.getInstance().logEvent("count_distance");
            }
            return view.performClick();
        }
        return false;
    }

    /**
     * Same midpoint split as the upper block: the left half selects duration and the right half
     * speed.
     */
    private boolean onDurationSpeedTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getX() <= (bottomLayout.getWidth() / 2)) {
                setChartType(ChartType.DURATION);
                Analytics.getInstance().logEvent("count_duration");
            } else {
                setChartType(ChartType.SPEED);
                Analytics.getInstance().logEvent("count_speed");
            }
            return view.performClick();
        }
        return false;
    }

    /**
     * The date bar is split into thirds: the left third goes to the previous page and the right
     * third to the next page. A release in the middle third only calls performClick. With a width
     * of 900, x up to 300 goes back and x from 600 goes forward.
     */
    private boolean onDateTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int layoutWidth = dateLayout.getWidth();
            if (event.getX() <= (layoutWidth / 3)) {
                activity.previousPage(tabIndex);
                Analytics.getInstance().logEvent("count_prev_date");
            } else if (event.getX() >= (layoutWidth - (layoutWidth / 3))) {
                activity.nextPage(tabIndex);
                Analytics.getInstance().logEvent("count_next_date");
            }
            return view.performClick();
        }
        return false;
    }

    /**
     * Writes the step text directly and leaves the other four values to refreshAll, which reads
     * the fields just set.
     */
    protected void setTotals(long steps, long duration) {
        stats.steps = steps;
        stats.duration = duration;
        String stepsValueString = AppSettings.STEPS_FORMAT.format(steps);
        stepsValue.setText(stepsValueString);
        refreshAll();
    }

    /**
     * Reapplies the whole theme only when refreshData is true, then passes the activity's current
     * skin to the graph and requests a redraw.
     */
    public void refreshGraph(long currentNumSteps, long currentDuration, boolean refreshData) {
        if (refreshData) {
            applyTheme();
        }
        graphView.setSkin(activity.getSkinIndex());
        graphView.invalidate();
    }

    /**
     * updateDistance runs before updateSpeed so that its return value can be reused; the other
     * updates read stats independently.
     */
    public void refreshAll() {
        updateKcal();
        updateDuration();
        long dist = updateDistance();
        updateSpeed(dist);
    }

    /**
     * Reloads the graph for a possibly changed distance unit and the chart type stored for this
     * page, then recomputes the value texts from the unchanged stats.
     */
    public void reloadChart() {
        int distanceUnit = AppSettings.getInstance(activity).getDistanceUnit();
        updateUnitLabels(distanceUnit);

        int currentChartType = AdManager.getInstance().getChartType(tabIndex, pageStart);
        graphView.loadData(activity, distanceUnit, currentChartType);
        refreshAll();
    }

    /**
     * The totals are rebuilt as base plus delta on every call, so the deltas act as cumulative
     * amounts on top of baseSteps and baseDuration, not increments since the last call. The value
     * texts update even when tracking is stopped; feeding the graph and redrawing happen only
     * while running.
     */
    public void onStepUpdate(long deltaSteps, long deltaDuration) {
        long newSteps = baseSteps + deltaSteps;
        long newDuration = baseDuration + deltaDuration;
        setTotals(newSteps, newDuration);

        if (running) {
            int currentChartType = AdManager.getInstance().getChartType(tabIndex, pageStart);
            graphView.updateData(activity, deltaSteps, deltaDuration, drawLimit, currentChartType);

            // Redraw only every 100 steps, or when the tooltip point has been reached
            int tooltipIndex = InterstitialManager.getInstance().getTooltipIndex(tabIndex, pageStart);
            boolean showTooltipAndNeedRedraw = tooltipIndex >= 0 && tooltipIndex >= drawLimit;
            // A negative tooltip index means no tooltip is set, and then only the step condition
            // can trigger a redraw.
            if (showTooltipAndNeedRedraw || deltaSteps > lastDrawSteps + 100) {
                lastDrawSteps = deltaSteps;
                // Redraws are throttled by step count: with lastDrawSteps at 0 the graph redraws at
                // deltaSteps 101, then at 202, and so on. Reaching or passing the tooltip index
                // forces a redraw regardless.
                graphView.invalidate();
            } else if (deltaSteps == 0)
                lastDrawSteps = 0;
        }
    }

    /**
     * Returns early when the requested type is already stored, so repeated taps on the same block
     * neither write the store nor reload the graph.
     */
    public void setChartType(int chartType) {
        int currentChartType = AdManager.getInstance().getChartType(tabIndex, pageStart);
        if (currentChartType == chartType) {
            return;
        }
        // The chart type is stored per tabIndex and pageStart, so each page keeps its own
        // selection.
        AdManager.getInstance().setChartType(tabIndex, pageStart, chartType);
        graphView.changeChartType(activity, chartType);
        graphView.invalidate();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Standard Lifecycle Callbacks
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Activity a) {
        // The cast throws ClassCastException if any activity other than MainActivity hosts this
        // fragment.
        super.onAttach(a);

        this.activity = (MainActivity) a;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_main, container, false);
        // Bound here because setupViews sizes these views without looking them up.
        stepsValue = rootView.findViewById(R.id.tvStepsValue);
        kcalValue = rootView.findViewById(R.id.tvKcalValue);
        durationValue = rootView.findViewById(R.id.tvDurationValue);
        distanceValue = rootView.findViewById(R.id.tvDistanceValue);
        speedValue = rootView.findViewById(R.id.tvSpeedValue);
        graphView = rootView.findViewById(R.id.graphStep);

        // setupStartButton looks the button up again and assigns the same view to this field.
        startStopButton = rootView.findViewById(R.id.btnStartStop);

        setupViews(rootView);
        setupStartButton(rootView);

        return rootView;
    }

    /**
     * findPointIndex gets the tap coordinates and pointRadius. A non-negative result becomes the
     * stored tooltip for this page, -2 clears the stored tooltip, and any other negative value
     * changes nothing. Returns true only when a tooltip was set.
     */
    public boolean handleGraphTap(MotionEvent e) {
        int tooltipIndex = graphView.findPointIndex(e.getX(), e.getY(), pointRadius);

        if (tooltipIndex >= 0) {
            InterstitialManager.getInstance().setTooltipIndex(tabIndex, pageStart, tooltipIndex);
            graphView.invalidate();
            return true;
        } else {
            if (tooltipIndex == -2) {
                // remove tooltip only
                InterstitialManager.getInstance().clearTooltip(tabIndex, pageStart);
                graphView.invalidate();
            }
            return false;
        }
    }

    /**
     * Only hides: a false argument leaves that arrow as it is, so nothing here shows an arrow
     * again once it has been hidden.
     */
    protected void hideArrows(boolean hideLeft, boolean hideRight) {
        if (hideLeft) {
            prevArrow.setEnabled(false);
            prevArrow.setVisibility(View.INVISIBLE);
        }
        if (hideRight) {
            nextArrow.setEnabled(false);
            nextArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A running state shows the stop text and icon, otherwise the start text with the walking
     * icon. The parameter shadows the running field, which this method does not change.
     */
    public void updateStartStopButton(boolean running) {
        TextView btnText = startStopButton.findViewById(R.id.btnStartStopText);
        ImageView btnImg = startStopButton.findViewById(R.id.btnStartStopImage);

        if (running) {
            btnText.setText(R.string.btn_stop);
            btnImg.setImageResource(R.drawable.ic_stop);
        } else {
            btnText.setText(R.string.btn_start);
            btnImg.setImageResource(R.drawable.ic_walking);
        }
    }

    private void onStartStopClicked(View v) {
        toggleTracking();
    }

    /**
     * Uniform auto-size from 1 dp up to maxTextSize dp in 1 dp steps; callers convert their pixel
     * sizes to dp first because the unit here is dip.
     */
    private void setAutoSize(TextView textView, int maxTextSize) {
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView,
                1, maxTextSize, 1, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * The tracking state is toggled in the activity; this fragment's button label changes only
     * when updateStartStopButton is called.
     */
    public void toggleTracking() {
        activity.toggleService();
    }

    public long getStartTime() { return startTime; }

    /**
     * The button's top edge in screen coordinates; the value means something only once the view
     * has been laid out and attached.
     */
    public long getButtonScreenY() {
        int[] loc = new int[2];
        startStopButton.getLocationOnScreen(loc);
        return loc[1];
    }

    public long getTotalSteps() {
        return stats.steps;
    }
}

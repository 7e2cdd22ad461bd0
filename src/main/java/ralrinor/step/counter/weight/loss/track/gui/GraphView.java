/*
 * Draws a bar chart of one page's slots. setSlots stores the raw HourlySlot counts and sums, and
 * loadData, updateData or changeChartType run computeValues to turn them into the parallel values
 * and labels arrays. onDraw then scales the drawn bars, up to lastIndex, against the tallest of
 * them. Layout is worked out from the text sizes and the view size on every call, so
 * findPointIndex maps a tap with the same geometry onDraw uses. The tooltip index is not held
 * here: each draw reads it from InterstitialManager under the page's tab and date.
 */
package ralrinor.step.counter.weight.loss.track.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.text.DateFormatSymbols;

import chart.ChartType;
import model.HourlySlot;
import ralrinor.step.counter.weight.loss.track.R;
import store.InterstitialManager;
import timeutil.TimeUtils;
import util.AppSettings;
import util.DisplayUtil;
import util.MetricsUtil;

/**
 * The bar graph of one page: one bar per slot (hours of a day, days of a week or month) showing
 * the chosen chart type, drawn up to drawLimit, with the tooltip of the point that
 * store.InterstitialManager holds for the page.
 */
public class GraphView extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tooltipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tooltipTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * slots, values and labels are indexed alike, one entry per bar.
     */
    private HourlySlot[] slots = new HourlySlot[0];
    private float[] values = new float[0];
    private String[] labels = new String[0];
    private int tab;
    private long date;
    /**
     * The default -1 makes lastIndex negative, so only the axis and labels are drawn and no tap
     * finds a point.
     */
    private int drawLimit = -1;
    private int distanceUnit = 3;
    /**
     * These are added to the bar at drawLimit only. Time is in milliseconds, judging by the
     * division by 60000 in computeValues.
     */
    private long deltaSteps;
    private long deltaDuration;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text size is 12 dp in pixels. At density 3 it is 36 px, which makes the tooltip text
        // 43.2 px and the axis stroke 4.5 px; the stroke is never below 1 px.
        float textSize = 12 * getResources().getDisplayMetrics().density;
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        tooltipTextPaint.setTextSize(textSize * 1.2f);
        tooltipTextPaint.setTextAlign(Paint.Align.CENTER);
        tooltipTextPaint.setColor(ContextCompat.getColor(context, R.color.white));
        tooltipPaint.setColor(ContextCompat.getColor(context, R.color.screen_graph_tooltip));
        axisPaint.setStrokeWidth(Math.max(1, textSize / 8));
        // The view starts with the non-12 colours until its owner sets the skin.
        setSkin(0);
    }

    /**
     * The page whose values the graph shows: its tab and date key the tooltip, the slots hold
     * steps (count) and walking time (sum) per bar, and drawLimit is the last bar drawn. Any live
     * deltas are dropped, as the slots are fresh from the store.
     */
    public void setSlots(int tab, long date, HourlySlot[] slots, int drawLimit) {
        this.tab = tab;
        this.date = date;
        // A null array becomes empty, so the loops and onDraw's early return need no null checks.
        // values and labels are not rebuilt here, so loadData, updateData or changeChartType must
        // follow before the new page draws correctly.
        this.slots = slots == null ? new HourlySlot[0] : slots;
        this.drawLimit = drawLimit;
        this.deltaSteps = 0;
        this.deltaDuration = 0;
    }

    /**
     * Skin 12, the light skin, draws in blue; the others in white.
     */
    public void setSkin(int skinIndex) {
        int color = ContextCompat.getColor(getContext(), skinIndex == 12 ? R.color.blue : R.color.white);
        barPaint.setColor(color);
        textPaint.setColor(color);
        axisPaint.setColor(skinIndex == 12 ? color : ContextCompat.getColor(getContext(), R.color.screen_graph_axis));
    }

    public void loadData(Context context, int distanceUnit, int chartType) {
        this.distanceUnit = distanceUnit;
        computeValues(context, chartType);
    }

    /**
     * While counting, the bar at drawLimit (the current hour or today) is its stored value plus the
     * steps and time counted since the page was loaded.
     */
    public void updateData(Context context, long deltaSteps, long deltaDuration, int drawLimit, int chartType) {
        this.deltaSteps = deltaSteps;
        this.deltaDuration = deltaDuration;
        this.drawLimit = drawLimit;
        computeValues(context, chartType);
    }

    public void changeChartType(Context context, int type) {
        computeValues(context, type);
    }

    /**
     * Each bar's value in the chart type: steps, kcal, distance in the distance unit (m, mile or
     * km), walking minutes, or speed (km/h, mph for miles). labels hold the tooltip texts.
     */
    private void computeValues(Context context, int chartType) {
        // Fresh arrays are sized to the current slots, so a page with a different slot count never
        // reads a stale length.
        values = new float[slots.length];
        labels = new String[slots.length];
        for (int i = 0; i < slots.length; i++) {
            long steps = slots[i].count;
            long duration = slots[i].sum;
            // Only the bar at drawLimit gets the live deltas. With drawLimit at -1 or past the
            // slots, no bar does.
            if (i == drawLimit) {
                steps += deltaSteps;
                duration += deltaDuration;
            }
            // Distance is derived once from the step count and shared by the distance and speed
            // cases.
            long distance = MetricsUtil.calculateDistance(context, steps);
            switch (chartType) {
                case ChartType.CALORIES:
                    values[i] = MetricsUtil.calculateKcal(context, steps, duration);
                    labels[i] = AppSettings.DECIMAL_FORMAT.format(values[i]);
                    break;
                case ChartType.DISTANCE:
                    values[i] = (float) MetricsUtil.toDistanceUnit(distanceUnit, distance);
                    labels[i] = DisplayUtil.formatDistance(distanceUnit, distance);
                    break;
                case ChartType.DURATION:
                    // Duration is in milliseconds. For example, 5,400,000 ms gives a value of 90.0
                    // and 90 whole minutes, labelled from 90 / 60 = 1 and 90 % 60 = 30 joined by a
                    // colon. The label drops seconds, while the bar keeps the fraction.
                    long minutes = duration / 60000;
                    values[i] = duration / 60000f;
                    labels[i] = AppSettings.TIME_FORMAT.format(minutes / 60) + ":"
                            + AppSettings.TIME_FORMAT.format(minutes % 60);
                    break;
                case ChartType.SPEED:
                    values[i] = MetricsUtil.calculateSpeed(context, distance, duration);
                    labels[i] = AppSettings.DECIMAL_FORMAT.format(values[i]);
                    break;
                default:
                    // Any other chart type falls back to plain steps.
                    values[i] = steps;
                    labels[i] = AppSettings.STEPS_FORMAT.format(steps);
                    break;
            }
        }
    }

    private int lastIndex() {
        // A drawLimit past the last slot draws every bar, and -1 draws none.
        return Math.min(drawLimit, values.length - 1);
    }

    private float plotLeft() {
        // The left margin is one text size. The axis line ends half of it before the right edge.
        return textPaint.getTextSize();
    }

    private float plotTop() {
        // Leaves 2.5 tooltip text sizes above the tallest bar, which reaches exactly this height.
        // That holds the tooltip box (about 1.67 text sizes with its padding) and its gap.
        return tooltipTextPaint.getTextSize() * 2.5f;
    }

    private float plotBottom() {
        // This is the bar baseline. The 1.6 text sizes below it hold the axis labels, whose
        // baseline is 0.3 text sizes above the bottom.
        return getHeight() - textPaint.getTextSize() * 1.6f;
    }

    private float columnWidth() {
        // The width less one and a half margins is split evenly, and Math.max keeps an empty array
        // from dividing by zero. For example, with width 1080, text 24 and 24 slots, each column
        // is (1080 - 36) / 24 = 43.5 px.
        return (getWidth() - plotLeft() * 1.5f) / Math.max(1, values.length);
    }

    private float pointX(int index) {
        return plotLeft() + columnWidth() * (index + 0.5f);
    }

    private float pointY(int index, float max) {
        // The tallest drawn bar reaches plotTop. When max is 0, every bar sits on the baseline.
        float share = max > 0 ? values[index] / max : 0;
        return plotBottom() - share * (plotBottom() - plotTop());
    }

    private float maxValue() {
        float max = 0;
        // Only drawn bars count, so slots past drawLimit never set the scale. With no bar drawn,
        // the result is 0.
        for (int i = 0; i <= lastIndex(); i++) {
            max = Math.max(max, values[i]);
        }
        return max;
    }

    /**
     * The drawn point nearest to x, when the tap lies within radius of its column and of the plot
     * area; -2 when it hits none.
     */
    public int findPointIndex(float x, float y, int radius) {
        int last = lastIndex();
        // Nothing is drawn or the view is not laid out yet, so there is no column to hit.
        if (last < 0 || getWidth() <= 0) {
            return -2;
        }
        float column = columnWidth();
        // This inverts pointX, then rounds and clamps to the drawn bars. With plotLeft 24 and
        // column 43.5, x = 200 gives 176 / 43.5 - 0.5 = 3.55, so index 4, centred at 219.75. The
        // tap is 19.75 px away, within half a column (21.75), so it hits.
        int index = Math.max(0, Math.min(last, Math.round((x - plotLeft()) / column - 0.5f)));
        // Clamping sends taps right of the last drawn bar to that bar, and this distance test then
        // rejects them unless they lie within radius.
        boolean inColumn = Math.abs(x - pointX(index)) <= Math.max(radius, column / 2);
        boolean inPlot = y >= plotTop() - radius && y <= plotBottom() + radius;
        return inColumn && inPlot ? index : -2;
    }

    /**
     * Hours are labelled every 6, week days by name, month days at 1 and every 5th.
     */
    private String axisLabel(int index) {
        if (values.length == 24) {
            // Hours are labelled only at 0, 6, 12 and 18.
            return index % 6 == 0 ? String.valueOf(index) : null;
        } else if (values.length == 7) {
            // date is treated as a day count here, so date + index is this bar's day.
            return new DateFormatSymbols().getShortWeekdays()[TimeUtils.dayOfWeek(date + index)];
        }
        // Labels fall on days 1, 5, 10, 15 and so on: index 4 gives 5, and index 9 gives 10.
        return index == 0 || (index + 1) % 5 == 0 ? String.valueOf(index + 1) : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An empty page draws nothing, not even the axis.
        if (values.length == 0) {
            return;
        }
        float bottom = plotBottom();
        // Bars fill 60% of their column, which leaves gaps between neighbours.
        float barWidth = columnWidth() * 0.6f;
        float max = maxValue();
        canvas.drawLine(plotLeft(), bottom, getWidth() - plotLeft() / 2, bottom, axisPaint);
        for (int i = 0; i < values.length; i++) {
            float x = pointX(i);
            String label = axisLabel(i);
            if (label != null) {
                // Labels are drawn for every slot, including bars not drawn yet, so the axis stays
                // complete.
                canvas.drawText(label, x, getHeight() - textPaint.getTextSize() * 0.3f, textPaint);
            }
            if (i <= lastIndex()) {
                float y = pointY(i, max);
                canvas.drawRect(x - barWidth / 2, y, x + barWidth / 2, bottom, barPaint);
                // A circle of the bar's half width at its top rounds the cap, so each bar rises
                // barWidth / 2 above its value.
                canvas.drawCircle(x, y, barWidth / 2, barPaint);
            }
        }
        // The tooltip is read on every draw, so a change to it shows only after the view is
        // invalidated.
        int tooltip = InterstitialManager.getInstance().getTooltipIndex(tab, date);
        // An index outside the drawn bars, negative ones included, shows no tooltip.
        if (tooltip >= 0 && tooltip <= lastIndex()) {
            String text = labels[tooltip];
            float padding = tooltipTextPaint.getTextSize() / 3;
            float width = tooltipTextPaint.measureText(text) + padding * 2;
            float height = tooltipTextPaint.getTextSize() + padding * 2;
            // The box is centred on the bar but clamped to the view's width, so tooltips at the
            // first or last bar stay inside.
            float left = Math.max(0, Math.min(getWidth() - width, pointX(tooltip) - width / 2));
            // The box sits above the round cap with a one-padding gap. Near the top it is held at
            // 0 rather than cut off.
            float top = Math.max(0, pointY(tooltip, max) - barWidth / 2 - height - padding);
            rect.set(left, top, left + width, top + height);
            canvas.drawRoundRect(rect, padding, padding, tooltipPaint);
            // The baseline sits a little above the bottom padding so the text looks centred in the
            // box.
            canvas.drawText(text, left + width / 2, top + height - padding * 1.3f, tooltipTextPaint);
        }
    }
}

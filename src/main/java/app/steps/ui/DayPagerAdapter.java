/*
 * Builds the pager pages of one stats tab from stored day numbers. setData cuts the page starts,
 * and getItem gives each position a PageFragment that points back at this adapter. The fragment
 * calls bindPage once its view exists, and bindPage loads the slots from HourlyStatsStore and
 * fills the page. Live changes reach pages by scanning a fragment manager: updateHourRange,
 * setServiceRunning and onHourChanged use getPages, and dispatchStepUpdate uses the manager it is
 * given. setData must run before any page is bound, since bindPage uses the context it stores.
 */
package app.steps.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;

import app.stats.HourlyStatsStore;
import model.HourlySlot;
import ralrinor.step.counter.weight.loss.track.R;
import util.DisplayUtil;
import util.ViewUtils;

/**
 * The pages of one tab (0 day, 1 week, 2 month): one page from the page holding the first stored
 * day to the page holding the last stored day or today, whichever is later, so today always has a
 * page. Subclasses say how a page is cut and loaded; the pages themselves are PageFragments whose
 * fields this class sets.
 */
public abstract class DayPagerAdapter extends FragmentStatePagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * The ascending first days of the pages: position i shows pageStarts.get(i).
     * getItemPosition(long) relies on this order for its binary search.
     */
    private final ArrayList<Long> pageStarts = new ArrayList<>();
    private ArrayList<Long> ids = new ArrayList<>();
    /**
     * Starts as {today, today}, so getBounds has a value before setData runs.
     */
    private long[] bounds;
    protected Context context;
    protected boolean serviceRunning;
    protected long hourStart;
    protected final long today;

    protected DayPagerAdapter(FragmentManager fm, boolean serviceRunning, long hourStart, long hourEnd, long today) {
        // With this behavior, setUserVisibleHint is called on pages as they come into view,
        // instead of off-screen pages being capped at STARTED.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.fragmentManager = fm;
        this.serviceRunning = serviceRunning;
        this.hourStart = hourStart;
        this.today = today;
        this.bounds = new long[] { today, today };
    }

    /** The tab index the pages pass to MainActivity.previousPage/nextPage. */
    protected abstract int getTabIndex();

    /** The first day of the page holding day. */
    protected abstract long getPageStart(long day);

    /** The last day of the page starting on start. */
    protected abstract long getPageEnd(long start);

    /** One slot per bar: count = steps, sum = walking ms. */
    protected abstract HourlySlot[] loadSlots(HourlyStatsStore store, long start, long end);

    protected abstract String formatDate(Context context, long start, long end);

    /** True when the slots are the hours of one day rather than days. */
    protected boolean isHourly() {
        return false;
    }

    /**
     * ids are stored day numbers, ascending.
     */
    public void setData(Context context, ArrayList<Long> ids) {
        this.context = context;
        this.ids = ids;
        // Today is folded into the range. This guarantees at least one page and a page holding
        // today, even when no days are stored.
        long first = today;
        long last = today;
        if (!ids.isEmpty()) {
            first = Math.min(first, ids.get(0));
            last = Math.max(last, ids.get(ids.size() - 1));
        }
        bounds = new long[] { first, last };
        pageStarts.clear();
        // On the day tab (start = day, end = start), stored days 100..103 with today 103 give
        // starts 100, 101, 102, 103. The loop ends only because getPageEnd(start) is never before
        // start.
        for (long start = getPageStart(first); start <= last; start = getPageEnd(start) + 1) {
            pageStarts.add(start);
        }
        // The pager recreates every page, since getItemPosition(Object) answers POSITION_NONE.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pageStarts.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        PageFragment page = new PageFragment();
        page.adapter = this;
        page.tabIndex = getTabIndex();
        page.pageStart = pageStarts.get(position);
        return page;
    }

    /**
     * Every page is made anew after notifyDataSetChanged, as its days may have moved.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    /**
     * The pages are rebuilt from the adapter's data, so no fragment state is kept.
     */
    @Nullable
    @Override
    public android.os.Parcelable saveState() {
        // Returning null also means FragmentStatePagerAdapter restores no pages itself. Pages the
        // system restores on its own have a null adapter and remove themselves in
        // PageFragment.onViewCreated.
        return null;
    }

    /** The first day of the page at position, or -1 when there is none. */
    public long getDayAt(int position) {
        if (position < 0 || position >= pageStarts.size()) {
            return -1;
        }
        return pageStarts.get(position);
    }

    /** {first, last} stored day, today included. */
    public long[] getBounds() {
        return bounds;
    }

    /** The page holding day; days before the first page give 0, after the last page the last. */
    public int getItemPosition(long day) {
        // Binary search for the last page start that is <= day. Example with starts 98, 105, 112
        // and day 108: low 0, high 2. Middle 2 holds 112 > 108, so high becomes 1. Middle 1 holds
        // 105 <= 108, so low becomes 1, and the result is 1. A day before 98 leaves low at 0. With
        // no pages high is -1, and Math.max still returns 0.
        int low = 0;
        int high = pageStarts.size() - 1;
        while (low < high) {
            // Rounding up with +1 makes low = middle always move forward, so the loop ends when
            // low meets high.
            int middle = (low + high + 1) / 2;
            if (pageStarts.get(middle) <= day) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return Math.max(low, 0);
    }

    /** {first day, last day} of the page at position, or {-1, -1}. */
    public long[] getRangeAt(int position) {
        long start = getDayAt(position);
        if (start < 0) {
            return new long[] { -1, -1 };
        }
        return new long[] { start, getPageEnd(start) };
    }

    /**
     * The service's current hour; only its start is needed, to know the live hour of today.
     */
    public void updateHourRange(long start, long end) {
        this.hourStart = start;
        // Only pages holding today (todayIndex >= 0) have a live slot. On the day page a new hour
        // start can move that slot.
        for (PageFragment page : getPages()) {
            if (page.todayIndex >= 0) {
                page.drawLimit = getLiveIndex(page.pageStart, page.pageEnd);
            }
        }
    }

    public void setServiceRunning(boolean running) {
        this.serviceRunning = running;
        for (PageFragment page : getPages()) {
            // Only a page holding today counts live, so every other page keeps running false
            // whatever the service does.
            page.running = running && page.todayIndex >= 0;
            page.updateStartStopButton(running);
        }
    }

    /**
     * MainActivity.refreshDay calls this in place of onHourChanged when the hour brought a new
     * skin, so the pages load again too; binding applies the theme (which a scene change, to or
     * from the light skin, alters) and the graph skin.
     */
    public void onSkinChanged(boolean sceneChanged) {
        onHourChanged();
    }

    /** The stored hours moved on: the pages load again. */
    public void onHourChanged() {
        // Each page whose view exists is bound again, reloading its slots from the store.
        for (PageFragment page : getPages()) {
            bindPage(page);
        }
    }

    /**
     * The week pages are cut anew from the same stored days. The pager then shows the page holding
     * today when the page it showed held it, else the page holding that page's middle day.
     */
    public void onFirstDayChanged() {
        // The cast needs the context given to setData to be an Activity.
        ViewGroup root = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        for (ViewPager pager : ViewUtils.findChildren(root, ViewPager.class)) {
            if (pager.getAdapter() == this) {
                long[] range = getRangeAt(pager.getCurrentItem());
                // Example: the pager shows page 98..104 and today is 110, so day is (98 + 104) / 2
                // = 101 and the pager then shows the recut page holding 101. The range must be
                // read before setData replaces pageStarts.
                long day = today >= range[0] && today <= range[1] ? today : (range[0] + range[1]) / 2;
                setData(context, ids);
                // Passing false jumps to the page without the scroll animation.
                pager.setCurrentItem(getItemPosition(day), false);
                return;
            }
        }
        // No pager in this window uses this adapter, so the pages are recut without moving any
        // pager.
        setData(context, ids);
    }

    public void clearFragments(FragmentManager fm) {
        FragmentTransaction transaction = fm.beginTransaction();
        // Removes every page of this adapter from fm, with or without a view.
        // commitNowAllowingStateLoss runs the removal at once, even after state was saved.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof PageFragment && ((PageFragment) fragment).adapter == this) {
                transaction.remove(fragment);
            }
        }
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * The live pages of this adapter whose views exist.
     */
    private ArrayList<PageFragment> getPages() {
        ArrayList<PageFragment> pages = new ArrayList<>();
        for (Fragment fragment : fragmentManager.getFragments()) {
            // Pages without a view cannot be drawn on. They are bound later, in onViewCreated.
            if (fragment instanceof PageFragment && ((PageFragment) fragment).adapter == this
                    && fragment.getView() != null) {
                pages.add((PageFragment) fragment);
            }
        }
        return pages;
    }

    /**
     * The slot that grows while counting: the current hour of today's day page (the service's hour
     * range when it lies in today), today's slot of a week or month page; -1 on other pages.
     */
    private int getLiveIndex(long start, long end) {
        // Examples with today 200: on the day page 200..200 with hourStart at 14:xx of day 200 the
        // result is 14. On a multi-day page 196..202 it is 200 - 196 = 4.
        if (today < start || today > end) {
            return -1;
        }
        if (!isHourly()) {
            return (int) (today - start);
        }
        // Otherwise the current hour from TimeUtils is used.
        if (timeutil.TimeUtils.toDay(hourStart) == today) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(hourStart);
            return calendar.get(Calendar.HOUR_OF_DAY);
        }
        return timeutil.TimeUtils.currentHour();
    }

    /**
     * Loads the page from the store, sets its fields and, its view existing, its texts, graph,
     * arrows (hidden on the first and last page) and Start button (shown on pages holding today).
     */
    void bindPage(PageFragment page) {
        long start = page.pageStart;
        long end = getPageEnd(start);
        HourlySlot[] slots = loadSlots(new HourlyStatsStore(context), start, end);
        long steps = 0;
        long duration = 0;
        for (HourlySlot slot : slots) {
            steps += slot.count;
            duration += slot.sum;
        }
        int liveIndex = getLiveIndex(start, end);
        page.pageEnd = end;
        page.dataPoints = slots;
        page.baseSteps = steps;
        page.baseDuration = duration;
        page.todayIndex = liveIndex;
        // On a multi-day page the live slot is one day, so today's base is that slot. On the day
        // page the whole page is today, so the base is the page total. dispatchStepUpdate
        // subtracts this base from the live totals.
        if (liveIndex >= 0 && !isHourly()) {
            page.todayBaseSteps = slots[liveIndex].count;
            page.todayBaseDuration = slots[liveIndex].sum;
        } else {
            page.todayBaseSteps = steps;
            page.todayBaseDuration = duration;
        }
        page.running = serviceRunning && liveIndex >= 0;
        // Slots are drawn up to the live slot on pages holding today, none on pages wholly after
        // today (-1), and all of them on past pages.
        page.drawLimit = liveIndex >= 0 ? liveIndex : start > today ? -1 : slots.length - 1;
        page.pointRadius = Math.round(30 * DisplayUtil.getDeviceScale(page.activity));
        page.lastDrawSteps = 0;

        page.dateText.setText(formatDate(context, start, end));
        page.graphView.setSlots(page.tabIndex, start, slots, page.drawLimit);
        page.setTotals(steps, duration);
        page.reloadChart();
        int position = getItemPosition(start);
        // The first argument is true on the first page and the second on the last. The position is
        // found again from the page start.
        page.hideArrows(position <= 0, position >= getCount() - 1);
        page.updateStartStopButton(serviceRunning);
        page.getView().findViewById(R.id.btnStartStop).setVisibility(liveIndex >= 0 ? View.VISIBLE : View.INVISIBLE);
        page.refreshGraph(steps, duration, true);
    }

    /**
     * Hands today's totals from the live counter to the pages holding day: each shows what it
     * loaded plus the steps and time counted since, as far as it knows today's share.
     */
    public static void dispatchStepUpdate(FragmentManager fm, long day, long steps, long duration) {
        // The method is static and takes a FragmentManager, so the caller needs no adapter at
        // hand. It reaches the matching pages of every adapter in fm.
        for (Fragment fragment : fm.getFragments()) {
            if (!(fragment instanceof PageFragment)) {
                continue;
            }
            PageFragment page = (PageFragment) fragment;
            if (page.adapter != null && page.getView() != null && page.todayIndex >= 0
                    && day >= page.pageStart && day <= page.pageEnd) {
                // Example: a multi-day page loaded today's slot as 3000 steps, so live totals of
                // 3500 pass 500 steps counted since loading.
                page.onStepUpdate(steps - page.todayBaseSteps, duration - page.todayBaseDuration);
            }
        }
    }

    /**
     * One page of any tab. Its adapter binds it once its view exists. A page the system restores
     * without its adapter removes itself, as the activity builds its pages anew.
     */
    public static class PageFragment extends StepsFragment {
        /**
         * Set by getItem. It is null on a fragment the system recreated, and onViewCreated removes
         * such a fragment.
         */
        DayPagerAdapter adapter;
        long pageEnd;
        /**
         * Stays -1 until bindPage finds today on the page. updateHourRange, setServiceRunning and
         * dispatchStepUpdate skip pages still at -1.
         */
        int todayIndex = -1;
        long todayBaseSteps;
        long todayBaseDuration;

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (adapter == null) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            adapter.bindPage(this);
        }
    }
}

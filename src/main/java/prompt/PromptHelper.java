/*
 * Waits on the window's layout passes until a visible steps page has been laid out, then shows a
 * one-off popup placed using that page's Start button. The layout listener stays registered while
 * showHint returns false. It removes itself once showHint returns true, whether the popup appeared
 * or building it failed. A lifecycle observer removes the listener and dismisses the popup on
 * destroy, so popupWindow is shared by showHint, the hint's click handler and that observer.
 */
package prompt;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import app.steps.ui.StepsFragment;
import ralrinor.step.counter.weight.loss.track.MainActivity;
import ralrinor.step.counter.weight.loss.track.R;

/**
 * The first-run hint: once the layout is done, a small text just above the Start button of the
 * shown page says to tap Start. A tap on it dismisses it; it also goes with the activity.
 * MainActivity creates this on a first run only.
 */
public class PromptHelper {

    private final MainActivity activity;
    private PopupWindow popupWindow;

    /**
     * Kept in a field so that the same instance can be removed both by itself and by the destroy
     * observer.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // A false result keeps the listener for the next layout pass, so the hint appears on
            // the first pass where a page is ready.
            if (showHint()) {
                activity.getWindow().getDecorView().getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
        }
    };

    public PromptHelper(MainActivity activity) {
        this.activity = activity;
        activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(this.layoutListener);
        // The cast tells the compiler which observer interface the lambda implements.
        activity.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                // This removal also covers a hint that never became showable; removing a listener
                // that is already gone has no effect.
                activity.getWindow().getDecorView().getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this.layoutListener);
                dismiss();
            }
        });
    }

    /**
     * The page the user sees: the first StepsFragment that is resumed, meant to be seen (the
     * pager's current page) and shown on screen (its pager is the visible one).
     */
    StepsFragment findShownFragment() {
        // Returns the first match in the fragment manager's order, or null when no page qualifies
        // yet.
        for (Fragment fragment : this.activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StepsFragment && fragment.isResumed()
                    && fragment.getUserVisibleHint() && fragment.getView() != null
                    && fragment.getView().isShown()) {
                return (StepsFragment) fragment;
            }
        }
        return null;
    }

    /**
     * True when the hint was shown (or cannot be any more), false to wait for the next layout.
     */
    private boolean showHint() {
        // A finishing activity ends the wait for good without showing anything.
        if (this.activity.isFinishing()) {
            return true;
        }
        StepsFragment fragment = findShownFragment();
        // Zero height means the page has not been measured yet. getView is non-null here because
        // findShownFragment already checked it.
        if (fragment == null || fragment.getView().getHeight() == 0) {
            return false;
        }
        try {
            View decorView = this.activity.getWindow().getDecorView();
            TextView hint = new TextView(this.activity);
            hint.setText(R.string.firstrun_prompt_start);
            hint.setTextColor(Color.WHITE);
            hint.setTextSize(16);
            // 12dp in pixels; half of it becomes the vertical padding.
            int padding = Math.round(12 * this.activity.getResources().getDisplayMetrics().density);
            hint.setPadding(padding, padding / 2, padding, padding / 2);
            // ARGB colour: a mostly opaque black behind the white text.
            hint.setBackgroundColor(0xCC000000);
            // Measured without limits so that its height is known before the popup is placed.
            hint.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            this.popupWindow = new PopupWindow(hint, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable set together with outside-touchable lets a tap outside close
            // the popup.
            this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.popupWindow.setOutsideTouchable(true);
            hint.setOnClickListener(v -> dismiss());

            // Just above the button, or below its top when there is no room above.
            int y = (int) fragment.getButtonScreenY() - hint.getMeasuredHeight() - padding;
            // Example: with the button at y=100, a hint height of 60 and padding 30, y is 10, so
            // the hint sits above the button. With the button at y=50, y would be -40, so the hint
            // goes 30 below the button's top.
            if (y < 0) {
                y = (int) fragment.getButtonScreenY() + padding;
            }
            // With TOP and CENTER_HORIZONTAL, an x offset of 0 centres the hint and y counts down
            // from the top.
            this.popupWindow.showAtLocation(decorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
            analytics.Analytics.getInstance().logPopupEvent("first_run_prompt");
        } catch (Exception e) {
            analytics.Analytics.getInstance().logException("PromptHelper", e);
            Log.e("PromptHelper", "Exception", e);
        }
        return true;
    }

    private void dismiss() {
        // Does nothing when the hint was never created or is already closed, so both the click and
        // the destroy observer can call it.
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }
}

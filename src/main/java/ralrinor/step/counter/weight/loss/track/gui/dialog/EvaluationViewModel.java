/*
 * Passes the dialog's choice to an observer through a LiveData that delivers each choice once. It
 * also decides the first showing from settings, RateHelper's rating state and SessionTracker's
 * launch history. shouldPrompt reads stored state on each call and changes nothing.
 */
package ralrinor.step.counter.weight.loss.track.gui.dialog;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import analytics.SessionTracker;
import rating.RateHelper;
import util.AppSettings;

/**
 * Carries the choice made in the evaluation dialog (dialogs.LoadingDialog) to MainActivity, and
 * holds the rule for the first showing of that dialog.
 */
public class EvaluationViewModel extends AndroidViewModel {

    /** Days since the first launch before the evaluation dialog is first shown. */
    static final int MIN_DAYS = 3;
    /** Launches before the evaluation dialog is first shown. */
    static final int MIN_LAUNCHES = 5;

    /**
     * Held as OneShotLiveData but handed out as plain LiveData, so only select can post a choice.
     */
    private final OneShotLiveData<EvaluationState> state = new OneShotLiveData<>();

    public EvaluationViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<EvaluationState> getState() {
        return this.state;
    }

    /**
     * Posts the choice; must be called on the main thread.
     */
    public void select(EvaluationState choice) {
        this.state.setValue(choice);
    }

    /**
     * The first evaluation prompt: setup is complete, the app is neither rated nor was the
     * dialog shown before, it was first launched at least MIN_DAYS days before today and launched
     * at least MIN_LAUNCHES times. time is the start of the current hour slot; 0 (the check again
     * after a permission answer) asks nothing, so the prompt does not follow a system dialog.
     */
    public boolean shouldPrompt(long today, long time) {
        Context context = getApplication();
        // A time of 0 or below always answers no, before any stored state is read.
        if (time <= 0 || !AppSettings.getInstance(context).isSetupComplete()) {
            return false;
        }
        // Once the app is rated or the dialog has been shown once, this rule no longer applies;
        // later showings follow RateHelper.shouldShow.
        if (RateHelper.isRated(context) || RateHelper.getShownCount(context) > 0) {
            return false;
        }
        long firstDay = SessionTracker.getFirstLaunchDay(context);
        // A negative first-launch day never prompts. For example, with the first launch on day
        // 100, the prompt can come from day 103 (103 - 100 = 3), given at least 5 launches.
        return firstDay >= 0 && today - firstDay >= MIN_DAYS
                && SessionTracker.getLaunchCount(context) >= MIN_LAUNCHES;
    }

    /**
     * The choices of the evaluation dialog.
     */
    public abstract static class EvaluationState {

        /** Show the FAQ. */
        public static class FaqState extends EvaluationState {
        }

        /** Ask what is wrong (dialogs.InquiryDialog). */
        public static class InquiryState extends EvaluationState {
        }

        /** Rate the app. */
        public static class RateState extends EvaluationState {
        }
    }

    /**
     * A LiveData whose value reaches an observer once: an activity made again (rotation) that
     * observes the same model does not act on an old choice a second time.
     */
    public static class OneShotLiveData<T> extends MutableLiveData<T> {

        /**
         * One flag serves all observers. The first observer called clears it, so with several
         * observers only one gets each choice.
         */
        private boolean pending;

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
            // Wraps the observer so it acts only while a value is pending. The value LiveData
            // replays to a new observer after rotation finds the flag cleared and is dropped.
            super.observe(owner, value -> {
                if (this.pending) {
                    this.pending = false;
                    observer.onChanged(value);
                }
            });
        }

        @Override
        public void setValue(T value) {
            // The flag is set before the base call because that call notifies active observers at
            // once. In the other order, they would find nothing pending.
            this.pending = true;
            super.setValue(value);
        }
    }
}

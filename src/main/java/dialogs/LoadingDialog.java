/*
 * Shows a list dialog with three items. Tapping an item maps its position to a RateState, FaqState
 * or InquiryState, logs a popup event and hands the state to the activity-scoped
 * EvaluationViewModel through select. The negative button has no listener and only closes the
 * dialog.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import ralrinor.step.counter.weight.loss.track.R;
import ralrinor.step.counter.weight.loss.track.gui.dialog.EvaluationViewModel;
import ralrinor.step.counter.weight.loss.track.gui.dialog.EvaluationViewModel.EvaluationState;

/**
 * The evaluation dialog: asks how the app does. Each choice is posted to the activity's
 * EvaluationViewModel, which MainActivity observes (handleEvaluation); "Later" posts nothing.
 */
public class LoadingDialog extends DialogFragment {

    /** List positions of the choices. */
    static final int CHOICE_RATE = 0;
    static final int CHOICE_FAQ = 1;
    static final int CHOICE_INQUIRY = 2;

    public static LoadingDialog newInstance() {
        return new LoadingDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The array order must match the CHOICE_ constants, because onChoice maps the tapped
        // position back through them.
        String[] choices = new String[] {
                getString(R.string.firstrun_evaluation_rate),
                getString(R.string.firstrun_evaluation_faq),
                getString(R.string.firstrun_evaluation_inquiry) };
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.firstrun_evaluation_title)
                .setItems(choices, (dialog, which) -> onChoice(which))
                .setNegativeButton(R.string.firstrun_later, null)
                .create();
    }

    private void onChoice(int which) {
        EvaluationState state;
        switch (which) {
            case CHOICE_RATE:
                state = new EvaluationState.RateState();
                break;
            case CHOICE_FAQ:
                state = new EvaluationState.FaqState();
                break;
            case CHOICE_INQUIRY:
                state = new EvaluationState.InquiryState();
                break;
            default:
                // A position outside the three choices posts nothing and logs nothing.
                return;
        }
        // Example: the FAQ item (position 1) logs "popup_evaluation_1" through logPopupEvent.
        analytics.Analytics.getInstance().logPopupEvent("evaluation_" + which);
        // The ViewModel is activity-scoped, so the observer still receives the state after this
        // dialog is gone.
        new ViewModelProvider(requireActivity()).get(EvaluationViewModel.class).select(state);
    }
}

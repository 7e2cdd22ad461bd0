/*
 * Builds the dialog in code: a scrolling vertical layout with one checkbox per REASON_TEXTS entry
 * and a multi-line text field, inside an AlertDialog whose Send button calls send. send turns the
 * ticked boxes into codes and posts an InquiryResult to the activity-scoped InquiryViewModel. This
 * way the result outlives the fragment and reaches the activity's observer.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ralrinor.step.counter.weight.loss.track.R;
import ralrinor.step.counter.weight.loss.track.gui.dialog.EvaluationViewModel;

/**
 * Asks what is wrong with the app: five reasons and a free text. Send posts them to the
 * activity's InquiryViewModel, which MainActivity observes (sendInquiryFeedback). Reason codes
 * are the checkbox positions + 1: 1 not working, 2 inaccurate, 3 design, 4 hard to understand,
 * 5 other.
 */
public class InquiryDialog extends DialogFragment {

    /**
     * Order matters: a box's position + 1 is its reason code, so inserting an entry renumbers
     * every entry after it.
     */
    private static final int[] REASON_TEXTS = new int[] {
            R.string.firstrun_inquiry_not_work,
            R.string.firstrun_inquiry_inaccurate,
            R.string.firstrun_inquiry_design,
            R.string.firstrun_inquiry_understand,
            R.string.firstrun_inquiry_other };

    /**
     * Refilled in onCreateDialog. send reads the boxes by index, in REASON_TEXTS order.
     */
    private final List<CheckBox> reasonBoxes = new ArrayList<>();
    private EditText reasonText;

    public static InquiryDialog newInstance() {
        return new InquiryDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 16dp in pixels, for example 32 px at density 2.0. The top padding is half of that.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(requireActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);

        // Cleared so that a second onCreateDialog on this instance does not append boxes after the
        // old ones and shift the index-to-code mapping.
        this.reasonBoxes.clear();
        for (int text : REASON_TEXTS) {
            CheckBox box = new CheckBox(requireActivity());
            box.setText(text);
            layout.addView(box);
            this.reasonBoxes.add(box);
        }
        this.reasonText = new EditText(requireActivity());
        this.reasonText.setHint(R.string.firstrun_inquiry_hint);
        this.reasonText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        layout.addView(this.reasonText);

        // The scroll view keeps every reason and the text field reachable when the screen is short
        // or the keyboard is up.
        ScrollView scrollView = new ScrollView(requireActivity());
        scrollView.addView(layout);

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.firstrun_inquiry_title)
                .setView(scrollView)
                .setPositiveButton(R.string.firstrun_send, (dialog, which) -> send())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Nothing is sent when no reason is ticked and no text was written.
     */
    private void send() {
        List<Integer> reasons = new ArrayList<>();
        // Example: ticking the second and fifth boxes gives codes [2, 5].
        for (int i = 0; i < this.reasonBoxes.size(); i++) {
            if (this.reasonBoxes.get(i).isChecked()) {
                reasons.add(i + 1);
            }
        }
        // trim makes text of only whitespace count as empty.
        String text = this.reasonText.getText().toString().trim();
        if (reasons.isEmpty() && text.isEmpty()) {
            return;
        }
        // The provider is scoped to requireActivity(), so the activity's observer gets this same
        // ViewModel instance and sees the post.
        new ViewModelProvider(requireActivity()).get(InquiryViewModel.class)
                .post(new InquiryResult(reasons, text));
    }

    /**
     * Carries the sent inquiry to the activity.
     */
    public static class InquiryViewModel extends ViewModel {

        private final EvaluationViewModel.OneShotLiveData<InquiryResult> result =
                new EvaluationViewModel.OneShotLiveData<>();

        public LiveData<InquiryResult> getResult() {
            return this.result;
        }

        /**
         * Must be called on the main thread.
         */
        public void post(InquiryResult inquiryResult) {
            // Uses setValue rather than postValue, hence the main thread. send runs from the
            // dialog's button click, which is on the main thread.
            this.result.setValue(inquiryResult);
        }
    }

    /**
     * The ticked reason codes (1-5) and the free text.
     */
    public static class InquiryResult {

        private final List<Integer> reasons;
        private final String reasonText;

        public InquiryResult(List<Integer> reasons, String reasonText) {
            // The list is copied and then wrapped, so later changes to the caller's list never
            // reach the result.
            this.reasons = Collections.unmodifiableList(new ArrayList<>(reasons));
            this.reasonText = reasonText;
        }

        public List<Integer> getReasons() {
            return this.reasons;
        }

        public String getReasonText() {
            return this.reasonText;
        }
    }
}

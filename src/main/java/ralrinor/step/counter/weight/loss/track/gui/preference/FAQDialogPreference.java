/*
 * Shows the FAQ as a plain message dialog, either from a settings click or through the static
 * builder that other screens call.
 */
package ralrinor.step.counter.weight.loss.track.gui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import analytics.Analytics;

import ralrinor.step.counter.weight.loss.track.R;

/**
 * The FAQ entry of the settings screen. The same dialog is shown when the evaluation dialog
 * leads to the FAQ.
 */
public class FAQDialogPreference extends Preference {

    public FAQDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * fromSettings only names the place the FAQ was opened from in the logged event.
     */
    public static AlertDialog createDialog(Context context, AlertDialog.Builder builder,
                                           boolean fromSettings) {
        // The event is logged when the dialog is built, so it counts dialogs built whether or not
        // they are shown.
        Analytics.getInstance().logEvent(fromSettings ? "faq_settings" : "faq_evaluation");
        builder.setTitle(R.string.menu_faq_title);
        builder.setMessage(context.getString(R.string.menu_faq_text));
        // With a null listener, OK simply closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    @Override
    protected void onClick() {
        // Opened from the settings screen, so it logs faq_settings.
        createDialog(getContext(), new AlertDialog.Builder(getContext()), true).show();
    }
}

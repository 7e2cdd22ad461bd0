// Stand-in for the in-app review service (no network): the review flow is had only where the store
// app that hosts it (com.android.vending) is installed, else the request fails. Launching it shows a
// plain dialog in place of the store's review card; its task completes when that closes.
package com.google.android.play.core.review;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    private static final String STORE_PACKAGE = "com.android.vending";

    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        try {
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            return Tasks.forResult(new ReviewInfo());
        } catch (PackageManager.NameNotFoundException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * A listener added to the returned task hears of it once the dialog is closed.
     */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        TaskCompletionSource<Void> closed = new TaskCompletionSource<>();
        // The store's review flow may show nothing at all and still complete its task, but this
        // stub shows the dialog every time.
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("In-app review (stand-in for the store's review card)")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> closed.setResult(null))
                .show();
        return closed.getTask();
    }
}

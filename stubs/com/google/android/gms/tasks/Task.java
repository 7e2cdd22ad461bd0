// Stand-in for the tasks SDK's Task: a task the stand-ins build already finished, with the result
// (success) or the exception (failure) they give it. Listeners hear of it on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * Succeeded.
     */
    public boolean r() {
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    /**
     * As in the SDK, the listener is not called once the activity is destroyed.
     */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isDestroyed()) {
                listener.onComplete(this);
            }
        });
        return this;
    }
}

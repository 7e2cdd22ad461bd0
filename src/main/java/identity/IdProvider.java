/*
 * Supplies a string identifier asynchronously through a Play services Task.
 */
package identity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public interface IdProvider {
    @NonNull
    Task<String> getId();
}

// Stand-in for the sign-in SDK's entry point: anonymous sign-in (no network) makes a user with a
// generated uid and keeps it as the current user for the process.
package com.google.oldsdk.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * The current user, or null before sign-in.
     */
    public FirebaseUser d() {
        return currentUser;
    }

    /**
     * The current user's uid, or null before sign-in.
     */
    public String f() {
        FirebaseUser user = currentUser;
        return user != null ? user.getUid() : null;
    }

    /**
     * Signs in anonymously; the task completes with the new user.
     */
    public Task<AuthResult> h() {
        // This always replaces the current user with a new uid, whereas Firebase returns the
        // anonymous user already signed in.
        currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        return Tasks.forResult(new AuthResult(currentUser));
    }
}

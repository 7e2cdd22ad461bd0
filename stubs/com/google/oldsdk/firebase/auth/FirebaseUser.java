// Stand-in for the sign-in SDK's user: the uid it was signed in with.
package com.google.oldsdk.firebase.auth;

public class FirebaseUser {
    private final String uid;

    public FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}

// Stand-in for the sign-in SDK's sign-in result: the user that signed in.
package com.google.oldsdk.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    public AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}

// Stand-in for Firebase Authentication (no Firebase here): the user signed in with a Google account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    /** The ID token names the account as a real one does: "fbt." + Google account id + ":" + email. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return new Task<>(new GetTokenResult("fbt." + uid + ":" + email));
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}

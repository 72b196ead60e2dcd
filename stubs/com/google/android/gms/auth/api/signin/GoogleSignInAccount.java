// Stand-in for Google Sign-In (no Play services here): the account a test or the start command hands to Auth.setSignInAccount.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;

    public GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    /** The Google ID token of this account: "gid." + id. */
    public String getIdToken() {
        return "gid." + id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}

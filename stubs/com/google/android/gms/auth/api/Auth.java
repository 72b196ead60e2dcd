// Stand-in for Google Sign-In (no Play services here): signs in only the account handed to setSignInAccount.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final SignInApi GoogleSignInApi = new SignInApi();
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static GoogleSignInAccount account;

    /** The one way in: tests and the start command hand the account here (null: nobody signed in). */
    public static void setSignInAccount(GoogleSignInAccount signInAccount) {
        account = signInAccount;
    }

    public static GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public static final class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        /** Succeeds with the handed account; without one the sign-in fails. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(account);
        }
    }
}

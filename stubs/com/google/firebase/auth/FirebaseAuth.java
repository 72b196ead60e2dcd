// Stand-in for Firebase Authentication (no Firebase here): signs in only the account handed to Auth.setSignInAccount.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Succeeds only for the credential of the handed Google account. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = Auth.getSignInAccount();
        if (account == null || !account.getIdToken().equals(credential.idToken)) {
            return new Task<>(null);
        }
        setUser(new FirebaseUser(account.getId(), account.getEmail(), account.getDisplayName()));
        return new Task<>(new AuthResult(currentUser));
    }

    public void signOut() {
        setUser(null);
    }

    /** The listener is told the current state at once, then on every change. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void setUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener l : new ArrayList<>(listeners)) {
            l.onAuthStateChanged(this);
        }
    }
}

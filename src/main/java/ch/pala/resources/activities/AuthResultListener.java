/*
 * Finishes the Firebase sign-in that NewPlayerFB starts with a Google credential. It hides the
 * activity's progress dialog and shows a toast on failure. On success it keeps the current
 * Firebase user and requests a fresh ID token, passing itself to a TokenResultListener.
 */
package ch.pala.resources.activities;

import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

class AuthResultListener implements OnCompleteListener<AuthResult> {
    final NewPlayerFB activity;
    FirebaseUser user;

    AuthResultListener(NewPlayerFB act) {
        this.activity = act;
        this.user = null;
    }

    @Override
    public void onComplete(Task<AuthResult> task) {
        this.activity.progressDialog.hide();
        if (!task.isSuccessful()) {
            Toast.makeText(this.activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
        } else {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Kept on the listener because TokenResultListener passes this field, not a new
            // lookup, to checkPlayerExists.
            this.user = user;
            if (user != null) {

                // Get token
                user.getIdToken(true)
                        .addOnCompleteListener(new TokenResultListener(this));
            }
        }

    }
}

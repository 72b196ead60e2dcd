/*
 * Ends the token step of the Google sign-in chain. When the forced ID token refresh succeeds, it
 * writes the token into the activity's firebaseToken field and calls checkPlayerExists with the
 * user that AuthResultListener kept. On failure it only shows an error in the Google status view.
 */
package ch.pala.resources.activities;

import ch.pala.resources.Colors;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;

class TokenResultListener implements OnCompleteListener<GetTokenResult> {

    final AuthResultListener listener;
    TokenResultListener(AuthResultListener l) {
        this.listener = l;
    }
    @Override
    public void onComplete(Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            String idToken = task.getResult().getToken();
            // Must be set before checkPlayerExists runs, because registerFirebasePlayer posts this
            // field as "t".
            this.listener.activity.firebaseToken = idToken;

            this.listener.activity.checkPlayerExists(this.listener.user);
        } else {
            this.listener.activity.googleErrorView.setTextColor(Colors.ERROR_COLOR);
            this.listener.activity.googleErrorView.setText("Something went wrong! Auth failed!");
        }
    }
}

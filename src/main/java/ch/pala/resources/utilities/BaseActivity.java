package ch.pala.resources.utilities;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

import ch.pala.resources.dialogs.ProgressDialog;

/**
 * A game screen: its "please wait" dialog and its client of the player's Google account.
 */
public class BaseActivity extends FragmentActivity {

    private ProgressDialog progressDialog;
    private GoogleApiClient googleClient;

    public void showProgressDialog() {
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /** The connected client of the Google account signed in on this device (Games asks it for the player). */
    public GoogleApiClient getGoogleAccount() {
        if (googleClient == null) {
            googleClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, GoogleSignInOptions.DEFAULT_SIGN_IN).build();
            googleClient.connect();
        }
        return googleClient;
    }
}

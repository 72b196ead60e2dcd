/*
 * Drives the sign-in screen along three routes, tracked in loginMode: email login (1), email
 * registration (0) and Google sign-in (2). Email login posts straight away; registration and
 * Google sign-in first show the terms panel and run only when its confirm button is pressed. On
 * success each route stores the server's reply as the session token under "hsaH" and opens
 * StartScreen. The Google route runs through the sign-in intent, onActivityResult, a Firebase
 * credential sign-in, AuthResultListener and TokenResultListener, then checkPlayerExists and
 * registerFirebasePlayer, which share the firebaseToken and playerName fields.
 */
package ch.pala.resources.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import ch.pala.resources.Colors;
import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.callbacks.LanguageSelectListener;
import ch.pala.resources.callbacks.RequestCallback;
import ch.pala.resources.callbacks.TokenCallback;
import ch.pala.resources.dialogs.NameDialog;
import ch.pala.resources.dialogs.ProgressDialog;
import ch.pala.resources.dialogs.TosDialog;
import ch.pala.resources.utilities.GameSession;
import ch.pala.resources.utilities.HttpRequest;
import ch.pala.resources.utilities.LanguageSpinner;
import ch.pala.resources.utilities.NameValuePair;
import ch.pala.resources.utilities.Utils;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewPlayerFB extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener {
    Button registerButton;
    Button loginButton;
    // For Google Sign In
    SignInButton googleSignInButton;
    private LinearLayout agbContainer;
    private WebView webView;
    private Button agbConfirmButton, cancelAgbButton;
    private LinearLayout oldRegLayout;
    EditText playerNameField;
    ProgressDialog progressDialog;
    EditText emailField;
    EditText emailBestField;
    EditText passField;
    EditText passBestField;
    EditText loginMailField;
    EditText loginPassField;
    /**
     * Shared by registerNewPlayer and registerFirebasePlayer; each call replaces it with a new
     * request.
     */
    HttpRequest registerRequest = null;
    HttpRequest loginRequest = null;
    TextView loginErrorView = null;
    TextView registerErrorView = null;
    TextView forgotPasswordView = null;
    TextView googleErrorView = null;
    TextView registerLinkView = null;
    /**
     * Name posted by registerFirebasePlayer; checkPlayerExists fills it from the Firebase display
     * name, a random name or the NameDialog, and keeps it if it is already non-empty.
     */
    String playerName = "";

    /**
     * Set once startResolutionForResult returns and cleared if starting it throws, so
     * onConnectionFailed does not start a second resolution while one is running.
     */
    private boolean resolutionStarted = false;
    /**
     * onConnectionFailed tries a resolution only when this is true and resolutionStarted is false;
     * in every other case it calls onConnectionFallback.
     */
    private boolean resolutionAllowed = false;

    // First we need a Firebase token
    String firebaseToken = "";

    // Auth
    private FirebaseAuth.AuthStateListener authStateListener;

    /**
     * Built in onCreate and auto-managed with this activity's lifecycle; it supplies the Google
     * sign-in intent and is reconnected when starting a resolution fails.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Read only by the terms confirm button: 0 leads to registerNewPlayer, 2 to startGoogleSignIn,
     * and 1 matches no case there because email login never opens the terms panel.
     */
    private int loginMode = 1; // 0 = email registration, 1 = email login, 2 = Google sign-in. default is email login.
    private Spinner agbLangSpinner;

    /**
     * Wraps the base context with Game.createLocalizedContext before the activity uses it, so
     * strings and layouts load in the game's language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Game.createLocalizedContext(newBase));
    }
    private boolean validateLoginInput() {
        String email = loginMailField.getText().toString();
        String pass = this.loginPassField.getText().toString();
        if (email.equals("") || pass.equals("")) {
            this.loginErrorView.setTextColor(Colors.ERROR_COLOR);
            this.loginErrorView.setText(Game.context.getResources().getString(R.string.login_missingfields));
            return false;
        } else if (!email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$") || email.length() == 0) {
            this.loginErrorView.setTextColor(Colors.ERROR_COLOR);
            this.loginErrorView.setText(Game.context.getResources().getString(R.string.login_emailnotvalid));
            return false;
        } else {
            this.loginErrorView.setText("");
            return true;
        }
    }
    private boolean validateRegistrationInput() {
        String playername = this.playerNameField.getText().toString();
        String email = this.emailField.getText().toString();
        String emailBest = this.emailBestField.getText().toString();
        String pass = this.passField.getText().toString();
        String passBest = this.passBestField.getText().toString();

        // Clears any earlier message first, so a run that passes leaves the view empty.
        this.registerErrorView.setTextColor(Colors.ERROR_COLOR);
        this.registerErrorView.setText("");

        if (playername.equals("") || email.equals("") || emailBest.equals("") || pass.equals("") || passBest.equals("")) {
            this.registerErrorView.setTextColor(Colors.ERROR_COLOR);
            this.registerErrorView.setText(Game.context.getResources().getString(R.string.login_missingfields));
            return false;
        }

        if (!email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$") || email.length() == 0 || !emailBest.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$") || emailBest.length() == 0) {
            this.registerErrorView.setTextColor(Colors.ERROR_COLOR);
            this.registerErrorView.setText(Game.context.getResources().getString(R.string.login_emailnotvalid));
            return false;
        }

        if (!email.equals(emailBest)) {
            this.registerErrorView.setTextColor(Colors.ERROR_COLOR);
            this.registerErrorView.setText(Game.context.getResources().getString(R.string.login_emailbestfailed));
            return false;
        }

        if (!pass.equals(passBest)) {
            this.registerErrorView.setTextColor(Colors.ERROR_COLOR);
            this.registerErrorView.setText(Game.context.getResources().getString(R.string.login_passbestfailed));
            return false;
        }

        return true;
    }
    /**
     * Ends the Firebase session. onCreate calls it, and so does every rejected or failed Google
     * registration, so the next attempt starts signed out.
     */
    private void signOutFirebase() {
        FirebaseAuth.getInstance().signOut();

    }

    /**
     * Turns the Google account's ID token into a Firebase credential and signs in through
     * Game.auth. The token exists because onCreate builds the sign-in options with requestIdToken.
     * Passing this activity scopes the listener to it, so the listener is removed if the activity
     * stops before the task completes.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        progressDialog.show();
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        Game.auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new AuthResultListener(this));
    }
    /**
     * Loads the terms page into the web view, with the language code as the l query parameter.
     */
    private void loadAgbUrl(String lang) {
        this.webView.loadUrl("https://appweb.mobilegame.example/webcontent/pageloader_tos.php?l=" + lang);
    }
    /**
     * Runs when the terms are confirmed in mode 0. It posts the email, hashed password, name and
     * build key. With whitespace removed, the reply is one of two duplicate markers that show a
     * message and re-enable the button, or else it is taken as the new session token.
     */
    private void registerNewPlayer() {
        progressDialog.show();
        final String name = playerNameField.getText().toString();
        final String email = emailField.getText().toString();
        final String pass = passField.getText().toString();
        // Kept disabled while the request runs so a second tap cannot post the same registration;
        // only the two duplicate replies enable it again.
        registerButton.setEnabled(false);
        registerRequest = new HttpRequest(true);
        registerRequest.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                progressDialog.hide();
                // Whitespace is stripped before comparing, so a reply such as "doubleemail\n"
                // still matches the marker.
                if (result.replaceAll("\\s+", "").equals("doubleemail")) {
                    registerErrorView.setText(Game.context.getResources().getString(R.string.login_emailalreadyexists));
                    registerButton.setEnabled(true);
                } else if (result.replaceAll("\\s+", "").equals("doubleusername")) {
                    registerErrorView.setText(Game.context.getResources().getString(R.string.login_useralreadyexists));
                    registerButton.setEnabled(true);
                } else {
                    // Any reply other than the two markers counts as the session token. It is
                    // stored in prefs and, when game data and player data are loaded, on the
                    // player data as well.
                    Utils.log("NEW PLAYER: " + result);
                    Game.putPrefString("hsaH", result); // Pure Session Token
                    if (Game.getGameData() != null && Game.getGameData().getPlayerData() != null) {
                        Game.getGameData().getPlayerData().setSessionToken(result);
                    }
                    // ### NEW PLAYER HAS BEEN CREATED! NOW WE SEND A CONFIRM MAIL ###
                    sendConfirmMail(email);
                    // CLEAR_TOP removes any activities above an existing StartScreen, and finish()
                    // removes this screen so Back does not return to it.
                    Intent intent = new Intent(getApplicationContext(), StartScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
            @Override
            public void onFailure() {
                // Only hides the dialog. The register button stays disabled until an edit to a
                // registration field lets its text watcher enable it again.
                progressDialog.hide();
                Utils.log("NewUser failed");
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new NameValuePair("userEmail", email));
        // The password goes through Utils.hashPassword before it is added, so the typed text is
        // not posted; loginWithEmail does the same, so both send the same form.
        args.add(new NameValuePair("userPass", Utils.hashPassword(pass)));
        args.add(new NameValuePair("userName", name));
        // Game.getBuildKey() is sent under "crc32", as it is in loginWithEmail.
        args.add(new NameValuePair("crc32", String.valueOf(Game.getBuildKey())));
        registerRequest.post("https://ssl2.mobilegame.example/2760/playerNew.php", args);
    }

    /**
     * Removes the stored session token from prefs and from the player data, if loaded, and clears
     * GameSession. The Google, register and login buttons all call it before starting their flow,
     * so an older session cannot carry over into a new one.
     */
    private void resetSession() {
        Game.removePref("hsaH");
        if (Game.getGameData() != null && Game.getGameData().getPlayerData() != null) {
            Game.getGameData().getPlayerData().setSessionToken("");
        }
        GameSession.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Utils.log("result;" + data.toString());
        }

        if (requestCode == 0) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                this.googleErrorView.setTextColor(Colors.INFO_COLOR);
                this.googleErrorView.setText("Signing in... connected...");
                GoogleSignInAccount acct = result.getSignInAccount();
                firebaseAuthWithGoogle(acct);
            } else {
                this.googleErrorView.setTextColor(Colors.ERROR_COLOR);
                this.googleErrorView.setText("GOOGLE SIGN IN ERROR");
                googleSignInButton.setEnabled(true);

            }
        }
        progressDialog.hide();
    }
    /**
     * Asks the server to send a confirmation mail to the new address. All three callbacks are
     * empty, so the outcome does not reach the user. The language is "de" when the device locale's
     * language is German and "en" for every other locale.
     */
    private void sendConfirmMail(String email) {
        /* ### SEND A CONFIRMATION MAIL */
        HttpRequest sendMailRequest = new HttpRequest(true);
        sendMailRequest.setCallback(new RequestCallback() {

            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
        String lang = "en";
        if (Locale.getDefault().getLanguage().equals("de")) {
            lang = "de";
        }
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new NameValuePair("userEmail", email));
        args.add(new NameValuePair("lang", lang));

        sendMailRequest.post("https://ssl2.mobilegame.example/2760/sendMailConfirmEmail.php", args);
    }
    // Firebase Auth
    final void checkPlayerExists(FirebaseUser firebaseUser) {
        // Called by TokenResultListener after firebaseToken is set. It posts the Firebase user's
        // email and reads the reply. Any reply other than "0" means a known player, who is
        // registered straight away. "0" means a new player, who is first asked for a name. A
        // failed request also continues to registerFirebasePlayer.
        this.progressDialog.hide();
        this.googleErrorView.setTextColor(Colors.INFO_COLOR);
        this.googleErrorView.setText("Signing in... collecting data...");
        HttpRequest playerExistsRequest = new HttpRequest(true);
        playerExistsRequest.setCallback(new RequestCallback() {

            @Override
            public void onSuccess(String result) {
                if (!result.equals("0")) {
                    googleErrorView.setTextColor(Colors.INFO_COLOR);
                    googleErrorView.setText("Signing in... found player...");
                    registerFirebasePlayer();
                } else {
                    // NEW PLAYER, ASK FOR NAME!
                    googleErrorView.setTextColor(Colors.INFO_COLOR);
                    googleErrorView.setText("Signing in... new player...");
                    // Filled only while empty, so a name from an earlier attempt in this activity
                    // is kept.
                    if (playerName.equals("")) {
                        if (firebaseUser.getDisplayName() != null) {
                            playerName = firebaseUser.getDisplayName();
                        } else {
                            playerName = Utils.randomName();
                        }
                        // Example: a 20-character display name is cut to its first 15 characters;
                        // a name of exactly 16 is left as it is.
                        if (playerName.length() > 16) {
                            playerName = playerName.substring(0, 15);
                        }
                    }

                    // The dialog opens on Game.currentActivity with the sanitized name already
                    // filled in, and the entered name is sanitized again before registration.
                    NameDialog dialog = new NameDialog(Game.currentActivity, Utils.sanitizeName(playerName));
                    dialog.setTokenCallback(new TokenCallback() {
                        @Override
                        public void onToken(String token) {
                            playerName = Utils.sanitizeName(token);
                            registerFirebasePlayer();
                        }
                    });
                    dialog.show();
                }
            }

            @Override
            public void onFailure() {
                // A failed existence check does not block sign-in; it goes on to register and lets
                // that server call decide.
                registerFirebasePlayer();
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new NameValuePair("email", firebaseUser.getEmail()));
        playerExistsRequest.post("https://ssl2.mobilegame.example/2760/playerExists.php", args);
    }
    /**
     * Posts the Firebase ID token, the sanitized playerName and the build key. A
     * whitespace-stripped "doubleemail" reply shows the duplicate-email message, signs out of
     * Firebase and re-enables the Google button. Any other reply is stored as the session token,
     * in prefs and, if loaded, on the player data, before StartScreen opens.
     */
    private void registerFirebasePlayer() {
        // show progressdialog
        progressDialog.show();
        googleErrorView.setTextColor(Colors.INFO_COLOR);
        googleErrorView.setText("Signing in... registering...");
        registerRequest = new HttpRequest(true);
        registerRequest.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                Utils.log(result);
                progressDialog.hide();
                if (result.replaceAll("\\s+", "").equals("doubleemail")) {
                    googleErrorView.setTextColor(Colors.ERROR_COLOR);
                    googleErrorView.setText(Game.context.getResources().getString(R.string.login_emailalreadyexists));
                    signOutFirebase();
                    googleSignInButton.setEnabled(true);

                } else {
                    // login SUCCESSFUL

                    googleErrorView.setTextColor(Colors.INFO_COLOR);
                    googleErrorView.setText("SUCCESS! STARTING GAME!");
                    Game.putPrefString("hsaH", result); // Pure Session Token
                    if (Game.getGameData() != null && Game.getGameData().getPlayerData() != null) {
                        Game.getGameData().getPlayerData().setSessionToken(result);
                    }
                    Intent intent = new Intent(getApplicationContext(), StartScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
            @Override
            public void onFailure() {
                // On a failed request the Firebase sign-in is undone and the Google button enabled
                // again, so the whole Google flow can start over from the terms panel.
                googleErrorView.setTextColor(Colors.ERROR_COLOR);
                googleErrorView.setText(Game.context.getResources().getString(R.string.sorrydaliefwasschief));
                signOutFirebase();
                googleSignInButton.setEnabled(true);
                progressDialog.hide();
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        // Holds the ID token TokenResultListener wrote before it called checkPlayerExists.
        args.add(new NameValuePair("t", firebaseToken));
        args.add(new NameValuePair("userName", Utils.sanitizeName(playerName)));
        args.add(new NameValuePair("a", String.valueOf(Game.getBuildKey())));
        registerRequest.post("https://ssl2.mobilegame.example/2760/playerNewFB.php", args);
    }
    /**
     * Posts the app version, email, hashed password, device ID and build key. Unlike the two
     * registration flows, any successful reply is taken as the session token with no marker check.
     * GameSession is also cleared again before StartScreen opens.
     */
    private void loginWithEmail() {
        // validation passed, show progressdialog and login
        progressDialog.show();
        final String email = loginMailField.getText().toString();
        String pass = loginPassField.getText().toString();
        loginRequest = new HttpRequest(true);
        loginRequest.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                progressDialog.hide();

// just got back a session ID!
                Game.putPrefString("hsaH", result); // Pure Session Token
                if (Game.getGameData() != null && Game.getGameData().getPlayerData() != null) {
                    Game.getGameData().getPlayerData().setSessionToken(result);
                }
                GameSession.clear();
                Intent intent = new Intent(getApplicationContext(), StartScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            @Override
            public void onFailure() {
                // The login button, disabled on tap, stays disabled until an edit to a login field
                // lets the login text watcher enable it again.
                progressDialog.hide();
                loginErrorView.setTextColor(Colors.ERROR_COLOR);
                loginErrorView.setText(Game.context.getResources().getString(R.string.login_loginfailed));
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new NameValuePair("appV", String.valueOf(Game.getGameData().getAppVersion())));
        args.add(new NameValuePair("userEmail", email));
        args.add(new NameValuePair("userPass", Utils.hashPassword(pass)));
        args.add(new NameValuePair("deviceID", String.valueOf(Game.getGameData().getDeviceId())));
        args.add(new NameValuePair("crc32", String.valueOf(Game.getBuildKey())));
        loginRequest.post("https://ssl2.mobilegame.example/2760/playerLogin.php", args);
    }
    /**
     * Runs when the terms are confirmed in mode 2. It hides the terms panel, disables the Google
     * button so the flow cannot start twice, and launches the Google sign-in intent with request
     * code 0; the result arrives in onActivityResult.
     */
    private void startGoogleSignIn() {
        progressDialog.show();
        this.agbContainer.setVisibility(View.GONE);
        this.googleErrorView.setTextColor(Colors.INFO_COLOR);
        this.googleErrorView.setText("Signing in... please wait...");
        googleSignInButton.setEnabled(false);
        Utils.log("LOGGE BEI GOOGLE EIN");
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 0);
    }

    /**
     * Called by the auto-managed GoogleApiClient when it cannot connect. The error code is mapped
     * to a readable message, which is shown in the Google status view, and the Google button is
     * enabled again. A code with no case here leaves the message empty, so only the heading is
     * shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d("RES_GAM", "onConnectionFailed:" + connectionResult);
        String msg = "";
        switch(connectionResult.getErrorCode()) {

            case ConnectionResult.DEVELOPER_ERROR:
                msg = "The application is misconfigured.";
                break;
            case ConnectionResult.INTERNAL_ERROR:
                msg = "An internal error occurred.";
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                msg = "The client attempted to connect to the service with an invalid account name specified.";
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                msg = "The application is not licensed to the user.";
                break;
            case ConnectionResult.NETWORK_ERROR:
                // A network error occurred. Retrying should resolve the problem.
                msg = "A network error occurred.";
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
                // Resolution requires some form of user interaction, a PendingIntent will be
                // returned.
                msg = "Completing the connection requires some form of resolution.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                msg = "The installed version of Google Play services has been disabled on this device.";
                break;
            case ConnectionResult.SERVICE_INVALID:
                msg = "The version of the Google Play services installed on this device is not authentic.";
                break;
            case ConnectionResult.SERVICE_MISSING:
                msg = "Google Play services is missing on this device.";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                msg = "The installed version of Google Play services is out of date.";
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                msg = "The client attempted to connect to the service but the user is not signed in.";
                break;
            case ConnectionResult.SUCCESS:
                msg = "The connection was successful.";
                break;
        }

        // Could not connect to Google Play Services.  The user needs to select an account,
        // grant permissions or resolve an error in order to sign in. Refer to the javadoc for
        // ConnectionResult to see possible error codes.
        this.googleErrorView.setTextColor(Colors.ERROR_COLOR);
        this.googleErrorView.setText("GOOGLE PLAY SERVICES ERROR:\n" + msg);
        this.googleSignInButton.setEnabled(true);
        // A resolution is tried only when none has started and resolutionAllowed is set. If the
        // result has a resolution, its UI is started with request code 0; otherwise
        // showConnectionError runs. When the guard fails, onConnectionFallback runs instead.
        if (!this.resolutionStarted && this.resolutionAllowed) {
            if (connectionResult.hasResolution()) {
                try {
                    Log.e("RES_GAM", "resolving.");
                    connectionResult.startResolutionForResult(this, 0);
                    // Set only after startResolutionForResult returns, so a throw leaves it false.
                    this.resolutionStarted = true;
                } catch (IntentSender.SendIntentException e) {
                    Log.e("RES_GAM", "Could not resolve ConnectionResult.", e);
                    // Error while attempting to resolve. Sign-in flow will get restarted.
                    this.resolutionStarted = false;
                    // After a failed resolution start the client connects again, which can call
                    // this method again if the connection still fails.
                    googleApiClient.connect();
                }
            } else {
                showConnectionError(connectionResult);
            }
        } else {
            onConnectionFallback();
        }
    }
    private void showConnectionError(ConnectionResult connectionResult) {
    }
    private void onConnectionFallback() {
    }

    /**
     * Works in a fixed order. It registers as the current activity, clears prefs and signs out of
     * Firebase so the screen starts with no session, and builds the Google client. Then it
     * inflates the layout, binds the views and attaches listeners, so setContentView must come
     * before any findViewById. The login and register buttons start disabled until their text
     * watchers see every required field filled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Game.setCurrentActivity(this);
        Utils.init(Game.application);
        Game.setLoggingOut(false);
        Game.clearPrefs();
        this.signOutFirebase();
        // requestIdToken with the web client id is what gives firebaseAuthWithGoogle an ID token
        // to read. The client built from these options reports connection failures to
        // onConnectionFailed, because this activity is passed as the listener.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(Game.context.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists from API 21. It only takes effect with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and translucent status cleared.
            Window win = getWindow();
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(Color.BLACK);
        }

        // One dialog shared by every request flow in this class; each flow shows it before its
        // request and hides it in its callbacks.
        this.progressDialog = new ProgressDialog(NewPlayerFB.this);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        setContentView(R.layout.activity_newplayer);
        this.registerButton = this.findViewById(R.id.newplayer_but_register);
        this.loginButton = this.findViewById(R.id.login_but_anmelden);
        this.googleSignInButton = this.findViewById(R.id.login_sign_in_button_pre);
        this.agbConfirmButton = this.findViewById(R.id.agbconfirm_button);
        this.cancelAgbButton = this.findViewById(R.id.login_cancelagb);
        this.forgotPasswordView = this.findViewById(R.id.login_pwdvergessen);
        this.registerLinkView = this.findViewById(R.id.login_register);
        this.loginErrorView = this.findViewById(R.id.login_errorMessage);
        this.registerErrorView = this.findViewById(R.id.newplayer_errorMessage);
        this.googleErrorView = this.findViewById(R.id.login_googleerror);
        this.playerNameField = this.findViewById(R.id.newplayer_playername);
        this.emailField = this.findViewById(R.id.newplayer_email);
        this.emailBestField = this.findViewById(R.id.newplayer_emailbest);
        this.passField = this.findViewById(R.id.newplayer_pass);
        this.passBestField = this.findViewById(R.id.newplayer_passbest);
        this.loginMailField = this.findViewById(R.id.login_mail);
        this.loginPassField= this.findViewById(R.id.login_pass);
        this.agbContainer = this.findViewById(R.id.login_agb_container);
        this.oldRegLayout = this.findViewById(R.id.newplayer_oldreg);
        this.webView = this.findViewById(R.id.agbwebview);
        this.agbLangSpinner = this.findViewById(R.id.newplayer_agblangspinner);
        // Both start disabled; the text watchers below enable them once all of their fields are
        // non-empty.
        this.loginButton.setEnabled(false);
        this.registerButton.setEnabled(false);

        this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.webView.setWebChromeClient(new WebChromeClient());
        LanguageSpinner languageSpinner = new LanguageSpinner(Game.context, this.agbLangSpinner);
        // When a language is picked in the spinner and differs from the game's, the game language
        // is set, the confirm and cancel buttons take their labels from resources again, and the
        // terms page reloads in that language.
        languageSpinner.setOnLanguageSelectListener(new LanguageSelectListener() {
            @Override
            public void onLanguageSelected(String lang) {

                if (lang != Game.getLanguage()) {
                    Game.setLanguage(lang);
                    agbConfirmButton.setText(R.string.login_agb);
                    cancelAgbButton.setText(R.string.abbruch);
                    loadAgbUrl(lang);
                }
            }
        });

        // Loads the terms once at start, so the panel has content when the Google or register
        // button first opens it.
        loadAgbUrl(Game.getLanguage());

        TextWatcher onTextChangedWatcherLogin = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Checks only that both fields are non-empty; the format is checked when the button is
            // pressed, by validateLoginInput.
            @Override
            public void afterTextChanged(Editable s) {
                String email = loginMailField.getText().toString();
                String pass = loginPassField.getText().toString();
                if (!email.equals("") && !pass.equals("")) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        };
        TextWatcher onTextChangedWatcherRegister = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = playerNameField.getText().toString();
                String cleanedPlayer = Utils.sanitizeName(name);
                String email = emailField.getText().toString();
                String emailBest = emailBestField.getText().toString();
                String pass = passField.getText().toString();
                String passBest = passBestField.getText().toString();

                // Writes the sanitized name back only when it differs, because setText runs this
                // watcher again.
                if (!cleanedPlayer.equals(playerNameField.getText().toString())) {
                    playerNameField.setText(cleanedPlayer);
                }

                // Uses the sanitized name, so a name that sanitizes to an empty string keeps the
                // button disabled.
                if (cleanedPlayer.equals("") || email.equals("") || emailBest.equals("") || pass.equals("") || passBest.equals("")) {
                    registerButton.setEnabled(false);
                } else {
                    registerButton.setEnabled(true);
                }

                // Any earlier validation message is cleared on each edit, so it never describes
                // text that has since changed.
                registerErrorView.setTextColor(Colors.ERROR_COLOR);
                registerErrorView.setText("");
            }
        };
        // The login watcher is on both login fields and the register watcher on all five
        // registration fields; each edit rechecks the whole form, not just the changed field.
        this.loginMailField.addTextChangedListener(onTextChangedWatcherLogin);
        this.loginPassField.addTextChangedListener(onTextChangedWatcherLogin);
        this.playerNameField.addTextChangedListener(onTextChangedWatcherRegister);
        this.emailField.addTextChangedListener(onTextChangedWatcherRegister);
        this.emailBestField.addTextChangedListener(onTextChangedWatcherRegister);
        this.passField.addTextChangedListener(onTextChangedWatcherRegister);
        this.passBestField.addTextChangedListener(onTextChangedWatcherRegister);
        // Only prepares the Google flow. It clears the session, sets mode 2, disables the button
        // and shows the terms panel; the sign-in itself waits for the confirm button.
        this.googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // START GOOGLE LOGIN
                resetSession();
                loginMode = 2;
                googleSignInButton.setEnabled(false);
                agbContainer.setVisibility(View.VISIBLE);
            }
        });
        this.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only input that passes every registration check reaches the terms panel; on
                // failure the message is shown and the button stays enabled.
                if (validateRegistrationInput()) {
                    // validation passed, show the terms before registering
                    resetSession();
                    loginMode = 0;
                    registerButton.setEnabled(false);
                    agbContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email login skips the terms panel and posts at once when validation passes.
                if (validateLoginInput()) {
                    resetSession();
                    loginMode = 1;
                    loginButton.setEnabled(false);
                    loginWithEmail();
                }
            }
        });
        this.agbConfirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records "agbread" before starting the flow for the current mode, then hides the
                // panel. Mode 1 matches no case, so in that mode only these two steps happen.
                Game.putPrefBoolean("agbread", true);
                switch (loginMode) {
                    case 0:
                        registerNewPlayer();
                        break;
                    case 2:
                        // login with Google
                        startGoogleSignIn();
                        break;
                }
                agbContainer.setVisibility(View.GONE);
            }
        });
        this.cancelAgbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel re-enables only the Google button. The register button, disabled on tap,
                // waits for an edit to a registration field.
                googleSignInButton.setEnabled(true);
                agbContainer.setVisibility(View.GONE);
            }
        });
        this.forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forgot-password link opens a TosDialog on Game.currentActivity.
                TosDialog dlg = new TosDialog(Game.currentActivity);
                dlg.show();
            }
        });
        this.registerLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the registration form, which is hidden until this link is tapped.
                oldRegLayout.setVisibility(View.VISIBLE);
            }
        });

        // Attached in onStart and detached in onStop, so it is registered with Game.auth only
        // while the screen is visible.
        this.authStateListener =
                new FirebaseAuth.AuthStateListener() {
                    @Override
                    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                        FirebaseUser user = firebaseAuth.getCurrentUser();
                        if (user != null) {
                            // User is signed in

                        } else {
                            // User is signed out
                        }
                    }
                };

    }
    @Override
    public void onDestroy() {
        external.lib.core.util.cleanup.ResourceCleaner.release();
        Game.dismissDialogs();
        super.onDestroy();
        System.gc();

    }
    @Override
    protected void onStart() {
        super.onStart();
        // Registers again as the current activity, so dialogs opened on Game.currentActivity, such
        // as NameDialog and TosDialog, attach to this screen after returning from another one.
        Game.setCurrentActivity(this);
        Game.auth.addAuthStateListener(this.authStateListener);

    }
    @Override
    protected void onStop() {
        super.onStop();

        // Checks for null before removing, in case onStop runs without onCreate having set the
        // listener.
        if (this.authStateListener != null) {
            Game.auth.removeAuthStateListener(this.authStateListener);
        }
    }
}

/*
 * Drives NewPlayerFB through email login, registration, the terms panel and the Google sign-in
 * path. Each test checks the error texts, the enabled state of the buttons and what ends up on the
 * server. A successful login shows in two places: awaitStarted(StartScreen) returns, and the token
 * stored under the "hsaH" preference reads back as the expected player through post. google()
 * scripts a whole Google attempt, from the button and the terms through the sign-in result, and
 * returns the activity for later checks. signOutGoogle runs after each test, so an account set by
 * one test does not answer the sign-in in the next.
 */
package ch.pala.resources.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;

import ch.pala.resources.Game;
import ch.pala.resources.GameTestBase;
import ch.pala.resources.R;
import ch.pala.resources.dialogs.NameDialog;
import ch.pala.resources.dialogs.TosDialog;
import ch.pala.resources.utilities.Utils;

@RunWith(RobolectricTestRunner.class)
public class NewPlayerFBTest extends GameTestBase {

    @After
    public void signOutGoogle() {
        Auth.setSignInAccount(null);
    }

    @Test
    public void emailLoginStoresSessionAndOpensStartScreen() throws Exception {
        NewPlayerFB a = screen();
        View login = a.findViewById(R.id.login_but_anmelden);
        type(a, R.id.login_mail, "tester@example.org");
        // The login button stays disabled until both the email and the password fields hold text.
        assertFalse(login.isEnabled());
        type(a, R.id.login_pass, "geheim123");
        assertTrue(login.isEnabled());
        login.performClick();
        awaitStarted(StartScreen.class);
        // The token the login stored must belong to Tester's record on the server.
        assertTrue(post("playerGetData", "hsaH=" + Game.getPrefString("hsaH", "")).contains("\"name\":\"Tester\""));
    }

    @Test
    public void emailLoginRejectsBadInput() throws Exception {
        NewPlayerFB a = screen();
        View login = a.findViewById(R.id.login_but_anmelden);
        type(a, R.id.login_mail, "tester@example");
        login.performClick(); // the check behind the disabled button
        // The missing-fields check runs before the email format check, so "tester@example" reports
        // the bad format only once a password is present.
        assertEquals(a.getString(R.string.login_missingfields), text(a, R.id.login_errorMessage));
        type(a, R.id.login_pass, "geheim123");
        login.performClick();
        assertEquals(a.getString(R.string.login_emailnotvalid), text(a, R.id.login_errorMessage));
        type(a, R.id.login_mail, "tester@example.org");
        type(a, R.id.login_pass, "falsch");
        login.performClick();
        // A wrong password is refused asynchronously; afterwards the button stays disabled and no
        // token is stored.
        await(() -> text(a, R.id.login_errorMessage).equals(a.getString(R.string.login_loginfailed)), "login failure");
        assertFalse(login.isEnabled());
        assertEquals("", Game.getPrefString("hsaH", ""));
    }

    @Test
    public void registrationCreatesConfirmedPlayer() throws Exception {
        NewPlayerFB a = screen();
        a.findViewById(R.id.login_register).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.newplayer_oldreg).getVisibility());
        register(a, "Neo Spieler!", "neo@example.org", "neo@example.org", "passwort1", "passwort1");
        // The name field drops the space and the "!" as they are typed, so "Neo Spieler!" becomes
        // "NeoSpieler".
        assertEquals("NeoSpieler", text(a, R.id.newplayer_playername));
        a.findViewById(R.id.newplayer_but_register).performClick();
        // Register opens the terms panel first; only confirming it sends the registration.
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_agb_container).getVisibility());
        a.findViewById(R.id.agbconfirm_button).performClick();
        awaitStarted(StartScreen.class);
        String token = Game.getPrefString("hsaH", "");
        // The new account turns active only once its confirmation mail has been handled, so the
        // test polls the record.
        await(() -> player(token).contains("\"active\":true"), "confirmation mail");
        assertTrue(player(token).contains("\"name\":\"NeoSpieler\""));
        // The server login takes the password in the form Utils.hashPassword produces.
        post("playerLogin", "userEmail=neo%40example.org&userPass=" + Utils.hashPassword("passwort1"));
    }

    @Test
    public void registrationChecksRulesInOrderAndDuplicates() throws Exception {
        NewPlayerFB a = screen();
        View button = a.findViewById(R.id.newplayer_but_register);
        // Each press fails one rule and the next step fixes only that field. An empty confirmation
        // gives missing fields, "neo@example" gives a bad email, then the differing confirmation
        // email, then password "a" against "b".
        register(a, "Neo", "neo@example", "neu@example.org", "a", "");
        button.performClick();
        assertEquals(a.getString(R.string.login_missingfields), text(a, R.id.newplayer_errorMessage));
        type(a, R.id.newplayer_passbest, "b");
        button.performClick();
        assertEquals(a.getString(R.string.login_emailnotvalid), text(a, R.id.newplayer_errorMessage));
        type(a, R.id.newplayer_email, "neo@example.org");
        button.performClick();
        assertEquals(a.getString(R.string.login_emailbestfailed), text(a, R.id.newplayer_errorMessage));
        type(a, R.id.newplayer_emailbest, "neo@example.org");
        button.performClick();
        assertEquals(a.getString(R.string.login_passbestfailed), text(a, R.id.newplayer_errorMessage));
        // No validation failure ever opens the terms panel.
        assertEquals(View.GONE, a.findViewById(R.id.login_agb_container).getVisibility());

        // Duplicates are found by the server only after the terms are confirmed: first the email
        // Tester already uses, then the name Tester.
        register(a, "Neo", "tester@example.org", "tester@example.org", "a", "a");
        confirmRegistration(a, R.string.login_emailalreadyexists);
        register(a, "Tester", "neo@example.org", "neo@example.org", "a", "a");
        confirmRegistration(a, R.string.login_useralreadyexists);
    }

    @Test
    public void googleSignInRegistersNewPlayerThenFindsIt() throws Exception {
        GoogleSignInAccount anna = new GoogleSignInAccount("g1", "anna@example.org", "Anna Muster");
        google(anna);
        NameDialog dialog = nameDialog();
        // The display name "Anna Muster" is offered as the player name with its space removed.
        assertEquals("AnnaMuster", ((EditText) dialog.findViewById(R.id.dlg_input)).getText().toString());
        dialog.findViewById(R.id.dlg_yes).performClick();
        awaitStarted(StartScreen.class);
        assertTrue(player(Game.getPrefString("hsaH", "")).contains("\"name\":\"AnnaMuster\""));

        // A second sign-in with the same account goes straight to StartScreen; the single
        // NameDialog across both runs shows it was recognised.
        google(anna);
        awaitStarted(StartScreen.class);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof NameDialog).count());
        assertTrue(player(Game.getPrefString("hsaH", "")).contains("\"name\":\"AnnaMuster\""));
    }

    @Test
    public void googleSignInFailures() throws Exception {
        // A null account makes the sign-in fail; the error text appears and the Google button is
        // usable again.
        NewPlayerFB a = google(null);
        assertEquals("GOOGLE SIGN IN ERROR", text(a, R.id.login_googleerror));
        assertTrue(a.findViewById(R.id.login_sign_in_button_pre).isEnabled());

        // An email already held by Tester is refused, and the Firebase user is signed out again.
        NewPlayerFB b = google(new GoogleSignInAccount("g2", "tester@example.org", "Tester"));
        await(() -> text(b, R.id.login_googleerror).equals(b.getString(R.string.login_emailalreadyexists)), "doubleemail");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(b.findViewById(R.id.login_sign_in_button_pre).isEnabled());

        // Without a display name, the suggestion is "Spieler" plus four digits; clearing it and
        // confirming ends in the general failure text.
        NewPlayerFB c = google(new GoogleSignInAccount("g3", "neo@example.org", null));
        EditText name = nameDialog().findViewById(R.id.dlg_input);
        assertTrue(name.getText().toString().matches("Spieler\\d{4}"));
        name.setText("");
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_yes).performClick();
        await(() -> text(c, R.id.login_googleerror).equals(c.getString(R.string.sorrydaliefwasschief)), "failure");
        assertTrue(c.findViewById(R.id.login_sign_in_button_pre).isEnabled());

        google(new GoogleSignInAccount("g4", "lang@example.org", "Abcdefghijklmnopq"));
        // Two dialogs because c's NameDialog was already shown earlier in this test.
        await(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof NameDialog).count() == 2, "name");
        // The 17-letter display name is cut to its first 15 letters.
        assertEquals("Abcdefghijklmno", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_input)).getText().toString());
    }

    @Test
    public void termsLanguageAppliesToPanel() {
        NewPlayerFB a = screen();
        Spinner spinner = a.findViewById(R.id.newplayer_agblangspinner);
        // One spinner entry per supported language: German at position 0, English selected at
        // first.
        assertEquals(ch.pala.resources.Colors.supportedLanguages.length, spinner.getCount());
        assertEquals("Deutsch", spinner.getItemAtPosition(0));
        assertEquals("English", spinner.getSelectedItem());
        spinner.setSelection(0);
        // The spinner's selection listener is posted, so the looper must run before its effects
        // can be checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("de", Game.getLanguage());
        // A choice reaches the game setting, the activity's locale, the reloaded button text and
        // the terms page URL.
        assertEquals("de", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(a.getString(R.string.login_agb), text(a, R.id.agbconfirm_button));
        assertTrue(shadowOf((android.webkit.WebView) a.findViewById(R.id.agbwebview)).getLastLoadedUrl().endsWith("?l=de"));
    }

    @Test
    public void linksAndCancellingTerms() {
        NewPlayerFB a = screen();
        // The forgot-password link opens a TosDialog.
        a.findViewById(R.id.login_pwdvergessen).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TosDialog && ShadowDialog.getLatestDialog().isShowing());
        View googleButton = a.findViewById(R.id.login_sign_in_button_pre);
        // The Google button first shows the terms and disables itself; cancelling the terms hides
        // the panel and enables it again.
        googleButton.performClick();
        assertFalse(googleButton.isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_agb_container).getVisibility());
        a.findViewById(R.id.login_cancelagb).performClick();
        assertTrue(googleButton.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.login_agb_container).getVisibility());
    }

    @Test
    public void playServicesFailureShowsItsMessage() {
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; the intent
        // gives the failed connection a resolution.
        PendingIntent fix = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // Only the next connection fails, so the screen opened right after shows the network error
        // text.
        GoogleApiClient.failNextConnection(new ConnectionResult(ConnectionResult.NETWORK_ERROR, fix));
        NewPlayerFB a = screen();
        assertEquals("GOOGLE PLAY SERVICES ERROR:\nA network error occurred.", text(a, R.id.login_googleerror));
        assertTrue(a.findViewById(R.id.login_sign_in_button_pre).isEnabled());
    }

    private static NewPlayerFB screen() {
        return open(NewPlayerFB.class, new Intent()).get();
    }

    /** Signs in with Google as a user does: button, terms, the sign-in screen answering with the handed account. */
    private static NewPlayerFB google(GoogleSignInAccount account) {
        // Set before the screen opens: this account, or null for a failure, is what the sign-in
        // answer carries.
        Auth.setSignInAccount(account);
        NewPlayerFB a = screen();
        a.findViewById(R.id.login_sign_in_button_pre).performClick();
        a.findViewById(R.id.agbconfirm_button).performClick();
        // The recorded for-result start is answered with RESULT_OK, and receiveResult finds the
        // request code through that intent.
        ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Auth.ACTION_SIGN_IN, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        return a;
    }

    private static NameDialog nameDialog() throws InterruptedException {
        // The dialog appears only after an asynchronous check, so it is polled.
        await(() -> ShadowDialog.getLatestDialog() instanceof NameDialog, "name dialog");
        return (NameDialog) ShadowDialog.getLatestDialog();
    }

    private static void register(Activity a, String name, String email, String emailBest, String pass, String passBest) {
        type(a, R.id.newplayer_playername, name);
        type(a, R.id.newplayer_email, email);
        type(a, R.id.newplayer_emailbest, emailBest);
        type(a, R.id.newplayer_pass, pass);
        type(a, R.id.newplayer_passbest, passBest);
    }

    private static void confirmRegistration(Activity a, int message) throws InterruptedException {
        View button = a.findViewById(R.id.newplayer_but_register);
        button.performClick();
        a.findViewById(R.id.agbconfirm_button).performClick();
        // The button stays disabled while the registration request is pending and is enabled again
        // once the error arrives.
        assertFalse(button.isEnabled());
        await(() -> text(a, R.id.newplayer_errorMessage).equals(a.getString(message)), a.getString(message));
        assertTrue(button.isEnabled());
    }

    private String player(String token) {
        try {
            return post("playerGetData", "hsaH=" + token);
        } catch (Exception e) {
            // The checked exception is rethrown unchecked so that player can be called inside
            // await conditions.
            throw new AssertionError(e);
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

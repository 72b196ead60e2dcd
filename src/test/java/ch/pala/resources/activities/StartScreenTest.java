/*
 * Drives the start screen through Robolectric against the base class's test server and checks
 * where each start-up ends: the main activity, the sign-in screen, a status text, a dialog or a
 * restart. Each test edits the server's JSON (the config object and the first player record),
 * calls start() to open a fresh StartScreen, then polls with the await helpers until the expected
 * text, dialog or started activity appears. awaitMain also waits until the seven loaders in
 * loadersDone report loaded, so later assertions see finished data. Game.resetServices runs before
 * each test, and the request counts read from the server show how many loads a case triggered.
 */
package ch.pala.resources.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import ch.pala.resources.*;
import ch.pala.resources.dialogs.InfoDialog2;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest extends GameTestBase {
    /**
     * The activity last opened by start() or by a test; text(), endVacation() and the finishing
     * checks all read from it.
     */
    private StartScreen screen;

    /**
     * Resets Game's services before every test, so loaded flags checked through loadersDone and
     * ItemLoader belong to the current test's start-up.
     */
    @Before
    public void freshLoaders() {
        Game.resetServices();
    }

    @Test
    public void fullLoadOpensMainActivity() throws Exception {
        // A server skew of 100 comes back as a time offset of -100000, within 2000, so the stored
        // offset has the opposite sign and is in milliseconds.
        server.clockSkew = 100;
        signIn();
        start();
        awaitMain();
        // Config values arrive as strings, and trackerThreshold is also copied into preferences
        // under the confvar_ prefix.
        assertEquals("25", Game.getGameData().getConfig().get("vehicleSpeed"));
        assertEquals("10", Game.getPrefString("confvar_trackerThreshold", null));
        assertEquals(-100_000, Game.getTimeOffset(), 2000);
        assertTrue(Game.getGameData().getPlayerData().isLoaded() && ItemLoader.getInstance().isLoaded()
                && PlayerWallet.getInstance().isLoaded() && screen.isFinishing());
        // The splash progress bar has to reach 100 once every loading step has finished.
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.splash_progress)).getProgress());
    }

    @Test
    public void pauseDuringConfigLoadRunsOneLoad() throws Exception {
        signIn();
        ActivityController<StartScreen> c;
        synchronized (server) { // the stand-in answers once both config requests are out
            c = open(StartScreen.class, new Intent());
            // The pause and resume while config is held back make the screen ask for config a
            // second time, but the assertion below expects only one playerGetData, so the second
            // start must not carry a duplicate load past config.
            c.pause().resume();
        }
        screen = c.get();
        awaitMain();
        // Draining the main looper lets any queued second load run before the request counts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 1", server.requests("globalVarsGetData") + " " + server.requests("playerGetData"));
    }

    @Test
    public void oldVersionAndMaintenanceStop() throws Exception {
        signIn();
        // A minversion of 2 stops loading at the old-version text.
        config().put("minversion", "2");
        start();
        awaitText(R.string.ladestatus_alteversion);
        config().put("minversion", "1").put("maintenance", "true");
        start();
        awaitText(R.string.ladestatus_wartungsarbeiten);
        // Neither stop reaches the player load, so the server sees no playerGetData request.
        assertEquals(0, server.requests("playerGetData"));
        // the developer address the code names passes, once a load has stored it
        config().put("maintenance", "false");
        tester().put("email", "developer@studio.example");
        start();
        awaitMain();
        config().put("maintenance", "true");
        start();
        awaitMain();
    }

    @Test
    public void noOrUnknownSessionOpensSignIn() throws Exception {
        start();
        // Without a stored session the screen opens the sign-in activity.
        awaitStarted(NewPlayerFB.class);
        signIn();
        tester().put("pushToken", "fcm-1");
        start();
        awaitMain();
        // An hsaH value the server does not know sends the player back to sign-in and unregisters
        // the push token stored by the load before.
        Game.putPrefString("hsaH", "unknown");
        start();
        awaitStarted(NewPlayerFB.class);
        // Unregistering happens asynchronously, so the player's pushToken is polled until it is
        // empty, and exactly one pushUnregister request is expected.
        await(() -> tester().optString("pushToken").isEmpty(), "push unregistered");
        assertEquals(1, server.requests("pushUnregister"));
    }

    @Test
    public void bannedInactiveAndVacationAccounts() throws Exception {
        signIn();
        // Saved so the valid value can be put back after the failing vacation-end attempt.
        String session = Game.getPrefString("hsaH", "");
        tester().put("banned", true);
        start();
        awaitText(R.string.ladestatus_bannedplayer);
        tester().put("banned", false).put("active", false);
        start();
        awaitText(R.string.ladestatus_accountinactive);
        TextView mail = screen.findViewById(R.id.splash_sendconfirmationmail);
        // The click disables the link at once, and the server marks the player active when the
        // confirmation request arrives.
        mail.performClick();
        assertFalse(mail.isEnabled());
        await(() -> tester().optBoolean("active"), "confirmation mail");
        assertEquals(1, server.requests("sendMailConfirmEmail"));

        // Vacation end three days from now in Unix seconds; the expected status text shows it as a
        // default-format date, hence the multiplication by 1000 for Date.
        long end = System.currentTimeMillis() / 1000 + 3 * 86400;
        tester().put("urlaubEnd", end);
        start();
        awaitText(R.string.ladestatus_urlaub, DateFormat.getDateInstance().format(new Date(end * 1000)));
        // With an unknown hsaH, ending the vacation fails and an InfoDialog2 appears instead of
        // the load going on.
        Game.putPrefString("hsaH", "unknown");
        endVacation();
        await(() -> ShadowDialog.getLatestDialog() instanceof InfoDialog2, "failure dialog");
        // Restoring the saved value lets the second attempt succeed, which clears urlaubEnd on the
        // server and the urlaubmode preference.
        Game.putPrefString("hsaH", session);
        endVacation();
        awaitMain();
        assertEquals(0, tester().getLong("urlaubEnd"));
        assertFalse(Game.getPrefBoolean("urlaubmode", true));
    }

    @Test
    public void configFailuresOfferRetryOrClose() throws Exception {
        // Without the config object every globalVarsGetData request fails.
        JSONObject config = (JSONObject) server.data().remove("config");
        start();
        // Yes retries the load; the same dialog comes back because config is still missing, and No
        // closes the screen.
        awaitDialog(R.string.ladestatus_wartungsarbeiten).findViewById(R.id.dlg_yes).performClick();
        awaitDialog(R.string.ladestatus_wartungsarbeiten).findViewById(R.id.dlg_no).performClick();
        await(screen::isFinishing, "StartScreen to close");
        // The count fixes how many config requests the first load and its one retry make together;
        // changing the retry loop changes this number.
        assertEquals(22, server.requests("globalVarsGetData"));

        // A null calev fails with the init-error dialog instead of the maintenance one; setting
        // calev to "0" before pressing Yes lets the retry pass and, with no session, reach
        // sign-in.
        server.data().put("config", config.put("calev", JSONObject.NULL));
        start();
        Dialog error = awaitDialog(R.string.dia_title_initerror);
        config.put("calev", "0");
        error.findViewById(R.id.dlg_yes).performClick();
        awaitStarted(NewPlayerFB.class);
    }

    @Test
    public void itemsOrWalletFailingRestartsApp() throws Exception {
        Field restarts = Game.class.getDeclaredField("restartCount"); // as in a fresh process
        restarts.setAccessible(true);
        restarts.setInt(null, 5);
        signIn();
        JSONArray items = (JSONArray) server.loaders().remove("itemsGetData");
        start();
        // Missing itemsGetData makes the screen start a new StartScreen and finish itself; the
        // intent it used is kept to open the next one.
        Intent restart = awaitStarted(StartScreen.class);
        assertTrue(screen.isFinishing());
        // The second round restores items but removes lagerGetData, which restarts as well, and
        // ItemLoader is left with no rows.
        server.loaders().put("itemsGetData", items).remove("lagerGetData");
        screen = open(StartScreen.class, restart).get();
        awaitStarted(StartScreen.class);
        assertTrue(screen.isFinishing() && ItemLoader.getInstance().getRows().isEmpty());
    }

    @Test
    public void refusedLocationWaitsForNextResume() throws Exception {
        // With fine location denied, the screen asks for it on create before any load.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        ActivityController<StartScreen> c = open(StartScreen.class, new Intent());
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Takes the permission screen off the started-activity queue so later awaitStarted checks
        // do not see it.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // Android's permission screen
        // A denial under request code 1 shows the missing-permission toast and starts no load.
        c.get().onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Game.context.getString(R.string.missingpermissionshint), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // After the grant, the next resume starts the one and only load, which ends at sign-in
        // because no session exists.
        c.pause().resume();
        awaitStarted(NewPlayerFB.class);
        assertEquals(1, server.requests("globalVarsGetData"));
    }

    @Test
    public void clockFarFromServerKeepsStartScreen() throws Exception {
        // An hour of skew is enough for the time check to halt start-up.
        server.clockSkew = 3600;
        signIn();
        start();
        awaitText(R.string.ladestat_checktime);
        // All seven loaders still finish, but idling afterwards must neither replace the checktime
        // text nor start another activity.
        await(StartScreenTest::loadersDone, "the seven loaders");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Game.context.getString(R.string.ladestat_checktime), text());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private void start() {
        screen = open(StartScreen.class, new Intent()).get();
    }

    private void awaitMain() throws InterruptedException {
        awaitStarted(MainActivity.class);
        await(StartScreenTest::loadersDone, "the seven loaders");
    }

    private void endVacation() {
        screen.findViewById(R.id.splash_stopurlaub).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_yes).performClick();
    }

    private String text() {
        return ((TextView) screen.findViewById(R.id.splash_loadingtext)).getText().toString();
    }

    /**
     * Formats the expected string with the given args, then polls until the loading text equals
     * it; the string doubles as the wait's description.
     */
    private void awaitText(int id, Object... args) throws InterruptedException {
        String expected = Game.context.getString(id, args);
        await(() -> text().equals(expected), expected);
    }

    /**
     * Waits for a showing dialog whose dlg_title equals the given title, then returns it so the
     * test can click its buttons.
     */
    private static Dialog awaitDialog(int title) throws InterruptedException {
        String expected = Game.context.getString(title);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_title)).getText().toString().equals(expected), expected);
        return ShadowDialog.getLatestDialog();
    }

    private JSONObject config() throws Exception {
        return server.data().getJSONObject("config");
    }

    /**
     * First entry of the server's players array; tests set its fields (banned, active, urlaubEnd,
     * pushToken, email) to steer the load and read them back to see what the app sent.
     */
    private JSONObject tester() {
        return server.data().optJSONArray("players").optJSONObject(0);
    }

    /**
     * Returns false at the first of the seven loaders that is not loaded, true only when all are.
     */
    private static boolean loadersDone() {
        for (BaseLoader<?> l : Arrays.asList(FaLoader.getInstance(), SgLoader.getInstance(), LogLoader.getInstance(),
                ContractLoader.getInstance(), FabLoader.getInstance(), SmLoader.getInstance(), LoanLoader.getInstance())) {
            if (!l.isLoaded()) return false;
        }
        return true;
    }
}

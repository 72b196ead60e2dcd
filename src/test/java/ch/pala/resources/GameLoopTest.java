/*
 * Robolectric tests that run the game's main loop in simulated time against the test server. They
 * cover pings, position updates, the tasks due at the full hour, inactivity, maintenance, logout,
 * restarts, language and font settings, and the background tracker service. Before each test the
 * clock jumps ahead and a receiver counts the game's local broadcasts by action. openMain gives
 * the device a GPS fix, signs in and follows StartScreen to MainActivity; play then advances the
 * main looper in fixed steps and lets each ping finish before time moves on.
 */
package ch.pala.resources;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.*;
import android.location.*;
import android.os.*;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.joda.time.DateTime;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.time.Duration;
import java.util.*;

import ch.pala.resources.activities.*;
import ch.pala.resources.dialogs.*;
import ch.pala.resources.services.ActivityRecognitionIntentService;
import ch.pala.resources.services.ResourcesService;
import ch.pala.resources.utilities.*;

/** Game loop and session. App, stand-in and joda's clock are instrumented: System.currentTimeMillis follows Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ch.pala.resources", "gameserver", "org.joda.time.DateTimeUtils"})
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // job1 first: the loop's first location sync comes once per process
public class GameLoopTest extends GameTestBase {
    // Static, so it keeps counting across the fresh instance JUnit makes for each test; the jump
    // grows with each run: one day, then two more, and so on.
    private static int runs;
    // Broadcasts heard in this test, keyed by action without the package prefix.
    private final Map<String, Integer> heard = new HashMap<>();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void clockAndEars() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 86_400_000L * ++runs); // a day on per test: the loop's stamps are static
        IntentFilter f = new IntentFilter();
        for (String a : new String[]{"mainUiElements", "allAdapters", "ee1", "indiincatmos", "indidecatmos"}) f.addAction("ch.pala.resources." + a);
        LocalBroadcastManager.getInstance(Game.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // substring(18) drops the 18 characters of "ch.pala.resources.", so
                // "ch.pala.resources.ee1" is counted as "ee1".
                heard.merge(i.getAction().substring(18), 1, Integer::sum);
            }
        }, f);
    }

    private int heard(String action) {
        return heard.getOrDefault(action, 0);
    }

    private long logged(String tag, String text) {
        // Counts the log lines under tag whose message starts with text; play matches the ping log
        // line against the server's count.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(text)).count();
    }

    /** A located player signs in; StartScreen hands over to the main screen. */
    private void openMain() throws Exception {
        Location fix = new Location("gps");
        fix.setLatitude(47.38);
        fix.setLongitude(8.54);
        fix.setAccuracy(8);
        shadowOf(Game.application.getSystemService(LocationManager.class)).setLastKnownLocation("gps", fix);
        Game.resetServices();
        signIn();
        ActivityController<StartScreen> start = open(StartScreen.class, new Intent());
        Intent next = awaitStarted(MainActivity.class);
        // The start screen is torn down before MainActivity opens with the Intent it started.
        start.pause().stop().destroy();
        main = (controller = open(MainActivity.class, next)).get();
    }

    /** Game time passes tick by tick, each ping sent handled before the clock moves on; stops at a new dialog of type until. */
    private Dialog play(long ms, boolean active, Class<?> until) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        // Each pass idles the main looper 2261 ms and the loop is timed by uptime, so 30 000 ms
        // makes 14 passes: 13 × 2261 = 29 393 is still short of the end, 14 × 2261 = 31 654 is
        // past it.
        for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2261));
            // Active play reports an interaction at every step, which keeps the inactivity dialog
            // away.
            if (active) main.onUserInteraction();
            // Blocks until the server has received every ping the game logged and each received
            // ping has been followed by an allAdapters broadcast, so no reply is left in flight
            // when the clock moves on.
            await(() -> server.requests("ping") >= logged("RES_GAM", "Ping Postdata fuss") && heard("allAdapters") >= server.requests("ping"), "pings");
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog newer than the one shown at the start, and of the type asked for, ends
            // play early; otherwise play returns null.
            if (d != before && until != null && until.isInstance(d)) return d;
        }
        return null;
    }

    private JSONObject config() throws Exception {
        return server.data().getJSONObject("config");
    }

    @Test
    public void job1LoopRunsWhileMainScreenIsInFront() throws Exception {
        // Puts the next full hour exactly 90 s ahead: it is the first hour mark at least 100 s
        // after now, and the clock is set 90 s before it, which still moves the clock forward by
        // at least 10 s.
        SystemClock.setCurrentTimeMillis(new DateTime(SystemClock.uptimeMillis() + 100_000).hourOfDay().roundCeilingCopy().getMillis() - 90_000);
        ShadowTelephonyManager phone = shadowOf(Game.application.getSystemService(TelephonyManager.class));
        phone.setSimOperatorName("Netz A");
        Auth.setSignInAccount(new GoogleSignInAccount("g1", "tester@example.org", "Tester"));
        openMain();
        PlayerWallet.getInstance().addCredits(5);
        play(30_000, true, null);
        assertTrue(Game.getPrefString("wallet", "").contains("250005"));
        // At least as many main-UI broadcasts as play's 14 steps, and play time close to the 30 s
        // played.
        assertTrue(heard("mainUiElements") >= 14 && PlayerData.getInstance().getPlayTime() >= 29_000);
        // Joined into one string so that a failure shows all three values: 2 pings and 1 position
        // update in 31.6 s, and the carrier read from the SIM.
        assertEquals("2 1 Netz A", server.requests("ping") + " " + server.requests("positionUpdate") + " " + GameSession.androidCarrier);

        // The rename is made on the server only; the client still shows "Tester" after 30 s and
        // shows "Neu" only once the full hour has passed.
        post("changeName", "hsaH=" + Game.getPrefString("hsaH", "") + "&name=Neu");
        phone.setSimOperatorName("Netz B");
        Game.getSyncTask().addEventProgress(R.string.event_casino_fullhouse, 2);
        play(30_000, true, null);
        assertEquals("Tester", PlayerData.getInstance().getUsername());
        // The two plays before this one took 63 308 ms, under the 90 s that were left; this play's
        // 18 steps bring the total to 104 006 ms.
        play(40_000, true, null); // past the full hour: the daily tasks run again
        assertEquals("Neu Netz B 1 0", PlayerData.getInstance().getUsername() + " " + GameSession.androidCarrier + " "
                + server.requests("positionUpdate") + " " + logged("Games", "event Casino: Full House +2"));
        // Within 220 s more, the second position update has gone out and the Full House progress
        // of 2 has been logged once.
        play(220_000, true, null);
        assertEquals("2 1", server.requests("positionUpdate") + " " + logged("Games", "event Casino: Full House +2"));
        play(85 * 60_000, true, null);
        // Over 85 minutes of active play the ee1 broadcast must come, but fewer than 30 times.
        assertTrue(heard("ee1") > 0 && heard("ee1") < 30);
    }

    @Test
    public void job2PingReportsAndTakesTheServersState() throws Exception {
        Auth.setSignInAccount(new GoogleSignInAccount("g1", "tester@example.org", "Tester"));
        openMain();
        Game.putPrefFloat("trD1", 1200.7f); // as the tracker service leaves them; trD2 stays 0
        Game.putPrefFloat("trD3", 350);
        // The server's record puts the player at latitude 47.0 with the last ping an hour ago,
        // 0.38° south of the 47.38 fix.
        server.data().getJSONArray("players").getJSONObject(0).put("lat", 47.0).put("lon", 8.54).put("lastPing", SystemClock.uptimeMillis() / 1000 - 3600);
        play(16_000, true, null);
        JSONObject me = new JSONArray(post("playerGetData", "hsaH=" + Game.getPrefString("hsaH", ""))).getJSONObject(0);
        PlayerData p = PlayerData.getInstance();
        // trD1 goes out as the whole number 1200 and trD3 as 350, trD2 is left out because it is
        // 0, and both stored values are back at 0 once sent.
        assertEquals("1200 350 false 0.0", me.getLong("trD1") + " " + me.getLong("trD3") + " " + me.has("trD2") + " " + (Game.getPrefFloat("trD1", -1) + Game.getPrefFloat("trD3", -1)));
        assertEquals(p.getPosition().getLatitude(), me.getDouble("lat"), 1e-9);
        assertEquals(1, logged("Games", "event Wanderer +1200"));
        assertTrue(Math.abs(Game.getTimeOffset()) < 2000);
        // 0.38° of latitude at about 111.2 km per degree is 42.3 km covered in the hour since the
        // last ping, so 42 within 1.
        assertEquals(42, p.getSpeed(), 1);
        // The player's times come from the server's record: both server time and GPS time equal
        // lastPing, and track time is lastPing minus signedIn.
        assertEquals(me.getLong("lastPing") + " " + me.getLong("lastPing") + " " + me.getLong("lastStats") + " " + (me.getLong("lastPing") - me.getLong("signedIn")) + " 25 10",
                p.getServerTime() + " " + p.getLastGpsTime() + " " + p.getLastStatTime() + " " + p.getTrackTime() + " " + p.getVehicleSpeed() + " " + p.getThreshold());
        // The threshold of 10 lies above the player's level, so the atmosphere indicator is
        // switched on once and the mode is 1.
        assertEquals("1 0 1 false", heard("indiincatmos") + " " + heard("indidecatmos") + " " + Utils.getAtmosphereMode() + " " + Game.getGameData().getConfigValue("maintenance"));
    }

    @Test
    public void pingRulesThresholdClockAndSecondDevice() throws Exception {
        openMain();
        config().put("trackerThreshold", "3"); // the player's level
        play(16_000, true, null);
        config().put("trackerThreshold", "2");
        play(16_000, true, null);
        // At level 3, neither threshold 3 nor threshold 2 is above the level: the mode ends at 0,
        // after one decrease broadcast and no increase broadcast.
        assertEquals("0 1 0", heard("indiincatmos") + " " + heard("indidecatmos") + " " + Utils.getAtmosphereMode());
        server.clockSkew = -295;
        // The cheat dialog's limit lies between 295 and 310 s of skew: 295 s brings no dialog, 310
        // s does.
        assertNull(play(16_000, true, TimeCheatDialog.class));
        server.clockSkew = -310;
        assertNotNull(play(16_000, true, TimeCheatDialog.class));
        // A new login for the same account elsewhere; the next ping within 16 s must close the
        // game and show the double-device toast.
        post("playerLogin", "userEmail=tester%40example.org&userPass=" + Utils.hashPassword("geheim123")); // signed in elsewhere
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        await(main::isFinishing, "game closed");
        assertEquals(main.getString(R.string.doubledevice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pingMaintenanceLogsOutAtOnce() throws Exception {
        openMain();
        GameState state = Game.getGameData();
        config().put("maintenance", "true");
        play(16_000, true, null);
        // Maintenance ends the session at the next ping: the start screen opens as a new task over
        // a cleared one, the game state is replaced and the token is dropped.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, awaitStarted(StartScreen.class).getFlags());
        assertTrue(main.isFinishing() && state != Game.getGameData() && Game.getPrefString("hsaH", null) == null);
    }

    @Test
    public void job3InactivityDialogOnceUntilConfirmed() throws Exception {
        openMain();
        long start = SystemClock.uptimeMillis();
        Dialog d = play(40 * 60_000, false, InactivityDialog.class);
        // The first dialog came only after more than 30 minutes without interaction.
        assertTrue(SystemClock.uptimeMillis() - start > 30 * 60_000);
        d.findViewById(R.id.dlg_yes).performClick();
        // Once confirmed, the next 29 quiet minutes bring no dialog, the 10 minutes after them do,
        // and 62 s without an answer close the game.
        assertNull(play(29 * 60_000, false, InactivityDialog.class));
        assertNotNull(play(10 * 60_000, false, InactivityDialog.class));
        play(62_000, false, null); // not confirmed: the game closes
        assertTrue(main.isFinishing());
    }

    @Test
    public void job4LogoutDropsTheSession() throws Exception {
        openMain();
        GameState state = Game.getGameData();
        File cached = new File(main.getCacheDir(), "page.html");
        // Both exist before the logout, so their removal below is caused by it.
        assertTrue(cached.createNewFile() && Game.getDbHelper().get("protocol_refresh") != null);
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_yes).performClick();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, awaitStarted(StartScreen.class).getFlags());
        int ticks = heard("mainUiElements");
        play(10_000, false, null);
        // No main-UI broadcast in 10 s: the loop stopped with the logout.
        assertEquals(ticks, heard("mainUiElements"));
        assertTrue(main.isFinishing() && !cached.exists() && !ItemLoader.getInstance().isLoaded() && state != Game.getGameData());
        // The deleted store, no token and an empty username give "null null ".
        assertEquals("null null ", Game.getDbHelper().get("protocol_refresh") + " " + Game.getPrefString("hsaH", null) + " " + PlayerData.getInstance().getUsername());
        open(StartScreen.class, new Intent());
        // With the session gone, the start screen leads to the new-player screen.
        awaitStarted(NewPlayerFB.class);
    }

    @Test
    public void job5LanguageAndFontSizeChangeTheTextsConfiguration() {
        // Pairs of a code that is set and a code whose new Locale language the configuration must
        // then show, so "jp" must end as "ja" and "pt_BR" as "en".
        String[] codes = {"id", "in", "zh-rTW", "zh", "jp", "ja", "pt_BR", "en", "de_CH", "de"};
        for (int i = 0; i < codes.length; i += 2) {
            Game.setLanguage(codes[i]);
            assertEquals(codes[i], new Locale(codes[i + 1]).getLanguage(), Game.context.getResources().getConfiguration().getLocales().get(0).getLanguage());
        }
        // Font size indexes 0 to 5; index 5 gives 0.85, the same as index 1.
        float[] scales = {0.7f, 0.85f, 1f, 1.15f, 1.3f, 0.85f};
        for (int i = 0; i < scales.length; i++) {
            Game.setFontSize(i);
            assertEquals(scales[i], Game.context.getResources().getConfiguration().fontScale, 1e-6f);
        }
    }

    @Test
    public void job6RestartAppFourTimesThenEndsTheProcess() throws Exception {
        // Four restarts each reopen the start screen with the process alive; the fifth kills the
        // process and opens nothing.
        for (int i = 0; i < 4; i++) {
            Game.restartApp();
            awaitStarted(StartScreen.class);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Game.restartApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNull(shadowOf(Game.application).getNextStartedActivity());
    }

    @Test
    public void job7TrackerServiceRunsWhileMainScreenIsStopped() throws Exception {
        openMain();
        String background = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        shadowOf(Game.application).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, background);
        controller.pause().stop(); // option off
        Game.putPrefBoolean("opt_trackerservice", true);
        shadowOf(Game.application).denyPermissions(background);
        // With the background permission denied, stopping the screen asks for that permission
        // instead of starting the service.
        controller.restart().resume().pause().stop(); // a permission missing: asked for
        assertNull(shadowOf(Game.application).getNextStartedService());
        assertEquals(background, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Game.application).grantPermissions(background);
        controller.restart().resume().pause().stop();
        Intent service = shadowOf(Game.application).getNextStartedService();
        // Runs the started service once, so that resuming the screen has a running service to
        // stop.
        Robolectric.buildService(ResourcesService.class, service).create().startCommand(0, 1);
        controller.restart().resume();
        assertEquals(service.getComponent(), shadowOf(Game.application).getNextStoppedService().getComponent());
        assertEquals(ResourcesService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void job8TrackerServiceRecordsTravelsAndPingsThem() throws Exception {
        dropLocationHelper();
        openMain();
        play(5_000, true, null);
        shadowOf(Game.application).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Game.putPrefBoolean("opt_trackerservice", true);
        controller.pause().stop();
        ServiceController<ResourcesService> service = Robolectric.buildService(ResourcesService.class, shadowOf(Game.application).getNextStartedService()).create().startCommand(0, 1);
        ShadowLocationManager locations = shadowOf(Game.application.getSystemService(LocationManager.class));
        Location a = new Location("gps"), b = new Location("gps");
        a.setLatitude(47.38);
        // b lies 300 m north of a: 300 / 111 200 degrees, at about 111.2 km per degree of
        // latitude.
        b.setLatitude(47.38 + 300 / 111_200.0);
        locations.simulateLocation(a);
        // Type 2 (on foot) is reported at 80 % confidence against type 3 at 20 %; after the
        // recognition service runs, the movement type must be 2.
        assertTrue(ActivityRecognitionClient.detected(Game.application, new ActivityRecognitionResult(Arrays.asList(new DetectedActivity(2, 80), new DetectedActivity(3, 20)))));
        Robolectric.buildService(ActivityRecognitionIntentService.class, shadowOf(Game.application).getNextStartedService()).create().startCommand(0, 1);
        await(() -> Game.getMovementType() == 2, "on foot");
        b.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); // the tracker takes a fix at most every 5 s
        locations.simulateLocation(b);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, Game.getPrefFloat("trD1", 0), 1);
        int pings = server.requests("ping");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The await needs both a new ping from the service within 15 s and trD1 back at 0, and the
        // server then holds the 300 m.
        await(() -> server.requests("ping") > pings && Game.getPrefFloat("trD1", -1) == 0, "the service's ping");
        JSONObject me = new JSONArray(post("playerGetData", "hsaH=" + Game.getPrefString("hsaH", ""))).getJSONObject(0);
        assertEquals(300, me.getLong("trD1"), 1);
        service.destroy();
    }
}

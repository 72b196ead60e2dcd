package ch.pala.resources;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import ch.pala.resources.utilities.ServerConfig;
import ch.pala.resources.utilities.Utils;
import gameserver.GameServer;

/** Runs each test against a fresh game-server stand-in, with location permission granted. */
@DoNotInstrument // await times out on the real clock, also in tests that instrument the app for Robolectric's clock
public abstract class GameTestBase {
    protected GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(0);
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ServerConfig.SERVER_PROPERTY);
    }

    /** Game's location helper outlives the Application of an earlier test: the next use makes one for this test's. */
    protected static void dropLocationHelper() throws Exception {
        java.lang.reflect.Field tracker = Game.class.getDeclaredField("locationHelper");
        tracker.setAccessible(true);
        tracker.set(null, null);
    }

    /** Signs the seeded player in as NewPlayerFB does and stores the session token. */
    protected void signIn() throws Exception {
        Game.putPrefString("hsaH", post("playerLogin", "userEmail=tester%40example.org&userPass="
                + URLEncoder.encode(Utils.hashPassword("geheim123"), "UTF-8")));
    }

    /** A form POST to the stand-in from outside the app; returns the reply body. */
    protected String post(String name, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/2760/" + name + ".php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    protected static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
    }

    /** Waits for the next activity the app starts and checks that it is of the given type. */
    protected static Intent awaitStarted(Class<? extends Activity> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                type.getSimpleName());
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Runs the main looper until done holds (replies arrive on it), at most 30 s. */
    protected static void await(BooleanSupplier done, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

/*
 * Exercises the PlaceHQ map screen after loading the player, the settings and the facilities.
 * start() opens the screen and waits until the map has a size, because every pixel-to-point
 * projection depends on the layout. touch turns map-local pixels into window coordinates and sends
 * them through the decor view, as a real finger would. at and circles read layers by index: 6
 * holds the HQ marker, 4 the reach circle and 5 the facility markers. close runs after each test;
 * failedBuildHidesProgress also calls it itself to start a second screen.
 */
package ch.pala.resources.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.FaLoader;
import ch.pala.resources.Game;
import ch.pala.resources.GameState;
import ch.pala.resources.GameTestBase;
import ch.pala.resources.R;
import ch.pala.resources.data.Colony;
import ch.pala.resources.dialogs.ProgressDialog;
import ch.pala.resources.map.HqMarkerOverlay;
import ch.pala.resources.map.MapView;
import ch.pala.resources.map.MarkerOverlay;
import ch.pala.resources.map.core.model.GeoPoint;
import ch.pala.resources.map.view.layer.MapLayer;
import ch.pala.resources.map.view.layer.overlay.CircleLayer;

/** PlaceHQ started as Android starts it once the player, the settings and the facilities are loaded. */
@RunWith(RobolectricTestRunner.class)
public class PlaceHQTest extends GameTestBase {
    /**
     * The map centres on PLAYER, a few dozen metres from the stored HQ.
     */
    private static final GeoPoint HQ = new GeoPoint(47.3769, 8.5417), PLAYER = new GeoPoint(47.3772, 8.5420);
    private ActivityController<PlaceHQ> screen;
    private MapView map;

    private PlaceHQ start() throws Exception {
        Game.resetServices();
        Game.setPlayerPosition(PLAYER);
        signIn();
        GameState data = Game.getGameData();
        data.getPlayerData().load();
        data.getSettingsLoader().load(null);
        data.getFaLoader().load(false, "test");
        // The three loads run asynchronously, and PlaceHQ reads all of them when it is created.
        await(() -> data.getPlayerData().isLoaded() && data.getSettingsLoader().isLoaded() && data.getFaLoader().isLoaded(), "loading");
        screen = open(PlaceHQ.class, new Intent());
        // The MapView is the first child of the container in the layout.
        map = (MapView) ((ViewGroup) screen.get().findViewById(R.id.mapview_hq)).getChildAt(0);
        // Until layout the width is zero and the projections have nothing to map onto.
        await(() -> map.getWidth() > 0, "layout");
        return screen.get();
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
        Game.setPlayerPosition(null);
    }

    /** A finger on the window at the map's pixel (x, y). */
    private void touch(int action, float x, float y) {
        int[] at = new int[2];
        map.getLocationInWindow(at);
        // Map-local pixels plus the map's offset in the window give window coordinates for the
        // decor view.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x + at[0], y + at[1], 0);
        screen.get().getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
        // Runs the work each touch posts before the next event arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the HQ 60 m south: Sägewerk Nord (1460 m north) leaves its reach, the Steinbruch (1540 m south) enters it. */
    private GeoPoint dragHq() {
        PointF hq = map.getMapViewProjection().toPixels(HQ);
        // Pressing 5 px off the marker still grabs it; the move then goes in two 30 px steps.
        touch(MotionEvent.ACTION_DOWN, hq.x + 5, hq.y + 5);
        touch(MotionEvent.ACTION_MOVE, hq.x, hq.y + 30);
        touch(MotionEvent.ACTION_MOVE, hq.x, hq.y + 60);
        touch(MotionEvent.ACTION_UP, hq.x, hq.y + 60);
        // The point under the release pixel; the int cast truncates, which assertNear's tolerance
        // covers.
        return map.getMapViewProjection().fromPixels((int) hq.x, (int) (hq.y + 60));
    }

    private List<GeoPoint> at(int layer) {
        List<GeoPoint> points = new ArrayList<>();
        for (MapLayer l : map.getLayerManager().getLayers(layer)) points.add(l.getLocation());
        return points;
    }

    /** The colours of the circles a facility's marker draws: its dot, then the ring of a boosted one. */
    private List<Integer> circles(long id) {
        List<Integer> colors = new ArrayList<>();
        // A Canvas that records each circle's paint colour instead of drawing it.
        Canvas canvas = new Canvas() {
            @Override
            public void drawCircle(float x, float y, float r, Paint paint) {
                colors.add(paint.getColor());
            }
        };
        for (MapLayer l : map.getLayerManager().getLayers(5)) {
            if (((MarkerOverlay) l).getId() == id) l.draw(canvas, map.getMapViewProjection());
        }
        return colors;
    }

    private static void assertNear(GeoPoint expected, GeoPoint actual) {
        // A 1.5 m tolerance absorbs rounding to whole pixels.
        assertEquals(0, expected.distanceTo(actual), 1.5);
    }

    @Test
    public void opensMapOnPlayerWithHqAndFacilities() throws Exception {
        PlaceHQ a = start();
        PointF centre = map.getMapViewProjection().toPixels(PLAYER);
        // The player's position sits within one pixel of the map's centre.
        assertEquals(map.getWidth() / 2f, centre.x, 1);
        assertEquals(map.getHeight() / 2f, centre.y, 1);
        assertTrue(map.getLayerManager().getLayers(6).get(0) instanceof HqMarkerOverlay);
        assertTrue(map.getLayerManager().getLayers(4).get(0) instanceof CircleLayer);
        for (GeoPoint p : at(6)) assertNear(HQ, p);
        for (GeoPoint p : at(4)) assertNear(HQ, p);
        List<Long> ids = new ArrayList<>();
        for (MapLayer l : map.getLayerManager().getLayers(5)) ids.add(((MarkerOverlay) l).getId());
        assertEquals(List.of(101L, 102L, 103L), ids);
        assertTrue(((TextView) a.findViewById(R.id.placementhint)).getText().toString().contains(" 80 m "));
        // Build stays disabled until the HQ has been moved.
        assertFalse(a.findViewById(R.id.placehq_but_build).isEnabled());
    }

    @Test
    public void draggingMovesHqAndCountsFacilitiesInReach() throws Exception {
        PlaceHQ a = start();
        GeoPoint moved = dragHq();
        assertTrue(at(6).stream().anyMatch(p -> p.distanceTo(moved) < 1.5));
        assertTrue(at(4).stream().anyMatch(p -> p.distanceTo(moved) < 1.5));
        assertEquals("Betroffene Förderanlagen: 1", ((TextView) a.findViewById(R.id.hq_affectedFAtext)).getText().toString());
        // After the drag, facility 102 is drawn in the in-reach colour and 101 no longer is.
        assertEquals(Color.rgb(255, 200, 0), (int) circles(102).get(0));
        assertNotEquals(Color.rgb(255, 200, 0), (int) circles(101).get(0));
        assertTrue(a.findViewById(R.id.placehq_but_build).isEnabled());
        // a finger far from the HQ pans the map and leaves the HQ where it is
        PointF far = map.getMapViewProjection().toPixels(HQ);
        GeoPoint before = map.getMapViewProjection().fromPixels(10, 10);
        // A press 120 px from the HQ misses its grab area, so the gesture pans the map instead.
        touch(MotionEvent.ACTION_DOWN, far.x + 120, far.y);
        touch(MotionEvent.ACTION_MOVE, far.x + 150, far.y);
        // Panning shows as a changed longitude under the fixed pixel (10, 10).
        assertNotEquals(before.getLongitude(), map.getMapViewProjection().fromPixels(10, 10).getLongitude(), 1e-6);
        assertTrue(at(6).stream().anyMatch(p -> p.distanceTo(moved) < 1.5));
    }

    @Test
    public void buildStoresHqAndBoostsFacilitiesInReach() throws Exception {
        PlaceHQ a = start();
        GeoPoint moved = dragHq();
        a.findViewById(R.id.placehq_but_build).performClick();
        // The screen finishes only after the server accepts the build.
        await(a::isFinishing, "screen closed");
        assertEquals("Hauptquartier platziert", ShadowToast.getTextOfLatestToast());
        assertNear(moved, Game.getGameData().getPlayerData().getHqPosition());
        String record = post("playerGetData", "hsaH=" + Game.getPrefString("hsaH", ""));
        assertEquals(moved.getLatitude(), new JSONArray(record).getJSONObject(0).getDouble("hqLat"), 1e-9);
        for (GeoPoint p : at(6)) assertNear(moved, p);
        FaLoader fa = Game.getGameData().getFaLoader();
        Colony nord = fa.getFa(101), stein = fa.getFa(102), erz = fa.getFa(103);
        // Nord falls from level 1.5 to 1 and its production is divided by 1.5. The Steinbruch
        // rises to 1.5 with 27. Region 1 produces the sum of both, and region 2 only the 9 of
        // facility 103.
        assertEquals(1, nord.getLevel(), 1e-9);
        assertEquals(25 / 1.5, nord.getProduction(), 1e-9);
        assertEquals(1.5, stein.getLevel(), 1e-9);
        assertEquals(27, stein.getProduction(), 1e-9);
        assertEquals(9, erz.getProduction(), 1e-9);
        assertEquals(25 / 1.5 + 27, fa.getRegion(1).getProduction(), 1e-9);
        assertEquals(460, fa.getRegion(1).getStorage(), 1e-9);
        assertEquals(9, fa.getRegion(2).getProduction(), 1e-9);
        // A boosted facility draws its dot plus a ring: two circles for 102, one each for the
        // others.
        assertEquals(List.of(1, 2, 1), List.of(circles(101).size(), circles(102).size(), circles(103).size()));
        // The locally cached facility list under "fa" carries the new production as well.
        assertEquals(27, new JSONArray(Game.getPrefString("fa", "")).getJSONObject(1).getDouble("p"), 1e-9);
    }

    @Test
    public void failedBuildHidesProgress() throws Exception {
        PlaceHQ a = start();
        dragHq();
        // An invalid session makes the server refuse the build: the progress dialog closes and the
        // screen stays open.
        Game.putPrefString("hsaH", "expired");
        a.findViewById(R.id.placehq_but_build).performClick();
        ProgressDialog refused = (ProgressDialog) ShadowDialog.getLatestDialog();
        await(() -> !refused.isShowing(), "refused reply");
        assertFalse(a.isFinishing());
        // Tears down and reopens within the same test; with the server stopped, the request gets
        // no answer at all.
        close();
        a = start();
        dragHq();
        server.stop();
        a.findViewById(R.id.placehq_but_build).performClick();
        ProgressDialog unanswered = (ProgressDialog) ShadowDialog.getLatestDialog();
        await(() -> !unanswered.isShowing(), "no reply");
        assertFalse(a.isFinishing());
        assertEquals(Game.context.getString(R.string.verbindungsfehler), ShadowToast.getTextOfLatestToast());
        // After the failure nothing has changed: both buttons work, the HQ is where it was and 101
        // keeps level 1.5.
        assertTrue(a.findViewById(R.id.placehq_but_build).isEnabled() && a.findViewById(R.id.placehq_but_cancel).isEnabled());
        assertNear(HQ, Game.getGameData().getPlayerData().getHqPosition());
        assertEquals(1.5, Game.getGameData().getFaLoader().getFa(101).getLevel(), 1e-9);
    }

    @Test
    public void cancelClosesTheScreenAndFreesTheMap() throws Exception {
        PlaceHQ a = start();
        a.findViewById(R.id.placehq_but_cancel).performClick();
        assertTrue(a.isFinishing());
        screen.pause().stop().destroy();
        // Cleared so that close does not destroy the screen a second time.
        screen = null;
        PointF hq = map.getMapViewProjection().toPixels(HQ);
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, hq.x, hq.y, 0);
        map.dispatchTouchEvent(e); // the shared map, as the scanner shows it next
        // A touch on the HQ after destroy must not put the map back into HQ place mode.
        assertFalse(map.isHQPlaceMode() || a.findViewById(R.id.placehq_but_build).isEnabled());
    }
}

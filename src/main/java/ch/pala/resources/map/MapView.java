/*
 * Provides one shared view, created by prepare, that draws its layers around a centre point using
 * a fixed-scale equirectangular projection. LayerManager keeps the layer lists in a TreeMap keyed
 * by level. onDraw therefore paints level 4 (HQ range), 5 (facilities) and 6 (HQ) in ascending
 * order, and adding to a Layers list links the layer to this view. Dragging moves the centre.
 * While resumeMap has the local receiver registered, a "refreshMap" broadcast rebuilds the
 * facility markers and redraws; the resumed flag pairs resumeMap with pauseMap.
 */
package ch.pala.resources.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import ch.pala.resources.Game;
import ch.pala.resources.PlayerData;
import ch.pala.resources.data.Colony;
import ch.pala.resources.map.core.graphics.MapPaint;
import ch.pala.resources.map.core.graphics.PaintStyle;
import ch.pala.resources.map.core.model.GeoPoint;
import ch.pala.resources.map.view.layer.MapLayer;
import ch.pala.resources.map.view.layer.overlay.CircleLayer;
import ch.pala.resources.map.view.platform.graphics.PaintFactory;

/** The scanner map: draws its layers (circles, markers; no tiles) around its centre, equirectangular. */
public class MapView extends View {
    /** The fixed scale: one dp on the screen is this many metres. */
    public static final double METERS_PER_DP = 1d;
    /**
     * Metres per degree along a great circle: 6371000 × π / 180 ≈ 111195 m.
     */
    private static final double METERS_PER_DEGREE = GeoPoint.EARTH_RADIUS * Math.PI / 180d;

    /**
     * Stays null until prepare first runs.
     */
    private static MapView instance;

    private final LayerManager layerManager = new LayerManager(this);
    private final Projection projection = new Projection();
    private GeoPoint center;
    private boolean hqPlaceMode, resumed;
    private float lastX, lastY;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the facility layer is rebuilt here; the HQ layers stay as prepare left them.
            fillFacilities();
            invalidate();
        }
    };

    public MapView(Context context) {
        super(context);
    }

    public static MapView getInstance() {
        return instance;
    }

    /** Creates the shared map on first use and fills its layers from the game data. */
    public static void prepare() {
        if (instance == null) {
            // The view holds the application context, so the static field keeps no screen's
            // context alive.
            instance = new MapView(Game.application);
        }
        // Every call rebuilds the HQ and facility layers, even when the instance already existed.
        instance.fillHq();
        instance.fillFacilities();
        instance.invalidate();
    }

    /** Layer 4 the HQ's range circle, layer 6 the HQ. */
    private void fillHq() {
        PlayerData player = Game.getGameData().getPlayerData();
        // The fill uses alpha 50 and the outline alpha 255, both in the same colour; MapPaint
        // turns the stroke width 2 into 2 dp.
        CircleLayer circle = new CircleLayer(player.getHqPosition(), (float) player.getHqRange(),
                paint(PaintFactory.INSTANCE.createColor(50, 62, 143, 30), 0, PaintStyle.FILL),
                paint(PaintFactory.INSTANCE.createColor(255, 62, 143, 30), 2, PaintStyle.STROKE));
        // Clearing before adding keeps exactly one circle and one HQ marker in these layers across
        // repeated prepare calls.
        layerManager.getLayers(4).clear();
        layerManager.getLayers(4).add(circle);
        layerManager.getLayers(6).clear();
        layerManager.getLayers(6).add(new HqMarkerOverlay(player.getHqId(), player.getHqLevel(), player.getHqName(),
                player.getHqColor(), player.getHqPosition(), circle, this, player.getHqFlag()));
        // The map is centred on the player only the first time, so later calls keep wherever the
        // user has panned.
        if (center == null) {
            center = player.getPosition();
        }
    }

    /** Layer 5: one marker per facility; the HQ boosts any of the player's facilities in its reach. */
    private void fillFacilities() {
        // Markers are rebuilt from scratch; each facility gets a new marker and keeps a reference
        // to it through setMarker.
        layerManager.getLayers(5).clear();
        for (Colony fa : Game.getGameData().getFaLoader().getRows()) {
            // Every marker is created influenceable and carries the facility's level, which
            // decides whether the boost ring is drawn.
            MarkerOverlay marker = new MarkerOverlay(fa.getId(), fa.getPosition(), fa.getLevel(), true);
            fa.setMarker(marker);
            layerManager.getLayers(5).add(marker);
        }
    }

    private static MapPaint paint(int color, int strokeWidth, PaintStyle style) {
        MapPaint paint = PaintFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    public Projection getMapViewProjection() {
        return projection;
    }

    public void setCenter(GeoPoint center) {
        this.center = center;
        invalidate();
    }

    /** In HQ place mode the facility markers show whether the HQ being placed influences them. */
    public void setHQPlaceMode(boolean hqPlaceMode) {
        this.hqPlaceMode = hqPlaceMode;
        invalidate();
    }

    public boolean isHQPlaceMode() {
        return hqPlaceMode;
    }

    /** Listens for facility changes ("refreshMap") while the map is shown. */
    public void resumeMap() {
        // The flag prevents registering the same receiver twice when resumeMap is called again.
        if (!resumed) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter("ch.pala.resources.refreshMap"));
            resumed = true;
        }
        invalidate();
    }

    public void pauseMap() {
        // Only unregisters what resumeMap registered, and resets the flag so a later resumeMap
        // registers again.
        if (resumed) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
            resumed = false;
        }
    }

    /** Dragging pans the map. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // Returning true on the down event makes the view receive the move events that
                // follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Both pixel positions are converted around the current centre, and the centre
                // moves by their geographic difference so the map follows the finger. For example,
                // dragging 100 px right at density 2 and latitude 0 is 50 m, about 0.00045° of
                // longitude, so the centre moves west.
                GeoPoint from = projection.fromPixels(lastX, lastY), to = projection.fromPixels(event.getX(), event.getY());
                // fromPixels returns null before layout or without a centre; the drag step is then
                // skipped, but the last point still updates.
                if (from != null && to != null) {
                    setCenter(new GeoPoint(center.getLatitude() + from.getLatitude() - to.getLatitude(),
                            center.getLongitude() + from.getLongitude() - to.getLongitude()));
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is painted first; without a centre nothing else is drawn, since the
        // projection needs one.
        canvas.drawColor(Color.rgb(24, 40, 32));
        if (center == null) {
            return;
        }
        // TreeMap values come in ascending key order, which gives the drawing order by level.
        for (Layers layers : layerManager.levels.values()) {
            for (MapLayer layer : layers) {
                layer.draw(canvas, projection);
            }
        }
    }

    /** The layer lists by level; higher levels are drawn on top. */
    public static class LayerManager {
        private final MapView map;
        private final Map<Integer, Layers> levels = new TreeMap<>();

        LayerManager(MapView map) {
            this.map = map;
        }

        /**
         * The list for a level is created empty on first request, so callers can clear and add
         * without checking.
         */
        public Layers getLayers(int level) {
            Layers layers = levels.get(level);
            if (layers == null) {
                layers = new Layers(map);
                levels.put(level, layers);
            }
            return layers;
        }
    }

    public static class Layers extends ArrayList<MapLayer> {
        private final MapView map;

        Layers(MapView map) {
            this.map = map;
        }

        @Override
        public boolean add(MapLayer layer) {
            // Linking each layer to this view lets MarkerOverlay read the HQ place mode and lets
            // requestRedraw invalidate the map.
            layer.setMapView(map);
            return super.add(layer);
        }
    }

    /** Equirectangular projection around the map centre, at METERS_PER_DP. */
    public class Projection {
        private double metersPerPixel() {
            // At density 2, one pixel covers 0.5 m with METERS_PER_DP at 1.
            return METERS_PER_DP / getResources().getDisplayMetrics().density;
        }

        /** The point under a pixel, or null while the map has no size or centre. */
        public GeoPoint fromPixels(float x, float y) {
            if (getWidth() == 0 || getHeight() == 0 || center == null) {
                return null;
            }
            // These are degrees per pixel. Longitude is stretched by 1 / cos(latitude) because
            // meridians converge. Screen y grows downward, so latitude falls as y rises.
            double deg = metersPerPixel() / METERS_PER_DEGREE;
            return new GeoPoint(center.getLatitude() - (y - getHeight() / 2f) * deg,
                    center.getLongitude() + (x - getWidth() / 2f) * deg / Math.cos(Math.toRadians(center.getLatitude())));
        }

        public PointF toPixels(GeoPoint point) {
            // Pixels per degree, the inverse of fromPixels: at density 2 a point 0.001° north of
            // the centre lies about 222 px above it. A centre is required; onDraw returns before
            // drawing when there is none.
            double px = METERS_PER_DEGREE / metersPerPixel();
            return new PointF((float) (getWidth() / 2f + (point.getLongitude() - center.getLongitude()) * px * Math.cos(Math.toRadians(center.getLatitude()))),
                    (float) (getHeight() / 2f - (point.getLatitude() - center.getLatitude()) * px));
        }

        public float metersToPixels(double meters) {
            // At density 2, a radius of 100 m becomes 200 px.
            return (float) (meters / metersPerPixel());
        }

        public float dpToPixels(float dp) {
            return dp * getResources().getDisplayMetrics().density;
        }
    }
}

/*
 * Draws one facility on the MapView as a 6 dp dot, built by MapView.fillFacilities for layer 5.
 * The dot changes from light grey to amber only while influenced is set and the linked map is in
 * HQ place mode. A green ring 3 dp outside the dot marks a level above 1. Level and influence are
 * read only in draw, so changes show at the next redraw.
 */
package ch.pala.resources.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import ch.pala.resources.map.core.graphics.MapPaint;
import ch.pala.resources.map.core.graphics.PaintStyle;
import ch.pala.resources.map.core.model.GeoPoint;
import ch.pala.resources.map.view.layer.MapLayer;
import ch.pala.resources.map.view.platform.graphics.PaintFactory;

/** A facility's marker: a dot, ringed while its HQ boost level is above 1. */
public class MarkerOverlay extends MapLayer {
    private static final int COLOR = Color.rgb(230, 230, 230), BOOSTED = Color.rgb(62, 143, 30), INFLUENCED = Color.rgb(255, 200, 0);

    private final long id;
    private final GeoPoint position;
    private final boolean influenceable;
    private double level;
    private boolean influenced;
    private final MapPaint dot = PaintFactory.INSTANCE.createPaint(), ring = PaintFactory.INSTANCE.createPaint();

    public MarkerOverlay(long id, GeoPoint position, double level, boolean influenceable) {
        this.id = id;
        this.position = position;
        this.level = level;
        this.influenceable = influenceable;
        dot.setStyle(PaintStyle.FILL);
        ring.setStyle(PaintStyle.STROKE);
        // MapPaint takes this width in dp, so the ring is 3 dp thick.
        ring.setStrokeWidth(3);
        ring.setColor(BOOSTED);
    }

    public long getId() {
        return id;
    }

    @Override
    public GeoPoint getLocation() {
        return position;
    }

    /** Whether the HQ's reach can boost this facility. */
    public boolean isInfluenceable() {
        return influenceable;
    }

    /** Marks the facility as within reach of the HQ being placed. */
    public void setInfluenced(boolean influenced) {
        this.influenced = influenced;
    }

    public void setLevel(double level) {
        this.level = level;
    }

    @Override
    public void draw(Canvas canvas, MapView.Projection projection) {
        PointF p = projection.toPixels(position);
        float r = projection.dpToPixels(6);
        // A marker not yet added to a layer list has no map and keeps the plain colour.
        dot.setColor(influenced && getMapView() != null && getMapView().isHQPlaceMode() ? INFLUENCED : COLOR);
        canvas.drawCircle(p.x, p.y, r, dot);
        // A level of 1.0 draws no ring, while 1.5 draws one.
        if (level > 1d) {
            canvas.drawCircle(p.x, p.y, r + projection.dpToPixels(3), ring);
        }
    }
}

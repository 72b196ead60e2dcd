/*
 * Draws a circle around a geographic centre. The map's projection turns its radius in metres into
 * pixels at each draw, so the circle keeps its true size on the map. Changes to the centre or
 * radius show at the next draw.
 */
package ch.pala.resources.map.view.layer.overlay;

import android.graphics.Canvas;
import android.graphics.PointF;

import ch.pala.resources.map.MapView;
import ch.pala.resources.map.core.graphics.MapPaint;
import ch.pala.resources.map.core.model.GeoPoint;
import ch.pala.resources.map.view.layer.MapLayer;

/** A circle with a radius in metres around a point. */
public class CircleLayer extends MapLayer {
    private GeoPoint center;
    private float radius;
    private final MapPaint fill, stroke;

    public CircleLayer(GeoPoint center, float radius, MapPaint fill, MapPaint stroke) {
        this.center = center;
        this.radius = radius;
        this.fill = fill;
        this.stroke = stroke;
    }

    public void setCenter(GeoPoint center) {
        this.center = center;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public GeoPoint getLocation() {
        return center;
    }

    @Override
    public void draw(Canvas canvas, MapView.Projection projection) {
        PointF p = projection.toPixels(center);
        float r = projection.metersToPixels(radius);
        // The fill is drawn first and the outline over it, so the edge stays visible above a
        // translucent fill.
        canvas.drawCircle(p.x, p.y, r, fill);
        canvas.drawCircle(p.x, p.y, r, stroke);
    }
}

/*
 * Draws the player's HQ on the MapView as a filled square centred on its position, with its label
 * to the right. MapView.fillHq builds it on layer 6 and puts its range circle on layer 4. moveTo
 * shifts the marker and the circle together. setLevel only stores the level: the drawn size and
 * label change only after updateIcon is called.
 */
package ch.pala.resources.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import java.util.Locale;

import ch.pala.resources.map.core.graphics.MapPaint;
import ch.pala.resources.map.core.graphics.PaintStyle;
import ch.pala.resources.map.core.model.GeoPoint;
import ch.pala.resources.map.view.layer.MapLayer;
import ch.pala.resources.map.view.layer.overlay.CircleLayer;
import ch.pala.resources.map.view.platform.graphics.PaintFactory;

/** The HQ: a square in the HQ's colour, larger with each level, labelled with flag and name; its range circle moves with it. */
public class HqMarkerOverlay extends MapLayer {
    private final long id;
    private final String name, flag;
    private final CircleLayer rangeCircle;
    private GeoPoint position;
    private int level;
    private float size;
    private String label;
    private final MapPaint icon = PaintFactory.INSTANCE.createPaint(), text = PaintFactory.INSTANCE.createPaint();

    public HqMarkerOverlay(long id, int level, String name, int color, GeoPoint position, CircleLayer rangeCircle, MapView map, String flag) {
        this.id = id;
        this.level = level;
        this.name = name;
        this.flag = flag;
        this.position = position;
        this.rangeCircle = rangeCircle;
        setMapView(map);
        icon.setStyle(PaintStyle.FILL);
        // OR-ing in 0xff000000 forces full opacity, so a colour given without alpha, such as
        // 0x3e8f1e, still draws visibly.
        icon.setColor(color | 0xff000000);
        text.setColor(Color.WHITE);
        // The text size is 12 dp turned into pixels with the screen density.
        text.setTextSize(12 * map.getResources().getDisplayMetrics().density);
        updateIcon();
    }

    public Long getId() {
        return id;
    }

    public GeoPoint getHqPosition() {
        return position;
    }

    @Override
    public GeoPoint getLocation() {
        return position;
    }

    public void moveTo(GeoPoint position) {
        this.position = position;
        rangeCircle.setCenter(position);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public CircleLayer getRangeCircle() {
        return rangeCircle;
    }

    /** Takes the current level and names into the drawn icon. */
    public void updateIcon() {
        // The size is in dp: level 3 gives 10 + 6 = 16, and any level below 1 counts as 1, giving
        // 12.
        size = 10 + 2 * Math.max(1, level);
        // An empty flag leaves just the name; otherwise a flag "ch" and the name "Base" give "CH
        // Base".
        label = flag.isEmpty() ? name : flag.toUpperCase(Locale.ROOT) + " " + name;
    }

    @Override
    public void draw(Canvas canvas, MapView.Projection projection) {
        PointF p = projection.toPixels(position);
        // size is in dp, so it is converted to pixels before halving; the square reaches half that
        // far on each side of the projected point.
        float half = projection.dpToPixels(size) / 2;
        canvas.drawRect(p.x - half, p.y - half, p.x + half, p.y + half, icon);
        // The label starts 4 dp right of the square; adding a third of the text size to the
        // baseline roughly centres the text on the point vertically.
        canvas.drawText(label, p.x + half + projection.dpToPixels(4), p.y + text.getTextSize() / 3, text);
    }
}

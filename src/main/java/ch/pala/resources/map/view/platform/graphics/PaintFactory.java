/*
 * Shared source of MapPaint objects that carry the screen density, plus a helper for ARGB colours.
 */
package ch.pala.resources.map.view.platform.graphics;

import android.content.Context;
import android.graphics.Color;

import ch.pala.resources.map.core.graphics.MapPaint;

public final class PaintFactory {
    public static final PaintFactory INSTANCE = new PaintFactory();

    /**
     * Stays 1 until init runs, so paints made earlier treat stroke widths as raw pixels; each
     * paint keeps the density it was created with.
     */
    private float density = 1f;

    /** Takes the screen density, so that stroke widths are in dp. */
    public static void init(Context context) {
        INSTANCE.density = context.getResources().getDisplayMetrics().density;
    }

    public MapPaint createPaint() {
        return new MapPaint(density);
    }

    public int createColor(int alpha, int red, int green, int blue) {
        return Color.argb(alpha, red, green, blue);
    }
}

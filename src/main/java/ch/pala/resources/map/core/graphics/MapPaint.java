package ch.pala.resources.map.core.graphics;

import android.graphics.Paint;

/** A Paint whose stroke width is given in dp; made by PaintFactory. */
public class MapPaint extends Paint {
    private final float density;

    public MapPaint(float density) {
        super(Paint.ANTI_ALIAS_FLAG);
        this.density = density;
    }

    @Override
    public void setStrokeWidth(float width) {
        super.setStrokeWidth(width * density);
    }

    public void setStyle(PaintStyle style) {
        setStyle(style == PaintStyle.FILL ? Paint.Style.FILL : Paint.Style.STROKE);
    }
}

/*
 * Whether a MapPaint fills shapes or draws only their outlines.
 */
package ch.pala.resources.map.core.graphics;

public enum PaintStyle {
    FILL, STROKE
}

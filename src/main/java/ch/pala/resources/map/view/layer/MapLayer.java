package ch.pala.resources.map.view.layer;

import android.graphics.Canvas;

import ch.pala.resources.map.MapView;
import ch.pala.resources.map.core.model.GeoPoint;

/** Something drawn on the MapView at a geographic position. */
public abstract class MapLayer {
    private MapView mapView;

    /** Set by the MapView's layer lists when the layer is added. */
    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public MapView getMapView() {
        return mapView;
    }

    public abstract GeoPoint getLocation();

    public abstract void draw(Canvas canvas, MapView.Projection projection);

    public void requestRedraw() {
        if (mapView != null) {
            mapView.postInvalidate();
        }
    }
}

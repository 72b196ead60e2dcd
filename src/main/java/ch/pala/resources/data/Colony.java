package ch.pala.resources.data;

import org.json.JSONObject;

import ch.pala.resources.BaseLoader;
import ch.pala.resources.map.MarkerOverlay;
import ch.pala.resources.map.core.model.GeoPoint;

/**
 * One of the player's facilities (FA): id "id", name "n", region "r", storage "s", production per
 * hour "p", HQ boost level "l" (1: none), quality "q", building item "gid", position "lat"/"lon".
 */
public class Colony extends BaseLoader.Row {
    private MarkerOverlay marker;

    public Colony(JSONObject data) {
        super(data);
    }

    public int getRegionId() {
        return data.optInt("r");
    }

    public int getBuildingId() {
        return data.optInt("gid");
    }

    public double getStorage() {
        return data.optDouble("s", 0);
    }

    public void setStorage(double storage) {
        set("s", storage);
    }

    public double getProduction() {
        return data.optDouble("p", 0);
    }

    public void setProduction(double production) {
        set("p", production);
    }

    public double getLevel() {
        return data.optDouble("l", 1);
    }

    public void setLevel(double level) {
        set("l", level);
    }

    public double getQuality() {
        return data.optDouble("q", 0);
    }

    public GeoPoint getPosition() {
        return new GeoPoint(data.optDouble("lat", 0), data.optDouble("lon", 0));
    }

    /** The facility's marker on the map, once the map has made one. */
    public MarkerOverlay getMarker() {
        return marker;
    }

    public void setMarker(MarkerOverlay marker) {
        this.marker = marker;
    }
}

package ch.pala.resources.model;

import org.json.JSONObject;

import ch.pala.resources.BaseLoader;

/**
 * One of the player's statistics counters: id "id", key "k", value "v".
 */
public class FacilityListAttribute extends BaseLoader.Row {
    public FacilityListAttribute(JSONObject data) {
        super(data);
    }

    public String getKey() {
        return data.optString("k");
    }

    public long getValue() {
        return data.optLong("v");
    }

    public void addValue(long value) {
        set("v", getValue() + value);
    }
}

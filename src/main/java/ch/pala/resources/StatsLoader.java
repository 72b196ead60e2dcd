package ch.pala.resources;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import ch.pala.resources.c0.LoaderListener;
import ch.pala.resources.model.FacilityListAttribute;

/**
 * The player's statistics counters (statsGetData.php), by id and by key.
 */
public class StatsLoader extends BaseLoader<FacilityListAttribute> {
    private static StatsLoader instance;
    private final Map<Integer, FacilityListAttribute> stats = new LinkedHashMap<>();

    private StatsLoader() {
        super("statsGetData");
    }

    public static synchronized StatsLoader getInstance() {
        if (instance == null) instance = new StatsLoader();
        return instance;
    }

    @Override
    protected FacilityListAttribute createRow(JSONObject json) {
        return new FacilityListAttribute(json);
    }

    @Override
    protected void onRows() {
        stats.clear();
        for (FacilityListAttribute a : rows) stats.put((int) a.getId(), a);
    }

    /** Fetches the counters; once (may be null) is told as well. */
    public void load(LoaderListener once) {
        fetch(isLoaded(), false, once);
    }

    public Map<Integer, FacilityListAttribute> getStats() {
        return stats;
    }

    /** Adds n to the counter with this key; a counter the player lacks starts at 0 under the next free id. */
    public void increment(String key, long n) {
        for (FacilityListAttribute a : rows) {
            if (a.getKey().equals(key)) {
                a.addValue(n);
                return;
            }
        }
        int id = 1;
        while (stats.containsKey(id)) id++;
        FacilityListAttribute a = new FacilityListAttribute(new JSONObject());
        a.set("id", id);
        a.set("k", key);
        rows.add(a);
        stats.put(id, a);
        a.addValue(n);
    }

    @Override
    public void reset() {
        super.reset();
        stats.clear();
    }
}

package ch.pala.resources;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ch.pala.resources.data.Colony;
import ch.pala.resources.data.ColonyRegion;
import ch.pala.resources.utilities.NameValuePair;
import ch.pala.resources.utilities.Utils;

/**
 * The player's facilities (faGetData.php) and their totals per region. save() keeps local changes
 * in the preferences ("fa"), read back at start until the server's copy arrives.
 */
public class FaLoader extends BaseLoader<Colony> {
    private static FaLoader instance;
    private final Map<Integer, ColonyRegion> regions = new LinkedHashMap<>();

    private FaLoader() {
        super("faGetData");
        String saved = Game.getPrefString("fa", null);
        if (saved != null) {
            rows.addAll(parse(saved));
            onRows();
        }
    }

    public static synchronized FaLoader getInstance() {
        if (instance == null) instance = new FaLoader();
        return instance;
    }

    @Override
    protected Colony createRow(JSONObject json) {
        return new Colony(json);
    }

    @Override
    protected void onRows() {
        regions.clear();
        for (Colony c : rows) {
            ColonyRegion region = getRegion(c.getRegionId());
            region.setStorage(region.getStorage() + c.getStorage());
            region.setProduction(region.getProduction() + c.getProduction());
        }
    }

    public void load(boolean quiet, String tag) {
        Utils.log("FA LOAD " + tag);
        fetch(false, quiet, null);
    }

    public void reload(boolean quiet, String tag) {
        Utils.log("FA RELOAD " + tag);
        fetch(true, quiet, null);
    }

    /** Fetches the facilities again after this one changed on the server. */
    public void reloadFacility(boolean quiet, long id) {
        fetch(true, quiet, null, new NameValuePair("faIDX", String.valueOf(id)));
    }

    public Colony getFa(long id) {
        return find(id);
    }

    public List<Long> getIds() {
        List<Long> ids = new ArrayList<>();
        for (Colony c : rows) ids.add(c.getId());
        return ids;
    }

    /** The totals of a region (empty ones for a region without facilities). */
    public ColonyRegion getRegion(int id) {
        ColonyRegion region = regions.get(id);
        if (region == null) {
            region = new ColonyRegion(id);
            regions.put(id, region);
        }
        return region;
    }

    public Map<Integer, ColonyRegion> getRegions() {
        return regions;
    }

    public double getAverageQuality() {
        if (rows.isEmpty()) return 0;
        double sum = 0;
        for (Colony c : rows) sum += c.getQuality();
        return sum / rows.size();
    }

    /** Keeps the facilities as changed here (preference "fa") and tells the listeners unless quiet. */
    public void save(boolean quiet, String tag) {
        Utils.log("FA SAVE " + tag);
        JSONArray array = new JSONArray();
        for (Colony c : rows) array.put(c.toJson());
        Game.putPrefString("fa", array.toString());
        if (!quiet) notifyLoaded(true);
    }

    @Override
    public void reset() {
        super.reset();
        regions.clear();
        Game.removePref("fa");
    }
}

package ch.pala.resources;

import org.json.JSONObject;

import ch.pala.resources.utilities.Utils;

/**
 * The player's factories (fabGetData.php). A factory's id is the item id of its kind.
 */
public class FabLoader extends BaseLoader<FabLoader.Fab> {
    private static FabLoader instance;

    private FabLoader() {
        super("fabGetData");
    }

    public static synchronized FabLoader getInstance() {
        if (instance == null) instance = new FabLoader();
        return instance;
    }

    /** A factory: id "id", level "l", strike state "st" (0: on strike, 1: working), fire until "fe" (ms). */
    public static class Fab extends Row {
        public Fab(JSONObject data) {
            super(data);
        }

        @Override
        public String getName() {
            return Utils.getStringByName(Game.context, "item_" + getId());
        }

        public int getLevel() {
            return data.optInt("l");
        }

        public int getStrikeState() {
            return data.optInt("st");
        }

        public void setStrikeState(int state) {
            set("st", state);
        }

        public long getFireEndTime() {
            return data.optLong("fe");
        }

        public void setFireEndTime(long time) {
            set("fe", time);
        }

        public boolean isBurning() {
            return getFireEndTime() > System.currentTimeMillis();
        }
    }

    @Override
    protected Fab createRow(JSONObject json) {
        return new Fab(json);
    }

    public void load() {
        fetch(false, false, null);
    }

    public void reload() {
        fetch(true, false, null);
    }

    /** Fetches the factories again; quiet skips telling the listeners. */
    public void refresh(boolean quiet) {
        fetch(true, quiet, null);
    }

    public Fab getFab(int id) {
        return find(id);
    }

    public int getFabCount() {
        return rows.size();
    }
}

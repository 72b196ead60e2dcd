package ch.pala.resources;

import org.json.JSONArray;
import org.json.JSONObject;

import ch.pala.resources.utilities.Utils;

/**
 * What the player holds (lagerGetData.php): one row per item, item 1 being the credits. The game
 * loop saves it to the preferences ("wallet") when it changed; it is read back at start until the
 * server's copy arrives.
 */
public class PlayerWallet extends BaseLoader<PlayerWallet.Resource> {
    private static PlayerWallet instance;
    private static final int CREDITS = 1;
    private boolean changed;

    private PlayerWallet() {
        super("lagerGetData");
        String saved = Game.getPrefString("wallet", null);
        if (saved != null) {
            rows.addAll(parse(saved));
        }
    }

    public static synchronized PlayerWallet getInstance() {
        if (instance == null) instance = new PlayerWallet();
        return instance;
    }

    /** A held item: item id "id", amount "a", price alert set "pa" (1). */
    public static class Resource extends Row {
        public Resource(JSONObject data) {
            super(data);
        }

        @Override
        public String getName() {
            return Utils.getStringByName(Game.context, "item_" + getId());
        }

        public double getAmount() {
            return data.optDouble("a", 0);
        }

        public void add(double amount) {
            set("a", getAmount() + amount);
            getInstance().changed = true;
        }

        public boolean hasPriceAlert() {
            return data.optInt("pa") == 1;
        }

        public void setPriceAlert(boolean priceAlert) {
            set("pa", priceAlert ? 1 : 0);
            getInstance().changed = true;
        }
    }

    @Override
    protected Resource createRow(JSONObject json) {
        return new Resource(json);
    }

    @Override
    protected void onRows() {
        changed = true;
    }

    public void load() {
        fetch(false, false, null);
    }

    public void reload() {
        fetch(true, false, null);
    }

    public void reload(boolean quiet, String tag) {
        Utils.log("WALLET RELOAD " + tag);
        fetch(true, quiet, null);
    }

    /** What the player holds of this item (amount 0 if none), or null for an item the catalog lacks. */
    public Resource getResource(int id) {
        Resource resource = find(id);
        if (resource == null && ItemLoader.getInstance().getItem(id) != null) {
            resource = new Resource(new JSONObject());
            resource.set("id", id);
            rows.add(resource);
        }
        return resource;
    }

    public long getCredits() {
        Resource credits = find(CREDITS);
        return credits == null ? 0 : (long) credits.getAmount();
    }

    public String getFormattedCredits() {
        return Utils.formatNumber(getCredits());
    }

    public void addCredits(long amount) {
        Resource credits = find(CREDITS);
        if (credits == null) {
            credits = new Resource(new JSONObject());
            credits.set("id", CREDITS);
            rows.add(credits);
        }
        credits.add(amount);
    }

    public void subtractCredits(long amount) {
        addCredits(-amount);
    }

    /** Writes the wallet to the preferences if it changed since the last save. */
    public void save() {
        if (!changed) return;
        JSONArray array = new JSONArray();
        for (Resource r : rows) array.put(r.toJson());
        Game.putPrefString("wallet", array.toString());
        changed = false;
    }

    @Override
    public void reset() {
        super.reset();
        changed = false;
        Game.removePref("wallet");
    }
}

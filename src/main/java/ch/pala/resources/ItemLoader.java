package ch.pala.resources;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.c0.LoaderListener;
import ch.pala.resources.utilities.Utils;

/**
 * The item catalog (itemsGetData.php): goods, factories and buildings are all items.
 */
public class ItemLoader extends BaseLoader<ItemLoader.Item> {
    private static ItemLoader instance;
    private final List<LoaderListener> loadListeners = new ArrayList<>();
    private final List<LoaderListener> updateListeners = new ArrayList<>();
    private int loads;

    private ItemLoader() {
        super("itemsGetData");
    }

    public static synchronized ItemLoader getInstance() {
        if (instance == null) instance = new ItemLoader();
        return instance;
    }

    /** One catalog entry: "id", unit index "u", base price "p", casino symbol order "cas" (0: none). */
    public static class Item extends Row {
        public Item(JSONObject data) {
            super(data);
        }

        /** The localized name (string item_<id>). */
        @Override
        public String getName() {
            return Utils.getStringByName(Game.context, "item_" + getId());
        }

        public int getUnit() {
            return data.optInt("u");
        }

        public double getPrice() {
            return data.optDouble("p", 0);
        }

        public int getCasinoOrder() {
            return data.optInt("cas");
        }
    }

    @Override
    protected Item createRow(JSONObject json) {
        return new Item(json);
    }

    public void load() {
        fetch(false, false, null);
    }

    /** Told at every load. */
    public void addLoadListener(LoaderListener listener) {
        loadListeners.add(listener);
    }

    /** Told when a load replaces a catalog that was already there. */
    public void addUpdateListener(LoaderListener listener) {
        updateListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        loadListeners.clear();
        updateListeners.clear();
    }

    @Override
    protected void onRows() {
        loads++;
    }

    @Override
    protected void notifyLoaded(boolean reload) {
        super.notifyLoaded(reload);
        for (LoaderListener l : new ArrayList<>(loadListeners)) l.onLoaded(reload);
        if (loads > 1) for (LoaderListener l : new ArrayList<>(updateListeners)) l.onLoaded(true);
    }

    @Override
    protected void notifyFailure() {
        super.notifyFailure();
        for (LoaderListener l : new ArrayList<>(loadListeners)) l.onFailure();
        for (LoaderListener l : new ArrayList<>(updateListeners)) l.onFailure();
    }

    /** The catalog entry, or null if the catalog has no such id. */
    public Item getItem(int id) {
        return find(id);
    }

    /** The items the casino wheels show, in their symbol order (symbols 5 and up). */
    public List<Integer> getCasinoItemIds() {
        List<Item> casino = new ArrayList<>();
        for (Item item : rows) {
            if (item.getCasinoOrder() > 0) casino.add(item);
        }
        casino.sort((a, b) -> a.getCasinoOrder() - b.getCasinoOrder());
        List<Integer> ids = new ArrayList<>();
        for (Item item : casino) ids.add((int) item.getId());
        return ids;
    }

    @Override
    public void reset() {
        super.reset();
        loadListeners.clear();
        updateListeners.clear();
        loads = 0;
    }
}

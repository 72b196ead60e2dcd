package ch.pala.resources;

import org.json.JSONObject;

/**
 * The hall of fame (hofGetData.php): rank "id", player "n", points "pt".
 */
public class HofLoader extends BaseLoader<BaseLoader.Row> {
    private static HofLoader instance;

    private HofLoader() {
        super("hofGetData");
    }

    public static synchronized HofLoader getInstance() {
        if (instance == null) instance = new HofLoader();
        return instance;
    }

    @Override
    protected Row createRow(JSONObject json) {
        return new Row(json);
    }

    public void load() {
        fetch(false, false, null);
    }
}

package ch.pala.resources;

import org.json.JSONObject;

/**
 * The player's special buildings (sgGetData.php): building item "id", level "l".
 */
public class SgLoader extends BaseLoader<BaseLoader.Row> {
    private static SgLoader instance;

    private SgLoader() {
        super("sgGetData");
    }

    public static synchronized SgLoader getInstance() {
        if (instance == null) instance = new SgLoader();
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

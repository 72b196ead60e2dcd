package ch.pala.resources;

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

    public void load() {
        fetch(false, false, null);
    }
}

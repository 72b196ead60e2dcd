package ch.pala.resources;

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

    public void load() {
        fetch(false, false, null);
    }
}

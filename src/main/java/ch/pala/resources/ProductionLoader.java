package ch.pala.resources;

/**
 * A loader slot that only the session reset reaches: reset() drops the instance, so the next
 * session gets a new one.
 */
public class ProductionLoader {
    private static ProductionLoader instance;

    public static synchronized ProductionLoader getInstance() {
        if (instance == null) instance = new ProductionLoader();
        return instance;
    }

    public void reset() {
        synchronized (ProductionLoader.class) {
            instance = null;
        }
    }
}

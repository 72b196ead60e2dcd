package ch.pala.resources;

/**
 * A loader slot that only the session reset reaches: reset() drops the instance, so the next
 * session gets a new one.
 */
public class ShopLoader {
    private static ShopLoader instance;

    public static synchronized ShopLoader getInstance() {
        if (instance == null) instance = new ShopLoader();
        return instance;
    }

    public void reset() {
        synchronized (ShopLoader.class) {
            instance = null;
        }
    }
}

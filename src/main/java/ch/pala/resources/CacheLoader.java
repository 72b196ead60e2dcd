package ch.pala.resources;

/**
 * A loader slot that only the session reset reaches: clear() drops the instance, so the next
 * session gets a new one.
 */
public class CacheLoader {
    private static CacheLoader instance;

    public static synchronized CacheLoader getInstance() {
        if (instance == null) instance = new CacheLoader();
        return instance;
    }

    public void clear() {
        synchronized (CacheLoader.class) {
            instance = null;
        }
    }
}

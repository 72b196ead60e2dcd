package ch.pala.resources;

/**
 * A loader slot that only the session reset reaches: reset() drops the instance, so the next
 * session gets a new one.
 */
public class ResearchLoader {
    private static ResearchLoader instance;

    public static synchronized ResearchLoader getInstance() {
        if (instance == null) instance = new ResearchLoader();
        return instance;
    }

    public void reset() {
        synchronized (ResearchLoader.class) {
            instance = null;
        }
    }
}

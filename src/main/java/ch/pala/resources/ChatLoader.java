package ch.pala.resources;

import ch.pala.resources.c0.LoaderListener;

/**
 * The player's chat messages (chatGetData.php): sender "n", text "m", time "t" (unix s).
 */
public class ChatLoader extends BaseLoader<BaseLoader.Row> {
    private static ChatLoader instance;

    private ChatLoader() {
        super("chatGetData");
    }

    public static synchronized ChatLoader getInstance() {
        if (instance == null) instance = new ChatLoader();
        return instance;
    }

    /** Fetches the messages; once (may be null) is told as well. */
    public void load(LoaderListener once) {
        fetch(isLoaded(), false, once);
    }
}

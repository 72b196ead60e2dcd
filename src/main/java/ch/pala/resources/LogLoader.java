package ch.pala.resources;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The player's protocol (logGetData.php): time "t" (unix s), text "m".
 */
public class LogLoader extends BaseLoader<BaseLoader.Row> {
    private static LogLoader instance;

    private LogLoader() {
        super("logGetData");
    }

    public static synchronized LogLoader getInstance() {
        if (instance == null) instance = new LogLoader();
        return instance;
    }

    public void load() {
        fetch(false, false, null);
    }

    public void reload() {
        fetch(true, false, null);
    }

    /** Has the protocol tab show what is held now. */
    public void updateView() {
        LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.fragmentProtokoll"));
    }
}

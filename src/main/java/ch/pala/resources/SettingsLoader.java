package ch.pala.resources;

import ch.pala.resources.c0.LoaderListener;

/**
 * The player's game settings (settingsGetData.php): key "k", value "v".
 */
public class SettingsLoader extends BaseLoader<BaseLoader.Row> {
    private static SettingsLoader instance;

    private SettingsLoader() {
        super("settingsGetData");
    }

    public static synchronized SettingsLoader getInstance() {
        if (instance == null) instance = new SettingsLoader();
        return instance;
    }

    /** Fetches the settings; once (may be null) is told as well. */
    public void load(LoaderListener once) {
        fetch(isLoaded(), false, once);
    }

    /** A setting's value, or null. */
    public String get(String key) {
        for (Row row : rows) {
            if (row.get("k").equals(key)) return row.get("v");
        }
        return null;
    }

    /** Whether the settings are in (the tracker service needs them). */
    public boolean isReady() {
        return isLoaded();
    }

    /** How far from a marker a touch still grabs it, dp (setting "touchradius"). */
    public int getTouchRadius() {
        return Integer.parseInt(get("touchradius"));
    }
}

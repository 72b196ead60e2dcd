package ch.pala.resources;

/**
 * The stock market's offers (smGetData.php): item "id", price per unit "p", amount "a", seller "s".
 */
public class SmLoader extends BaseLoader<BaseLoader.Row> {
    private static SmLoader instance;
    private boolean enabled;

    private SmLoader() {
        super("smGetData");
    }

    public static synchronized SmLoader getInstance() {
        if (instance == null) instance = new SmLoader();
        return instance;
    }

    public void load(boolean quiet) {
        fetch(false, quiet, null);
    }

    /** Whether the market is on screen; switching it on fetches the offers again. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) fetch(true, false, null);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The share of a sale the player's broker gets (setting "smcommission"). */
    public double getCommissionRate() {
        return Double.parseDouble(SettingsLoader.getInstance().get("smcommission"));
    }

    @Override
    public void reset() {
        super.reset();
        enabled = false;
    }
}

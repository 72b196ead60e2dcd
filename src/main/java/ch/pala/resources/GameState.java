package ch.pala.resources;

import android.provider.Settings;

import org.joda.time.DateTime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ch.pala.resources.model.FacilityListAttribute;

/**
 * The running session: player, server config, the loaders, and what the game loop ticks.
 */
public class GameState {
    private final Map<String, String> config = new HashMap<>();
    private PlayerData playerData = new PlayerData();
    private final Timer timer = new Timer(this);
    private final DailyTasks dailyTasks = new DailyTasks(this);
    private long logoutTime;
    private int savedHour = -1;
    private int currentSection = -1;
    private List<String> countries;
    private int buildId;
    private String deviceName;
    private String versionName;
    private String buildNumber;

    /** Ticked by the game loop: adds the time since the last tick to the play time while the game runs. */
    public static class Timer {
        private final GameState state;
        private long last;

        Timer(GameState state) {
            this.state = state;
        }

        public void tick() {
            long now = System.currentTimeMillis();
            PlayerData player = state.getPlayerData();
            if (last != 0 && player.isGameRunning()) player.addPlayTime(now - last);
            last = now;
        }
    }

    /** Runs when the hour changes (and once when the state is set): refreshes what the server changes over the day. */
    public static class DailyTasks extends Thread {
        private final GameState state;

        DailyTasks(GameState state) {
            this.state = state;
        }

        @Override
        public void run() {
            state.getPlayerData().refresh();
            state.getQuestLoader().reload();
        }
    }

    public long getLogoutTime() {
        return logoutTime;
    }

    public void setLogoutTime(long logoutTime) {
        this.logoutTime = logoutTime;
    }

    /** The server's global variables. */
    public Map<String, String> getConfig() {
        return config;
    }

    /** A global variable, or the copy saved in the preferences ("confvar_" + key). */
    public String getConfigValue(String key) {
        String value = config.get(key);
        return value != null ? value : Game.getPrefString("confvar_" + key, null);
    }

    public PlayerData getPlayerData() {
        return playerData;
    }

    public Timer getTimer() {
        return timer;
    }

    public DailyTasks getDailyTasks() {
        return dailyTasks;
    }

    public int getSavedHour() {
        return savedHour;
    }

    public void resetDaily() {
        savedHour = new DateTime().getHourOfDay();
    }

    /** Saves what the player holds; called before the state is dropped. */
    public void close() {
        getPlayerWallet().save();
    }

    /** Starts empty: no config, a new player, no section visited. */
    public void reset() {
        config.clear();
        playerData = new PlayerData();
        logoutTime = 0;
        savedHour = -1;
        currentSection = -1;
        countries = null;
    }

    /** Ends the game's session; the stored token stays, so the start screen can still end a holiday with it. */
    public void logout() {
        playerData.setSessionToken("");
    }

    public void setBuildId(int buildId) {
        this.buildId = buildId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /** The app's version name, as the client reports it. */
    public void setUserAgent(String versionName) {
        this.versionName = versionName;
    }

    /** The app's build number. */
    public void setLocale(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    /** The version code, compared with the server's "minversion". */
    public int getAppVersion() {
        return buildId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(Game.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public long getUserId() {
        return playerData.getAccountId();
    }

    public String getSessionId() {
        return Game.getPrefString("hsaH", "");
    }

    public List<String> getCountries() {
        return countries;
    }

    public void setCountries(List<String> countries) {
        this.countries = countries;
    }

    public int getCurrentSection() {
        return currentSection;
    }

    public void setCurrentSection(int currentSection) {
        this.currentSection = currentSection;
    }

    public PlayerWallet getPlayerWallet() {
        return PlayerWallet.getInstance();
    }

    public ItemLoader getItemLoader() {
        return ItemLoader.getInstance();
    }

    public FaLoader getFaLoader() {
        return FaLoader.getInstance();
    }

    public FabLoader getFabLoader() {
        return FabLoader.getInstance();
    }

    public SmLoader getSmLoader() {
        return SmLoader.getInstance();
    }

    public SgLoader getSgLoader() {
        return SgLoader.getInstance();
    }

    public LogLoader getLogLoader() {
        return LogLoader.getInstance();
    }

    public SettingsLoader getSettingsLoader() {
        return SettingsLoader.getInstance();
    }

    public ContractLoader getContractLoader() {
        return ContractLoader.getInstance();
    }

    public LoanLoader getLoanLoader() {
        return LoanLoader.getInstance();
    }

    public QuestLoader getQuestLoader() {
        return QuestLoader.getInstance();
    }

    public StatsLoader getStatsLoader() {
        return StatsLoader.getInstance();
    }

    public HofLoader getHofLoader() {
        return HofLoader.getInstance();
    }

    public ChatLoader getChatLoader() {
        return ChatLoader.getInstance();
    }

    /** The player's statistics counters. */
    public StatsLoader getStatistics() {
        return StatsLoader.getInstance();
    }

    /** The statistics by id (45: the market commission earned). */
    public Map<Integer, FacilityListAttribute> getFacilityListAttributes() {
        return StatsLoader.getInstance().getStats();
    }
}

package ch.pala.resources;

import android.location.Location;


import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ch.pala.resources.map.core.model.GeoPoint;
import ch.pala.resources.utilities.HttpRequest;
import ch.pala.resources.utilities.NameValuePair;

/**
 * The player's record from the game server (playerGetData.php, one row, field names as the
 * server's player accounts have them) and what the session learns about the player while it runs.
 */
public class PlayerData extends BaseLoader<BaseLoader.Row> {
    private JSONObject data = new JSONObject();
    private String sessionToken = "";
    private boolean gameRunning;
    private long playTime;
    private long xpGained;
    private GeoPoint hqPosition;
    private long serverTime, lastGpsTime, lastStatTime;
    private int speed, trackTime, vehicleSpeed, threshold;
    private boolean googleLinked;
    private String googleDisplayName, googleId;

    public PlayerData() {
        super("playerGetData");
    }

    /** The current session's player. */
    public static PlayerData getInstance() {
        return Game.getGameData().getPlayerData();
    }

    /** A reply without the player's row counts as a failure. */
    @Override
    protected List<Row> parse(String response) {
        List<Row> list = super.parse(response);
        return list == null || list.isEmpty() ? null : list;
    }

    @Override
    protected void onRows() {
        data = rows.get(0).toJson();
        // kept for the next start: the maintenance check and the push unregistration come before this load
        Game.putPrefString("userEmail", getEmail());
        Game.putPrefString("pushToken", getPushToken());
        xpGained = 0;
        hqPosition = null;
    }

    public void load() {
        fetch(false, false, null);
    }

    /** Fetches the record again. */
    public void refresh() {
        fetch(true, false, null);
    }

    /** Asks the server to send the account confirmation mail again. */
    public void sendConfirmationMail(String email) {
        List<NameValuePair> args = new ArrayList<>();
        args.add(new NameValuePair("userEmail", email));
        args.add(new NameValuePair("lang", Locale.getDefault().getLanguage().equals("de") ? "de" : "en"));
        HttpRequest request = new HttpRequest(true);
        request.post(SERVER + "sendMailConfirmEmail.php", args);
    }

    public long getAccountId() {
        return data.optLong("uid");
    }

    public String getUsername() {
        return data.optString("name");
    }

    public String getEmail() {
        return data.optString("email");
    }

    /** The record's push token, or before it is loaded the one stored at the last load. */
    public String getPushToken() {
        return data.optString("pushToken", Game.getPrefString("pushToken", ""));
    }

    public boolean isBanned() {
        return data.optBoolean("banned");
    }

    /** Holiday mode: the account rests until the record's "urlaubEnd" (unix seconds). */
    public boolean isInUrlaub() {
        return data.optLong("urlaubEnd") * 1000 > System.currentTimeMillis();
    }

    /** The end of the holiday, as a date. */
    public String getUrlaubEnd() {
        return DateFormat.getDateInstance().format(new Date(data.optLong("urlaubEnd") * 1000));
    }

    public boolean isActivated() {
        return data.optBoolean("active");
    }

    public long getDay() {
        return data.optLong("day");
    }

    public long getRank() {
        return data.optLong("rank");
    }

    public long getRankTrend() {
        return data.optLong("rankTrend");
    }

    public long getPoints() {
        return data.optLong("points");
    }

    public long getCurrentXp() {
        return data.optLong("xp") + xpGained;
    }

    /** The level reached with the current experience. */
    public int getLevel() {
        int level = Math.max(1, data.optInt("level", 1));
        while (getCurrentXp() >= getXpForLevel(level)) level++;
        return level;
    }

    /** The experience at which this level is completed: 50 * level * (level + 1). */
    public long getXpForLevel(int level) {
        return 50L * level * (level + 1);
    }

    public void addXp(long xp) {
        xpGained += xp;
    }

    /** Play time this session, ms. */
    public long getPlayTime() {
        return playTime;
    }

    public void addPlayTime(long ms) {
        playTime += ms;
    }

    /** Play time of all sessions, seconds. */
    public long getTotalPlayTime() {
        return data.optLong("playTime") + playTime / 1000;
    }

    public boolean isGameRunning() {
        return gameRunning;
    }

    public void setGameRunning(boolean gameRunning) {
        this.gameRunning = gameRunning;
    }

    public Location getLastLocation() {
        return Game.getLastLocation();
    }

    /** Where the player is: the last known fix, else the HQ. */
    public GeoPoint getPosition() {
        if (Game.getPlayerPosition() != null) return Game.getPlayerPosition();
        Location l = getLastLocation();
        if (l != null) return new GeoPoint(l.getLatitude(), l.getLongitude());
        return getHqPosition();
    }

    public GeoPoint getHqPosition() {
        return hqPosition != null ? hqPosition : new GeoPoint(data.optDouble("hqLat", 0), data.optDouble("hqLon", 0));
    }

    public void setHqPosition(GeoPoint position) {
        hqPosition = position;
    }

    public long getHqId() {
        return data.optLong("hqId");
    }

    public String getHqName() {
        return data.optString("hqName");
    }

    public int getHqColor() {
        return data.optInt("hqColor");
    }

    public String getHqFlag() {
        return data.optString("hqFlag");
    }

    public int getHqLevel() {
        return data.optInt("hqLevel");
    }

    /** The HQ's reach, m. */
    public double getHqRange() {
        return data.optDouble("hqRange", 0);
    }

    /** The production factor facilities within the HQ's reach get. */
    public double getLevelFactor() {
        return data.optDouble("levelFactor", 1);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public long getLastGpsTime() {
        return lastGpsTime;
    }

    public void setLastGpsTime(long lastGpsTime) {
        this.lastGpsTime = lastGpsTime;
    }

    public long getLastStatTime() {
        return lastStatTime;
    }

    public void setLastStatTime(long lastStatTime) {
        this.lastStatTime = lastStatTime;
    }

    public int getTrackTime() {
        return trackTime;
    }

    public void setTrackTime(int trackTime) {
        this.trackTime = trackTime;
    }

    public int getVehicleSpeed() {
        return vehicleSpeed;
    }

    public void setVehicleSpeed(int vehicleSpeed) {
        this.vehicleSpeed = vehicleSpeed;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public boolean isGoogleLinked() {
        return googleLinked;
    }

    public void setGoogleLinked(boolean googleLinked) {
        this.googleLinked = googleLinked;
    }

    public String getGoogleDisplayName() {
        return googleDisplayName;
    }

    public void setGoogleDisplayName(String googleDisplayName) {
        this.googleDisplayName = googleDisplayName;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }
}

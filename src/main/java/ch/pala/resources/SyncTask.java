package ch.pala.resources;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the player's Google Play Games record in step with the game: event counts (the R.string.event_*
 * ids), achievements and leaderboards. Event progress is gathered and sent by sync().
 */
public class SyncTask {
    private final Activity activity;
    private final GoogleApiClient client;
    private final Map<Integer, Integer> pending = new HashMap<>();
    private long lastPoints = -1;

    public SyncTask(Activity activity, GoogleApiClient client) {
        this.activity = activity;
        this.client = client;
    }

    public void start() {
        client.connect();
        sync();
    }

    /** Sends the gathered event progress. */
    public synchronized void sync() {
        for (Map.Entry<Integer, Integer> e : pending.entrySet()) {
            Games.Events.increment(client, activity.getString(e.getKey()), e.getValue());
        }
        pending.clear();
    }

    /** Sends the player's points to the points leaderboard when they changed. */
    public void update() {
        long points = Game.getGameData().getPlayerData().getPoints();
        if (points != lastPoints) {
            Games.Leaderboards.submitScore(client, activity.getString(R.string.leaderboard_points), points);
            lastPoints = points;
        }
    }

    /** Counts event progress at once. */
    public void showEvent(int eventId, int amount) {
        Games.Events.increment(client, activity.getString(eventId), amount);
    }

    /** Counts event progress with the next sync. */
    public synchronized void addEventProgress(int eventId, int amount) {
        Integer sum = pending.get(eventId);
        pending.put(eventId, (sum == null ? 0 : sum) + amount);
    }

    public void recordFiveOfAKind() {
        Games.Achievements.unlock(client, activity.getString(R.string.achievement_five_of_a_kind));
    }

    public void recordJackpot() {
        Games.Achievements.unlock(client, activity.getString(R.string.achievement_jackpot));
    }

    /** A casino session's winnings, for the casino leaderboard. */
    public void recordCasinoWinnings(long amount) {
        Games.Leaderboards.submitScore(client, activity.getString(R.string.leaderboard_casino), amount);
    }
}

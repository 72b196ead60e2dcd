// Stand-in for Google Play Games (no Play services here): the player is the account handed to Auth.setSignInAccount.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    public static final PlayerApi Players = new PlayerApi();
    public static final EventsApi Events = new EventsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final AchievementsApi Achievements = new AchievementsApi();

    public static final class PlayerApi {
        /** The signed-in player, or null when nobody is signed in. */
        public Player getCurrentPlayer(GoogleApiClient client) {
            GoogleSignInAccount account = Auth.getSignInAccount();
            return account == null ? null : new Player(account.getId(), account.getDisplayName());
        }
    }

    /** No Play Games service here: progress, scores and achievements only go to the log. */
    public static final class EventsApi {
        public void increment(GoogleApiClient client, String eventId, int amount) {
            android.util.Log.i("Games", "event " + eventId + " +" + amount);
        }
    }

    public static final class LeaderboardsApi {
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            android.util.Log.i("Games", "score " + leaderboardId + " " + score);
        }
    }

    public static final class AchievementsApi {
        public void unlock(GoogleApiClient client, String achievementId) {
            android.util.Log.i("Games", "achievement " + achievementId);
        }
    }
}

/*
 * Builds a four-line text from PlayerData for an InfoDialog titled with the username.
 */
package ch.pala.resources.dialogs;

import android.content.Context;

import ch.pala.resources.Game;
import ch.pala.resources.PlayerData;
import ch.pala.resources.R;
import ch.pala.resources.utilities.Utils;

/**
 * The player's points, day, rank and level.
 */
public class PointsDialog extends InfoDialog {

    public PointsDialog(Context context, String iconName) {
        super(context, Game.getGameData().getPlayerData().getUsername(), buildText(Game.getGameData().getPlayerData()), iconName);
    }

    /**
     * This is static because it runs inside the super(...) call, before the instance exists. Day 0
     * prints as 1 and rank 0 as "-". The level follows the lvl text with no separator.
     */
    private static String buildText(PlayerData p) {
        // Days count from 0 and are shown from 1; rank 0 means unranked.
        return Game.context.getString(R.string.points) + ": " + Utils.formatNumber(p.getPoints())
                + "\n" + Utils.capitalize(Game.context.getString(R.string.day)) + ": " + (p.getDay() + 1L)
                + "\n" + Game.context.getString(R.string.rank) + ": " + (p.getRank() != 0L ? String.valueOf(p.getRank()) : "-")
                + "\n" + Game.context.getString(R.string.lvl) + p.getLevel();
    }
}

/*
 * Shows four lines about the player's standing from PlayerData: day, level, rank and points.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.Game;
import ch.pala.resources.PlayerData;
import ch.pala.resources.R;
import ch.pala.resources.utilities.Utils;

/** The player's standing, refreshed after each exchange with the server ("allAdapters"). */
public class NewsFragment extends LoaderListFragment {
    public NewsFragment() {
        // Listens only for allAdapters, so these lines change only when that broadcast arrives or
        // the tab starts again.
        super("allAdapters");
    }

    @Override
    protected List<String> rows() {
        PlayerData p = Game.getGameData().getPlayerData();
        List<String> rows = new ArrayList<>();
        rows.add(getString(R.string.fragment_tag, p.getDay() + 1)); // day 0 is shown as day 1
        rows.add(getString(R.string.fragment_stufe, p.getLevel()));
        rows.add(getString(R.string.fragment_rang, p.getRank()));
        rows.add(getString(R.string.fragment_punkte, Utils.formatNumber(p.getPoints())));
        return rows;
    }
}

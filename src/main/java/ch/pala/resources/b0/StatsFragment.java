/*
 * Lists the stats loader's attributes as "key: value", with each value formatted by
 * Utils.formatNumber.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.Game;
import ch.pala.resources.model.FacilityListAttribute;
import ch.pala.resources.utilities.Utils;

/** The player's statistics counters. */
public class StatsFragment extends LoaderListFragment {
    public StatsFragment() {
        super("fragmentStats");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks the stats loader to load again on each start, with null as its argument. rows()
        // shows whatever rows the loader holds when it is called.
        Game.getGameData().getStatsLoader().load(null);
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (FacilityListAttribute a : Game.getGameData().getStatsLoader().getRows()) {
            rows.add(a.getKey() + ": " + Utils.formatNumber(a.getValue()));
        }
        return rows;
    }
}

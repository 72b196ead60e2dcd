/*
 * Lists the hall of fame rows as id, name and points, and starts a load each time the tab starts.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.BaseLoader;
import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.utilities.Utils;

/** The hall of fame. */
public class HofFragment extends LoaderListFragment {
    public HofFragment() {
        super("fragmentHoF");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, so the held rows show at once until a fragmentHoF broadcast
        // redraws the list.
        Game.getGameData().getHofLoader().load();
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (BaseLoader.Row r : Game.getGameData().getHofLoader().getRows()) {
            // The row id is the first format argument, and the pt field is formatted as a whole
            // number.
            rows.add(getString(R.string.fragment_hof, r.getId(), r.getName(), Utils.formatNumber(r.getLong("pt"))));
        }
        return rows;
    }
}

/*
 * Lists the player's facilities from the FA loader, one formatted line per Colony, and redraws on
 * the fragmentFA broadcast.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.data.Colony;
import ch.pala.resources.utilities.Utils;

/** The player's facilities (FA). */
public class FaFragment extends LoaderListFragment {
    public FaFragment() {
        super("fragmentFA");
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (Colony c : Game.getGameData().getFaLoader().getRows()) {
            // Storage, production and level all go through formatDecimal, in that order, as the
            // arguments of fragment_anlage that follow the name.
            rows.add(getString(R.string.fragment_anlage, c.getName(), Utils.formatDecimal(c.getStorage()),
                    Utils.formatDecimal(c.getProduction()), Utils.formatDecimal(c.getLevel())));
        }
        return rows;
    }
}

/*
 * Turns each row of the game data's log loader into one list line, in the loader's order.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.BaseLoader;
import ch.pala.resources.Game;

/** The player's protocol. */
public class ProtoFragment extends LoaderListFragment {
    public ProtoFragment() {
        super("fragmentProtokoll");
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (BaseLoader.Row r : Game.getGameData().getLogLoader().getRows()) {
            // The row's "t" number goes through the inherited time() before the colon and its "m"
            // text.
            rows.add(time(r.getLong("t")) + ": " + r.get("m"));
        }
        return rows;
    }
}

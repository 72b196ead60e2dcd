/*
 * Lists the special-building loader's rows as the item name for each row's id, followed by the
 * fragment_stufe text built from the row's "l" value.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.BaseLoader;
import ch.pala.resources.Game;
import ch.pala.resources.R;

/** The player's special buildings. */
public class SpezGebFragment extends LoaderListFragment {
    public SpezGebFragment() {
        super("fragmentSpezGeb");
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (BaseLoader.Row r : Game.getGameData().getSgLoader().getRows()) {
            // "l" is read as a long and narrowed to int for the format string.
            rows.add(itemName(r.getId()) + ", " + getString(R.string.fragment_stufe, (int) r.getLong("l")));
        }
        return rows;
    }
}

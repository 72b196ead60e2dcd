/*
 * Lists the player's factories from the fab loader as name and level, with strike and fire notes
 * appended. It redraws on fragmentFabrik.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.FabLoader;
import ch.pala.resources.Game;
import ch.pala.resources.R;

/** The player's factories. */
public class FabrikenFragment extends LoaderListFragment {
    public FabrikenFragment() {
        super("fragmentFabrik");
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (FabLoader.Fab f : Game.getGameData().getFabLoader().getRows()) {
            String row = f.getName() + ", " + getString(R.string.fragment_stufe, f.getLevel());
            // Only a strike state of exactly 0 adds the strike note. Fire is checked separately,
            // so one row can carry both notes.
            if (f.getStrikeState() == 0) row += ", " + getString(R.string.fragment_streik);
            if (f.isBurning()) row += ", " + getString(R.string.fragment_brand);
            rows.add(row);
        }
        return rows;
    }
}

/*
 * Lists the wallet's rows as item name and amount, and redraws on fragmentLager.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.Game;
import ch.pala.resources.PlayerWallet;
import ch.pala.resources.utilities.Utils;

/** What the player holds (the wallet). */
public class LagerFragment extends LoaderListFragment {
    public LagerFragment() {
        super("fragmentLager");
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (PlayerWallet.Resource r : Game.getGameData().getPlayerWallet().getRows()) {
            // Rows at amount 0 are listed too, including any that getResource or addCredits
            // created.
            rows.add(r.getName() + ": " + Utils.formatDecimal(r.getAmount()));
        }
        return rows;
    }
}

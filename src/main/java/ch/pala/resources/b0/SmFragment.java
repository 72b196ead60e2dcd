/*
 * Lists the stock market loader's offers through the fragment_angebot string. The loader is
 * switched on only between onResume and onPause.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.BaseLoader;
import ch.pala.resources.Colors;
import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.utilities.Utils;

/** The stock market's offers; the market counts as on screen while this tab is resumed. */
public class SmFragment extends LoaderListFragment {
    public SmFragment() {
        super("fragmentSM");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enabling comes after super.onResume(), and disabling comes before super.onPause() below.
        // So the loader is on only while this tab is resumed.
        Game.getGameData().getSmLoader().setEnabled(true);
    }

    @Override
    public void onPause() {
        Game.getGameData().getSmLoader().setEnabled(false);
        super.onPause();
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (BaseLoader.Row r : Game.getGameData().getSmLoader().getRows()) {
            // The format arguments, in order: the item name for the row's id, the "a" value, the
            // credit-prefixed "p" value and the "s" text.
            rows.add(getString(R.string.fragment_angebot, itemName(r.getId()), Utils.formatDecimal(r.getDouble("a")),
                    Colors.creditPrefix + Utils.formatDecimal(r.getDouble("p")), r.get("s")));
        }
        return rows;
    }
}

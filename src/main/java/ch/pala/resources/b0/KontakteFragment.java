/*
 * Lists the contract loader's rows, one line per contact, and redraws on the fragmentKontakte
 * broadcast.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.BaseLoader;
import ch.pala.resources.Colors;
import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.utilities.Utils;

/** The player's contacts and their contracts. */
public class KontakteFragment extends LoaderListFragment {
    public KontakteFragment() {
        super("fragmentKontakte");
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (BaseLoader.Row r : Game.getGameData().getContractLoader().getRows()) {
            // The a and p fields are formatted as decimals, with p given the credit prefix. The i
            // field is an item id turned into a name through its item_ string resource.
            rows.add(getString(R.string.fragment_vertrag, r.getName(), Utils.formatDecimal(r.getDouble("a")),
                    itemName(r.getLong("i")), Colors.creditPrefix + Utils.formatDecimal(r.getDouble("p"))));
        }
        return rows;
    }
}

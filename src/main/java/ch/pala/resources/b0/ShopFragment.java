/*
 * Lists every item of the item loader, one line each in loader order. A line is the item's name,
 * then the credit prefix, then its price formatted by Utils.formatDecimal.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.Colors;
import ch.pala.resources.Game;
import ch.pala.resources.ItemLoader;
import ch.pala.resources.utilities.Utils;

/** The shop's wares: the item catalog with its prices. */
public class ShopFragment extends LoaderListFragment {
    public ShopFragment() {
        super("fragmentShop");
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (ItemLoader.Item i : Game.getGameData().getItemLoader().getRows()) {
            rows.add(i.getName() + ": " + Colors.creditPrefix + Utils.formatDecimal(i.getPrice()));
        }
        return rows;
    }
}

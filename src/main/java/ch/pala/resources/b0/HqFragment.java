/*
 * Shows the player's HQ as five fixed lines read from PlayerData: name, level, range, level factor
 * and position. It redraws on fragmentHQ.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.Game;
import ch.pala.resources.PlayerData;
import ch.pala.resources.R;
import ch.pala.resources.utilities.Utils;

/** The player's HQ. */
public class HqFragment extends LoaderListFragment {
    public HqFragment() {
        super("fragmentHQ");
    }

    @Override
    protected List<String> rows() {
        // PlayerData is read again on each refresh, so the lines follow its current values.
        PlayerData p = Game.getGameData().getPlayerData();
        List<String> rows = new ArrayList<>();
        rows.add(p.getHqName());
        rows.add(getString(R.string.fragment_stufe, p.getHqLevel()));
        rows.add(getString(R.string.fragment_reichweite, Utils.formatDecimal(p.getHqRange())));
        rows.add(getString(R.string.fragment_faktor, Utils.formatDecimal(p.getLevelFactor())));
        // Latitude and longitude use String.valueOf, so they keep full double precision instead of
        // the app's decimal formatting.
        rows.add(getString(R.string.fragment_position, String.valueOf(p.getHqPosition().getLatitude()),
                String.valueOf(p.getHqPosition().getLongitude())));
        return rows;
    }
}

/*
 * Lists the quest loader's missions as "name: progress / goal", adds the fragment_erfuellt text
 * when a mission is ready, and links mission 56 to local broadcasts. rows() refills shown next to
 * the text rows, so a tapped list position maps back to its mission. The click listener set in
 * onViewCreated depends on those two lists keeping the same order.
 */
package ch.pala.resources.b0;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.Game;
import ch.pala.resources.QuestLoader;
import ch.pala.resources.R;

/** The player's missions. Mission 56 is watching an ad: MainActivity preloads it while that row shows and plays it on a tap. */
public class QuestFragment extends LoaderListFragment {
    private static final int AD_MISSION = 56;
    /**
     * Holds the mission at the same index as each returned row. It is cleared and refilled on
     * every rows() call.
     */
    private final List<QuestLoader.Mission> shown = new ArrayList<>();

    public QuestFragment() {
        super("fragmentQuests");
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        shown.clear();
        for (QuestLoader.Mission m : Game.getGameData().getQuestLoader().getRows()) {
            String row = m.getName() + ": " + m.getProgress() + " / " + m.getGoal();
            if (m.isReady()) row += ", " + getString(R.string.fragment_erfuellt);
            rows.add(row);
            shown.add(m);
            // "LOADAD" is sent on every rebuild that contains mission 56, so the request can be
            // sent more than once.
            if (m.getId() == AD_MISSION) send("LOADAD");
        }
        return rows;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((ListView) view.findViewById(R.id.fragment_list)).setOnItemClickListener((list, row, position, id) -> {
            if (shown.get(position).getId() == AD_MISSION) send("SHOWAD");
        });
    }

    private void send(String action) {
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(new Intent(PREFIX + action));
    }
}

package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.Game;
import ch.pala.resources.QuestLoader;
import ch.pala.resources.R;

/** The player's missions. */
public class QuestFragment extends LoaderListFragment {
    public QuestFragment() {
        super("fragmentQuests");
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (QuestLoader.Mission m : Game.getGameData().getQuestLoader().getRows()) {
            String row = m.getName() + ": " + m.getProgress() + " / " + m.getGoal();
            if (m.isReady()) row += ", " + getString(R.string.fragment_erfuellt);
            rows.add(row);
        }
        return rows;
    }
}

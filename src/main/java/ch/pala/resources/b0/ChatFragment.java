package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.BaseLoader;
import ch.pala.resources.Game;

/** The player's chat messages; a new message ("fragmentChatRefresh") fetches them again. */
public class ChatFragment extends LoaderListFragment {
    public ChatFragment() {
        super("fragmentChat", "fragmentChatRefresh");
    }

    @Override
    protected void onBroadcast(String action) {
        if (action.equals(PREFIX + "fragmentChatRefresh")) {
            Game.getGameData().getChatLoader().load(null);
        } else {
            super.onBroadcast(action);
        }
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (BaseLoader.Row r : Game.getGameData().getChatLoader().getRows()) {
            rows.add(time(r.getLong("t")) + " " + r.getName() + ": " + r.get("m"));
        }
        return rows;
    }
}

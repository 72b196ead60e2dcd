/*
 * Lists chat messages from the chat loader, one line per message as time, sender and text. It
 * listens for two broadcasts: the refresh one starts a new load, and the other redraws through the
 * base class.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.BaseLoader;
import ch.pala.resources.Game;
import ch.pala.resources.c0.LoaderListener;

/** The player's chat messages; a new message ("fragmentChatRefresh") fetches them again. */
public class ChatFragment extends LoaderListFragment {
    public ChatFragment() {
        super("fragmentChat", "fragmentChatRefresh");
    }

    /** The first load sends no "fragmentChat", so the tab is told itself. */
    @Override
    public void onStart() {
        super.onStart();
        // Loads on every start with a one-shot listener, because the base onStart only redraws
        // from the rows already held.
        Game.getGameData().getChatLoader().load(new LoaderListener() {
            @Override
            public void onLoaded(boolean reload) {
                // Skips the redraw if the fragment was detached before the load finished.
                if (isAdded()) refresh();
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    protected void onBroadcast(String action) {
        // A refresh broadcast only starts a load; the redraw is left to the other broadcast, which
        // the base class handles.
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
            // The t field goes through time(), so it is read as unix seconds.
            rows.add(time(r.getLong("t")) + " " + r.getName() + ": " + r.get("m"));
        }
        return rows;
    }
}

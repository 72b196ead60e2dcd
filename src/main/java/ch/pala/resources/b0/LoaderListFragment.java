/*
 * Base class for list tabs: each subclass passes its broadcast actions to the constructor and
 * builds its display lines in rows(). onCreateView sets up an ArrayAdapter. onStart registers a
 * local receiver for those actions and fills the list, and onStop unregisters the receiver. Each
 * matching broadcast goes to onBroadcast, which by default calls refresh to rebuild every line.
 */
package ch.pala.resources.b0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.utilities.Utils;

/** A tab that lists what one loader holds, one line per entry, and refreshes on that loader's broadcast. */
public abstract class LoaderListFragment extends Fragment {
    /**
     * Prepended to each action name, both when registering and when subclasses compare actions in
     * onBroadcast.
     */
    static final String PREFIX = "ch.pala.resources.";
    private final String[] actions;
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcast(intent.getAction());
        }
    };

    /** actions: the broadcasts (without "ch.pala.resources.") that mean the loader's data changed. */
    protected LoaderListFragment(String... actions) {
        this.actions = actions;
    }

    /** The loader's entries, one line each. */
    protected abstract List<String> rows();

    /**
     * Subclasses override this to treat actions differently; by default every action causes a
     * redraw.
     */
    protected void onBroadcast(String action) {
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView list = view.findViewById(R.id.fragment_list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // The empty view shows whenever rows() yields no lines.
        list.setEmptyView(view.findViewById(R.id.fragment_empty));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PREFIX + action);
        }
        // The receiver is registered in onStart and removed in onStop, so broadcasts sent while
        // the tab is stopped are missed. The refresh that follows makes up for them.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter);
        refresh();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        super.onStop();
    }

    protected void refresh() {
        // Needs the adapter from onCreateView, and replaces the whole list instead of merging new
        // lines in.
        adapter.clear();
        adapter.addAll(rows());
    }

    /**
     * Looks up the name in the string resource item_ followed by the id, for example item_5 for id
     * 5.
     */
    static String itemName(long itemId) {
        return Utils.getStringByName(Game.context, "item_" + itemId);
    }

    static String time(long unixSeconds) {
        // Takes unix seconds and multiplies by 1000 to get Date's milliseconds; for example, 60
        // becomes 60000 ms. The result uses the default locale's short date and time style.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(unixSeconds * 1000));
    }
}

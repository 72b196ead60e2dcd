package ch.pala.resources;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.pala.resources.c0.LoaderListener;
import ch.pala.resources.callbacks.RequestCallback;
import ch.pala.resources.utilities.HttpRequest;
import ch.pala.resources.utilities.NameValuePair;
import ch.pala.resources.utilities.Utils;

/**
 * What every loader shares: one game-server endpoint whose reply is a JSON array of objects, the
 * rows it gave, and the listeners told when a load ends. The boolean "quiet" that the loaders'
 * load/reload/save methods take skips telling the listeners; the String tag names the caller in the log.
 */
public abstract class BaseLoader<T extends BaseLoader.Row> {
    static final String SERVER = "https://ssl2.game-server.example/2760/";

    private final String endpoint;
    protected final List<T> rows = new ArrayList<>();
    private LoaderListener listener;
    private final List<LoaderListener> listeners = new ArrayList<>();
    private boolean loaded;

    protected BaseLoader(String endpoint) {
        this.endpoint = endpoint;
    }

    /** One reply object; subclasses add typed getters over the same JSON. */
    public static class Row {
        protected final JSONObject data;

        public Row(JSONObject data) {
            this.data = data;
        }

        public long getId() {
            return data.optLong("id");
        }

        public String getName() {
            return data.optString("n");
        }

        public String get(String key) {
            return data.optString(key);
        }

        public long getLong(String key) {
            return data.optLong(key);
        }

        public double getDouble(String key) {
            return data.optDouble(key, 0);
        }

        protected void set(String key, Object value) {
            try {
                data.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject toJson() {
            return data;
        }

        @Override
        public String toString() {
            return data.toString();
        }
    }

    /** The listener StartScreen sets (null removes it). */
    public void setListener(LoaderListener listener) {
        this.listener = listener;
    }

    /** A further listener (MainActivity's); several may be added. */
    public void addListener(LoaderListener listener) {
        listeners.add(listener);
    }

    /** Drops the listeners addListener added. */
    public void clearListeners() {
        listeners.clear();
    }

    public List<T> getRows() {
        return rows;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Drops the rows and the listeners. */
    public void reset() {
        rows.clear();
        listeners.clear();
        listener = null;
        loaded = false;
    }

    /** One row of the reply; loaders with their own row type override this. */
    @SuppressWarnings("unchecked")
    protected T createRow(JSONObject json) {
        return (T) new Row(json);
    }

    /** Called after new rows are in, before the listeners hear of it. */
    protected void onRows() {
    }

    /**
     * Posts to the endpoint and keeps the reply's rows.
     * reload: the value the listeners get in onLoaded; once: told as well, may be null.
     */
    protected void fetch(final boolean reload, final boolean quiet, final LoaderListener once, NameValuePair... params) {
        HttpRequest request = new HttpRequest(true);
        request.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                List<T> got = parse(response);
                if (got == null) {
                    onFailure();
                    return;
                }
                rows.clear();
                rows.addAll(got);
                loaded = true;
                onRows();
                if (!quiet) notifyLoaded(reload);
                if (once != null) once.onLoaded(reload);
            }

            @Override
            public void onFailure() {
                Utils.log("LOADER " + endpoint + ": failed");
                notifyFailure();
                if (once != null) once.onFailure();
            }

            @Override
            public void onError(VolleyError error) {
                onFailure();
            }
        });
        request.post(SERVER + endpoint + ".php", new ArrayList<>(Arrays.asList(params)));
    }

    /** The reply's objects as rows, or null if it is no JSON array. */
    protected List<T> parse(String response) {
        try {
            JSONArray array = new JSONArray(response);
            List<T> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(createRow(array.getJSONObject(i)));
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    protected void notifyLoaded(boolean reload) {
        if (listener != null) listener.onLoaded(reload);
        for (LoaderListener l : new ArrayList<>(listeners)) l.onLoaded(reload);
    }

    protected void notifyFailure() {
        if (listener != null) listener.onFailure();
        for (LoaderListener l : new ArrayList<>(listeners)) l.onFailure();
    }

    /** The row with this id, or null. */
    protected T find(long id) {
        for (T row : rows) {
            if (row.getId() == id) return row;
        }
        return null;
    }
}

package ch.pala.resources.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store: named values that outlive the process (the session, the last protocol
 * refresh). Logging out deletes it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final long REFRESH_MS = 15 * 60 * 1000;

    public DatabaseHelper(Context context) {
        super(context, "resources.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE state (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS state");
        onCreate(db);
    }

    public void put(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict("state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored value, or null. */
    public String get(String name) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM state WHERE name = ?", new String[]{name})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** True when the protocol was last refreshed over 15 minutes ago (or never); counts as refreshed now. */
    public boolean needsRefresh() {
        String last = get("protocol_refresh");
        long now = System.currentTimeMillis();
        if (last != null && now - Long.parseLong(last) < REFRESH_MS) return false;
        put("protocol_refresh", String.valueOf(now));
        return true;
    }
}

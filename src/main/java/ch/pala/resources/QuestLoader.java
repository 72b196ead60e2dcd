package ch.pala.resources;

import org.json.JSONObject;

/**
 * The player's missions (questsGetData.php).
 */
public class QuestLoader extends BaseLoader<QuestLoader.Mission> {
    private static QuestLoader instance;

    private QuestLoader() {
        super("questsGetData");
    }

    public static synchronized QuestLoader getInstance() {
        if (instance == null) instance = new QuestLoader();
        return instance;
    }

    /**
     * A mission: id "id", counter "c", progress "v", goal "g", cooldown end "cd" (unix s).
     */
    public static class Mission extends Row {
        public Mission(JSONObject data) {
            super(data);
        }

        public String getCounter() {
            return data.optString("c");
        }

        public long getProgress() {
            return data.optLong("v");
        }

        public long getGoal() {
            return data.optLong("g");
        }

        public void addProgress(long n) {
            set("v", getProgress() + n);
        }

        /** The goal is reached and the reward can be claimed. */
        public boolean isReady() {
            return getProgress() >= getGoal();
        }

        /** Not in its cooldown. */
        public boolean isEnabled() {
            return data.optLong("cd") * 1000 <= System.currentTimeMillis();
        }
    }

    @Override
    protected Mission createRow(JSONObject json) {
        return new Mission(json);
    }

    public void load() {
        fetch(false, false, null);
    }

    public void reload() {
        fetch(true, false, null);
    }

    public Mission getMission(int id) {
        return find(id);
    }

    /** Adds n to the progress of every mission that counts this counter. */
    public void incrementCounter(String counter, long n) {
        for (Mission m : rows) {
            if (m.getCounter().equals(counter)) m.addProgress(n);
        }
    }
}

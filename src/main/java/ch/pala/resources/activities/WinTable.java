package ch.pala.resources.activities;

import android.util.SparseIntArray;

/**
 * The casino's win table as the server sends it (wv): the amount paid for each result key.
 */
public class WinTable {
    private static final SparseIntArray winAmounts = new SparseIntArray();

    public static int getWinAmount(int key) {
        return winAmounts.get(key, 0);
    }

    public static void setWinAmount(int key, int amount) {
        winAmounts.put(key, amount);
    }
}

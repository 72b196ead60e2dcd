package ch.pala.resources;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Shared colours and display constants.
 */
public class Colors {
    /** Language codes the game can be switched to (Game.setLanguage maps id, zh-rTW and jp to in, zh, ja); others fall back to "en". */
    public static final String[] supportedLanguages = {"de", "en", "in", "zh", "ja"};
    /** Put before every credit amount. */
    public static final String creditPrefix = "$ ";
    public static final int colorPositive = 0xFF2E7D32;
    public static final int colorNegative = 0xFFC62828;
    public static final int inactiveColor = 0xFF9E9E9E;
    public static final int ERROR_COLOR = 0xFFC62828;
    public static final int INFO_COLOR = 0xFF1565C0;

    /** Update-current, and immutable where Android requires a choice (API 23+). */
    public static int getPendingIntentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }
}

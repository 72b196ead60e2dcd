package ch.pala.resources.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Random;

import ch.pala.resources.Game;
import ch.pala.resources.R;

/**
 * Small helpers shared by the whole game: logging, formatting, resources, permissions and the
 * session kept in the local store.
 */
public class Utils {

    private static final String TAG = "RES_GAM";
    private static int atmosphereMode;

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void logEvent(String name, Bundle params) {
        Game.analytics.logEvent(name, params);
    }

    public static void logUserStats(long accountId, String username, long playTime, int level, String lang) {
        Bundle params = new Bundle();
        params.putLong("account", accountId);
        params.putString("name", username);
        params.putLong("playtime", playTime);
        params.putInt("level", level);
        params.putString("lang", lang);
        logEvent("user_stats", params);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /** True when the permission is granted; else asks for it (naming its group first if Android advises) and returns false. */
    public static boolean requestPermission(Activity activity, String group, String permission, int requestCode, boolean explain) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true;
        if (explain && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showToast(activity, activity.getString(R.string.perm_rationale, group));
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /** Empties the app's cache folder (what the web views kept). */
    public static void clearCache(Context context) {
        delete(context.getCacheDir());
    }

    /** A new game state starts with an empty cache. */
    public static void initCache(Context context) {
        clearCache(context);
    }

    private static void delete(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            delete(f);
            f.delete();
        }
    }

    /** The helpers back at their first state, for a new player. */
    public static void init(Application application) {
        atmosphereMode = 0;
        clearCache(application);
    }

    /** Drops what the running game holds, before it starts again. */
    public static void resetApp(Context context) {
        Game.dismissDialogs();
        Game.resetServices();
        clearCache(context);
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    public static String getAppBuild(Context context) {
        return String.valueOf(getVersionCode(context));
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getStringByName(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static Drawable loadIcon(Context context, String name) {
        return ContextCompat.getDrawable(context, getDrawableId(context, name));
    }

    /** The statistics key of an event: its string's resource name, the same in every language. */
    public static String getStatKey(Context context, int resId) {
        return context.getResources().getResourceEntryName(resId);
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Now on the server's clock, in seconds. */
    public static long getUnixTime() {
        return (System.currentTimeMillis() - Game.getTimeOffset()) / 1000L;
    }

    public static String formatNumber(long number) {
        return String.format("%,d", number);
    }

    public static String formatDecimal(double number) {
        return new DecimalFormat("#,##0.##").format(number);
    }

    public static String formatPrice(String price) {
        return new DecimalFormat("#,##0.00").format(Double.parseDouble(price));
    }

    public static String formatPoints(String points) {
        return formatDecimal(Double.parseDouble(points));
    }

    public static String formatMagnitude(double magnitude) {
        return String.format("%.1f", magnitude);
    }

    /** hh:mm:ss */
    public static String formatDuration(long millis) {
        long s = millis / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public static String capitalize(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /** The array, or null when the text is none. */
    public static JSONArray parseJsonArray(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** 1 while the player's level is below the server's threshold (the atmosphere indicator is on), else 0. */
    public static void setAtmosphereMode(int mode) {
        atmosphereMode = mode;
    }

    public static int getAtmosphereMode() {
        return atmosphereMode;
    }

    /** The password as the server stores it: SHA-256, lowercase hex. */
    public static String hashPassword(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Letters, digits, "_", "-" and "." only. */
    public static String sanitizeName(String name) {
        return name.replaceAll("[^\\p{L}\\p{N}_.-]", "");
    }

    public static String randomName() {
        return "Spieler" + (1000 + new Random().nextInt(9000));
    }

    /** Tells the game server to send this player (this device's push token) no more pushes. */
    public static void unregisterPush(Context context) {
        new HttpRequest(true).post("https://ssl2.game-server.example/2760/pushUnregister.php",
                Collections.singletonList(new NameValuePair("pushToken", Game.getGameData().getPlayerData().getPushToken())));
    }

    /** Keeps the session's server values (clock offset, last server time) in the local store. */
    public static void flushState(Context context) {
        DatabaseHelper db = Game.getDbHelper();
        db.put("time_offset", String.valueOf(Game.getTimeOffset()));
        db.put("server_time", String.valueOf(Game.lastServerTime));
    }

    /** Takes the session's values back from the local store (after the process was restarted). */
    public static void restoreSession(Context context) {
        DatabaseHelper db = Game.getDbHelper();
        String offset = db.get("time_offset");
        String serverTime = db.get("server_time");
        if (offset != null) Game.setTimeOffset(Long.parseLong(offset));
        if (serverTime != null) Game.lastServerTime = Long.parseLong(serverTime);
    }

    /** On resume: restores the session when this process has no server values yet. */
    public static void resumeSession(Context context) {
        if (Game.lastServerTime == 0) restoreSession(context);
    }
}

package ch.pala.resources.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import ch.pala.resources.Game;

/**
 * What the game tells the server about this device's connection: read at the start of a screen
 * and again on refresh, dropped when the player changes.
 */
public class GameSession {

    /** The SIM's carrier, reported where the network names only "Android" (emulators). */
    public static String androidCarrier = "";

    public static void initSession(Activity activity) {
        refresh();
    }

    public static void refresh() {
        androidCarrier = ((TelephonyManager) Game.application.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
    }

    public static void clear() {
        androidCarrier = "";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}

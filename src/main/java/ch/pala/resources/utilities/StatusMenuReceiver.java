package ch.pala.resources.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.pala.resources.Game;
import ch.pala.resources.R;

/**
 * Told when location providers are switched on or off: says so when none is left, else asks the
 * tracker for a position at once.
 */
public class StatusMenuReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Game.getLocationHelper().isEnabled()) {
            Utils.showToast(context, context.getString(R.string.location_off));
        } else {
            Game.getLocationHelper().requestLocation();
        }
    }
}

/*
 * Receives an alarm broadcast and shows it as an event notification. The title, message and an int
 * flag come from the intent's extras; the flag defaults to 0.
 */
package ch.pala.resources.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Requires an intent that carries extras, because getExtras() is dereferenced directly.
        NotificationHelper.getInstance().showEventNotification(intent.getExtras().getString("titel"), intent.getExtras().getString("message"), intent.getExtras().getInt("flag_notif", 0), "NotifAlerts");
    }
}

package ch.pala.resources.utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.activities.MainActivity;

/**
 * Posts the game's notifications on its four channels; a notification with the id of an earlier
 * one replaces it, and a tap opens the main screen.
 */
public class NotificationHelper {

    private static final String[] CHANNELS = {"NotifAlerts", "ResNotifDefault", "NotifTrade", "ResNotifChat"};
    private static final int[] CHANNEL_NAMES = {R.string.notif_channel_alerts, R.string.notif_channel_default,
            R.string.notif_channel_trade, R.string.notif_channel_chat};

    private static NotificationHelper instance;

    public static NotificationHelper getInstance() {
        if (instance == null) instance = new NotificationHelper();
        return instance;
    }

    /** From Android O on a notification needs its channel; the alerts ring loudest. */
    public static void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        for (int i = 0; i < CHANNELS.length; i++) {
            manager().createNotificationChannel(new NotificationChannel(CHANNELS[i], Game.context.getString(CHANNEL_NAMES[i]),
                    i == 0 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** title, then the subject (sender, item, ...) in the header and the text below. */
    public void showNotification(String title, String subject, String text, int id, String channel) {
        post(id, build(title, text, channel).setSubText(subject));
    }

    public void showEventNotification(String title, String text, int id, String channel) {
        post(id, build(title, text, channel));
    }

    /** Like showNotification, bundled with the others of its group on the same channel. */
    public void showGroupedNotification(String title, String subject, String text, int id, String channel, int group) {
        post(id, build(title, text, channel).setSubText(subject).setGroup(channel + group));
    }

    private NotificationCompat.Builder build(String title, String text, String channel) {
        Intent intent = new Intent(Game.context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return new NotificationCompat.Builder(Game.context, channel)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(Game.context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static void post(int id, NotificationCompat.Builder builder) {
        manager().notify(id, builder.build());
    }

    private static NotificationManager manager() {
        return (NotificationManager) Game.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

/*
 * Runs the game's work as a foreground service while it is started. onStartCommand must run
 * buildNotification, postNotification and startForegroundMode in that order, because each step
 * uses the builder, notification or manager fields set by the one before. Foreground mode hooks
 * the service into the game's shared location tracker as its callback and listens for local
 * "ActiRec" broadcasts. It also starts a ping loop that repeats every 15 seconds and sets the
 * game's double-device flag. Location updates are only logged. onDestroy calls shutDown, which
 * undoes these steps and clears the flag.
 */
package ch.pala.resources.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.pala.resources.Colors;
import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.activities.MainActivity;
import ch.pala.resources.location.LocationCallback;
import ch.pala.resources.utilities.ActivityTracker;
import ch.pala.resources.utilities.Utils;

public class ResourcesService extends Service implements LocationCallback {

    /**
     * Set in startTracking; it stays null until startForegroundMode runs, so the start, stop,
     * pause and resume helpers must not be called before that.
     */
    private ActivityTracker tracker;
    private String notifTitle, notifText;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Notification notification;

    /**
     * Gets its "ActiRec" action in startForegroundMode, where the receiver below is registered
     * with it.
     */
    private IntentFilter filter = new IntentFilter();
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onTick();
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the service, which is
     * the main thread, so pollRunnable runs there.
     */
    public Handler handler = new Handler();
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // The exception is caught so that a failed ping does not end the loop; the finally
            // block always posts the next run 15000 ms later, until shutDown removes the
            // callbacks.
            try {
                Game.sendPing();
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                onTick();
                handler.postDelayed(pollRunnable, 15000);
            }
        }
    };

    private void startTracking() {
        tracker = Game.getLocationHelper();
        tracker.setCallback(this);
    }

    private void buildNotification() {

        notifTitle = getString(R.string.service_notif_title);
        notifText = getString(R.string.service_notif_text);

        // The same id is passed to the builder and to the NotificationChannel, so the notification
        // is posted to the channel created below.
        final String CHANNEL_ID = String.valueOf(1401197717);

        // Before API 26 there are no channels, so the builder is made without an id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_notif_locservice);
        notificationBuilder.setContentTitle(notifTitle);
        notificationBuilder.setTicker(notifText);
        notificationBuilder.setContentText(notifText);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setAutoCancel(true);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(notifText);
        notificationBuilder.setStyle(style);

        // Intent to start an activity when the notification is clicked
        Intent intent = new Intent(Game.context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and drops any activities
        // above it, instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(Game.context, 2712306, intent, Colors.getPendingIntentFlags());
        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Resources Game Service", NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            channel.enableLights(false);
            channel.enableVibration(false);
            // The channel is constructed with DEFAULT importance but is lowered to LOW before
            // createNotificationChannel registers it.
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void postNotification() {
        // Needs notificationBuilder and notificationManager from buildNotification, or it throws a
        // NullPointerException. Notify, startForeground and cancel all use id 123123, so they act
        // on the same notification.
        notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.tickerText = getString(R.string.serviceinfo);
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        // show the notification
        notificationManager.notify(123123, notification);
    }

    private void startForegroundMode() {

        Utils.log("Start foreground service.");


        // Uses the notification built in postNotification, so it has to run after it.
        startForeground(123123, notification);

        // Has to come before resumeTracker and startTracker, which dereference the tracker field
        // it sets.
        startTracking();

        filter.addAction("ActiRec");
        // Registered on the application's LocalBroadcastManager; shutDown unregisters it from that
        // same instance.
        LocalBroadcastManager.getInstance(Game.application).registerReceiver(receiver, filter);

        resumeTracker();
        startTracker();
        // post runs the first ping at once, and each later ping follows 15 s after the one before.
        handler.post(pollRunnable);

        Game.setDoubleDevice(true);
    }

    private void startTracker() {
        tracker.start();
    }

    private void onTick() {

    }

    private void shutDown() {

        Utils.log("Stop foreground service.");

        // The tracker is stopped and paused only when the game is in the foreground; otherwise it
        // keeps running after the service ends.
        if (!Game.isInBackground()) {
            stopTracker();
            pauseTracker();
        }

        // remove the notification
        notificationManager.cancel(123123);

        // unregister receiver
        LocalBroadcastManager.getInstance(Game.application).unregisterReceiver(receiver);

        // remove handlers
        handler.removeCallbacks(pollRunnable);

        // remove service
        stopForeground(true);
        // This calls stopSelf and removes the foreground notification, but it does not clear the
        // tracker callback set in startTracking.
        stopSelf();

        Game.setDoubleDevice(false);
    }

    private void stopTracker() {
        tracker.stop();
    }

    /**
     * Only writes log lines: the movement type, the coordinates, and the four stored floats trD0
     * to trD3 under the activity labels they are logged with.
     */
    @Override
    public void onLocationChanged(Location location, Boolean accelerated, Boolean rotated) {
        /* DEBUG */
        Utils.log("Service_MovementType " + Game.getMovementType());
        Utils.log("Service_lat " + location.getLatitude());
        Utils.log("Service_lng " + location.getLongitude());
        Utils.log("Service_IN_VEHICLE:" + Game.getPrefFloat("trD3", 0.0F));
        Utils.log("Service_ON_BICYCLE:" + Game.getPrefFloat("trD2", 0.0F));
        Utils.log("Service_ON_FOOT:" + Game.getPrefFloat("trD1", 0.0F));
        Utils.log("Service_STILL:" + Game.getPrefFloat("trD0", 0.0F));
    }

    /**
     * Whatever the value of running, the tracker is started and resumed again; onTick runs only
     * while the game is in the foreground.
     */
    @Override
    public void onStateChanged(boolean running) {
        if (!Game.isInBackground()) {
            onTick();
        }
        startTracker();
        resumeTracker();
    }

    @Override
    public void onLocationReceived(Location location) {
    }

    public void pauseTracker() {
        tracker.pause();
    }

    public void resumeTracker() {
        tracker.resume();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.log("Service_onCreate");
    }

    /**
     * Tears down what startForegroundMode set up before the service itself is destroyed.
     */
    @Override
    public void onDestroy() {
        shutDown();
        super.onDestroy();
    }

    /**
     * Every start request rebuilds and reposts the notification, then runs startForegroundMode
     * again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Utils.log("Service_onStartCommand");

        // build notification
        buildNotification();

        // post the notification
        postNotification();

        startForegroundMode();

        return Service.START_NOT_STICKY; // do not restart if been killed

    }

    /**
     * Returning null means clients cannot bind; the service runs only while started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

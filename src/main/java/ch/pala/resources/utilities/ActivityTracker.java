package ch.pala.resources.utilities;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;

import ch.pala.resources.Game;
import ch.pala.resources.location.LocationCallback;
import ch.pala.resources.services.ActivityRecognitionIntentService;

/**
 * Follows the player's position through the LocationManager: every fix becomes Game's last location
 * and goes to the LocationCallback (held back while paused), and the metres from the fix before add up
 * in the pref of the movement type. The screen in front uses startUpdates/stopUpdates,
 * the tracker service start/stop, which also ask for activity-recognition updates: ActivityRecognitionIntentService
 * gets them and sets the movement type.
 */
public class ActivityTracker implements LocationListener {

    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 5;
    /** By movement type: 0 in vehicle, 1 on bicycle, 2 on foot, 3 still. */
    private static final String[] DISTANCE_PREFS = {"trD3", "trD2", "trD1", "trD0"};

    private final Application application;
    private final LocationManager manager;
    private LocationCallback callback;
    private boolean paused;
    private Location last;
    private boolean enabled;

    public ActivityTracker(Application application) {
        this.application = application;
        manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        enabled = isEnabled();
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    /** Listens to every provider; one switched off now delivers once it is switched on. */
    public void startUpdates() {
        for (String provider : manager.getAllProviders()) {
            manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
        }
    }

    public void stopUpdates() {
        manager.removeUpdates(this);
    }

    public void start() {
        startUpdates();
        ActivityRecognition.getClient(application).requestActivityUpdates(MIN_TIME_MS, activityUpdates());
    }

    public void stop() {
        stopUpdates();
        ActivityRecognition.getClient(application).removeActivityUpdates(activityUpdates());
    }

    /** Mutable: the detection comes as an extra that the sender fills in. */
    private PendingIntent activityUpdates() {
        return PendingIntent.getService(application, 0, new Intent(application, ActivityRecognitionIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /** Drops the callback; a new one comes with setCallback. */
    public void release() {
        callback = null;
    }

    /** The newest position the providers already know, right away. */
    public void requestLocation() {
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        if (best == null) return;
        Game.setLastLocation(best);
        if (callback != null) callback.onLocationReceived(best);
    }

    /** Whether GPS or the network can locate the player. */
    public boolean isEnabled() {
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        Game.setLastLocation(location);
        int type = Game.getMovementType();
        if (last != null && type >= 0 && type < DISTANCE_PREFS.length) {
            Game.putPrefFloat(DISTANCE_PREFS[type], Game.getPrefFloat(DISTANCE_PREFS[type], 0) + last.distanceTo(location));
        }
        if (callback != null && !paused) {
            callback.onLocationChanged(location,
                    last != null && location.getSpeed() > last.getSpeed(),
                    last != null && location.getBearing() != last.getBearing());
        }
        last = location;
    }

    @Override
    public void onProviderEnabled(String provider) {
        stateChanged();
    }

    @Override
    public void onProviderDisabled(String provider) {
        stateChanged();
    }

    /** Only a change of isEnabled() goes on: a listener registers anew on it, and Android reports each switched-off provider at every registration. */
    private void stateChanged() {
        if (isEnabled() == enabled) return;
        enabled = !enabled;
        if (callback != null) callback.onStateChanged(enabled);
    }
}

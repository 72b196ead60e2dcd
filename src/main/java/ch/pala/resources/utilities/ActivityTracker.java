package ch.pala.resources.utilities;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import ch.pala.resources.Game;
import ch.pala.resources.location.LocationCallback;

/**
 * Follows the player's position through the LocationManager: every fix becomes Game's last location
 * and goes to the LocationCallback (held back while paused). The screen in front uses
 * startUpdates/stopUpdates, the tracker service start/stop.
 */
public class ActivityTracker implements LocationListener {

    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 5;

    private final LocationManager manager;
    private LocationCallback callback;
    private boolean paused;
    private Location last;
    private boolean enabled;

    public ActivityTracker(Application application) {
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
    }

    public void stop() {
        stopUpdates();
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

package ch.pala.resources.location;

import android.location.Location;

/**
 * Told by the ActivityTracker about new positions and about its providers.
 */
public interface LocationCallback {
    /** A tracked position; accelerated: faster than the last one, rotated: another bearing. */
    void onLocationChanged(Location location, Boolean accelerated, Boolean rotated);

    /** A location provider was switched on or off; running: one still delivers positions. */
    void onStateChanged(boolean running);

    /** The position asked for with requestLocation. */
    void onLocationReceived(Location location);
}

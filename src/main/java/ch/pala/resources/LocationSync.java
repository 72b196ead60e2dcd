/*
 * Stores the last location fix as the player's position, then posts its latitude, longitude and
 * accuracy to positionUpdate.php. No callback is set, so the reply is not read.
 */
package ch.pala.resources;

import android.location.Location;


import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.map.core.model.GeoPoint;
import ch.pala.resources.utilities.HttpRequest;
import ch.pala.resources.utilities.NameValuePair;

/**
 * Takes the last location fix as the player's position and tells the game server (positionUpdate.php).
 */
public class LocationSync {
    public static void run() {
        // A fix must already exist: with a null location the next line throws a
        // NullPointerException before anything is sent.
        Location location = Game.getLastLocation();
        Game.setPlayerPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
        List<NameValuePair> args = new ArrayList<>();
        args.add(new NameValuePair("lat", String.valueOf(location.getLatitude())));
        args.add(new NameValuePair("lon", String.valueOf(location.getLongitude())));
        args.add(new NameValuePair("acc", String.valueOf(location.getAccuracy())));
        HttpRequest request = new HttpRequest(true);
        request.post(BaseLoader.SERVER + "positionUpdate.php", args);
    }
}

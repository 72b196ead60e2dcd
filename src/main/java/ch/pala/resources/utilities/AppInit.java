package ch.pala.resources.utilities;

import org.joda.time.DateTimeZone;

import java.util.TimeZone;

/**
 * Sets up the libraries each time a game screen starts.
 */
public class AppInit {

    /** Joda-Time keeps the zone it first saw; it follows the device's zone again (the daily tasks count its hours). */
    public static void init() {
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }
}

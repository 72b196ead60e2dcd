/*
 * Holds an immutable latitude and longitude pair in degrees, together with the earth radius the
 * map projection also uses, and measures the haversine distance between two points.
 */
package ch.pala.resources.map.core.model;

public final class GeoPoint {
    /** Mean earth radius in metres. */
    public static final double EARTH_RADIUS = 6371000d;

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Great-circle distance in metres (haversine). */
    public double distanceTo(GeoPoint other) {
        double dLat = Math.toRadians(other.latitude - latitude);
        double dLon = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(other.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Capping at 1 keeps asin defined when rounding pushes sqrt(a) just above 1 for nearly
        // opposite points.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1d, Math.sqrt(a)));
    }
}

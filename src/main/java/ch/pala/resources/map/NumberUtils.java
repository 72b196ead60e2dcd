package ch.pala.resources.map;

public final class NumberUtils {
    private NumberUtils() {
    }

    /** A length on the screen in dp turned into metres on the map, at the map's fixed scale. */
    public static double toDistance(double dp) {
        return dp * MapView.METERS_PER_DP;
    }
}

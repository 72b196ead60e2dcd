// Stand-in for the cleanup helper a screen's onDestroy calls first (its library is not served here).
package external.lib.core.util.cleanup;

public final class ResourceCleaner {
    /** Runs pending finalizers, so the native memory of dropped bitmaps and sounds is freed. */
    public static void release() {
        System.runFinalization();
    }
}

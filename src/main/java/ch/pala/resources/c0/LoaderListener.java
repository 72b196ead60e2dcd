package ch.pala.resources.c0;

/**
 * Told by a loader when its data came from the game server.
 */
public interface LoaderListener {
    void onLoaded(boolean success);

    void onFailure();
}

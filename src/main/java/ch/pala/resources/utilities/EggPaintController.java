package ch.pala.resources.utilities;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Runs the easter-egg view on its screen: each play turns it once around, 10 degrees a frame.
 */
public class EggPaintController {

    private final GifImageView view;

    public EggPaintController(Activity activity, GifImageView view) {
        this.view = view;
    }

    /** One turn of 36 frames, frameDelay ms each; a play during a turn starts a new turn from there. */
    public void play(int frameDelay) {
        view.animate().rotationBy(360f).setDuration(36L * frameDelay);
    }

    /** Ends the turn and takes the view off the screen. */
    public void stop() {
        view.animate().cancel();
        ((ViewGroup) view.getParent()).removeView(view);
    }
}

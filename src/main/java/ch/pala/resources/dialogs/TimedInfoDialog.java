package ch.pala.resources.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ch.pala.resources.Game;

/**
 * An InfoDialog with a detail line that closes itself after the given time.
 */
public class TimedInfoDialog extends InfoDialog {

    private final int durationMs;

    public TimedInfoDialog(Context context, int durationMs, String title, String message, String detail, String iconName) {
        // A dialog needs a screen's window: a non-Activity context is replaced by the current screen.
        super(context instanceof Activity || Game.currentActivity == null ? context : Game.currentActivity,
                title, message + "\n\n" + detail, iconName);
        this.durationMs = durationMs;
    }

    /** Shows the dialog and dismisses it after the duration. */
    public void display() {
        show();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isShowing()) dismiss();
        }, durationMs);
    }
}

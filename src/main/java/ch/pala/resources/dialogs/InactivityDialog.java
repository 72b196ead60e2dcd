package ch.pala.resources.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ch.pala.resources.Game;

/**
 * Asks whether the player is still there. The button counts the seconds down; when they run out
 * the dialog closes, the listener's onCancel runs and the game closes.
 */
public class InactivityDialog extends ConfirmDialog {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String buttonText;
    private int secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft <= 0) {
                dismiss();
                if (listener != null) listener.onCancel();
                Game.closeGame();
                return;
            }
            yesButton.setText(buttonText + " (" + secondsLeft + ")");
            secondsLeft--;
            handler.postDelayed(this, 1000L);
        }
    };

    public InactivityDialog(Context context, String iconName, String title, String message, String button, int seconds) {
        super(context, iconName, title, message, button, null);
        this.buttonText = button;
        this.secondsLeft = seconds;
        setCancelable(false);
        setOnShowListener(d -> tick.run());
        setOnDismissListener(d -> handler.removeCallbacks(tick));
    }
}

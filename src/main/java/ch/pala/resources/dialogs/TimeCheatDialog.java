package ch.pala.resources.dialogs;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import ch.pala.resources.Game;

/**
 * The device clock is off the server's time: the first button opens the date settings, the second
 * ends the game.
 */
public class TimeCheatDialog extends ConfirmDialog {

    public TimeCheatDialog(Context context, String title, String message, String checkTime, String endGame) {
        super(context, "infoicon_gross", title, message, checkTime, endGame);
        setCancelable(false);
        noButton.setOnClickListener(v -> {
            dismiss();
            Game.closeGame();
        });
    }

    @Override
    protected void onYes() {
        dismiss();
        getContext().startActivity(new Intent(Settings.ACTION_DATE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

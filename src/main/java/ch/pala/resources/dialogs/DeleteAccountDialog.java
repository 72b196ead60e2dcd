/*
 * Asks for confirmation with yes and no buttons. Yes posts deleteAccount.php with no arguments
 * through ConfirmDialog.send. Only an "OK" reply shows the done text and logs out once the dialog
 * has closed.
 */
package ch.pala.resources.dialogs;

import android.content.Context;

import java.util.ArrayList;

import ch.pala.resources.Game;
import ch.pala.resources.R;

/**
 * Deletes the player's account on the game server (deleteAccount.php), then logs out.
 */
public class DeleteAccountDialog extends ConfirmDialog {

    public DeleteAccountDialog(Context context) {
        super(context, "infoicon_gross", Game.context.getString(R.string.dlg_delete_title), Game.context.getString(R.string.dlg_delete_text),
                Game.context.getString(R.string.ja), Game.context.getString(R.string.nein));
    }

    @Override
    protected void onYes() {
        send("deleteAccount.php", new ArrayList<>(), Game.context.getString(R.string.dlg_delete_done), Game::logout);
    }
}

/*
 * Prefills an input with the current username. OK sends the sanitized text as "name" to
 * changeName.php. On an "OK" reply, the player data is refreshed once the dialog closes.
 */
package ch.pala.resources.dialogs;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.utilities.NameValuePair;
import ch.pala.resources.utilities.Utils;

/**
 * Changes the player's name on the game server (changeName.php, parameter "name").
 */
public class NameChangeDialog extends ConfirmDialog {

    public NameChangeDialog(Context context) {
        super(context, null, Game.context.getString(R.string.dlg_namechange_title), Game.context.getString(R.string.dlg_name_text),
                Game.context.getString(R.string.dlg_ok), Game.context.getString(R.string.abbruch));
        inputView.setVisibility(View.VISIBLE);
        inputView.setText(Game.getGameData().getPlayerData().getUsername());
    }

    @Override
    protected String replyText(String reply) {
        // Maps the server's "doubleusername" reply to the name-taken message. Any other reply that
        // is not "OK" is shown unchanged.
        return reply.equals("doubleusername") ? Game.context.getString(R.string.login_useralreadyexists) : reply;
    }

    @Override
    protected void onYes() {
        List<NameValuePair> args = new ArrayList<>();
        // The server gets the text after Utils.sanitizeName has processed it, not the raw input.
        args.add(new NameValuePair("name", Utils.sanitizeName(inputView.getText().toString())));
        send("changeName.php", args, Game.context.getString(R.string.dlg_namechange_done),
                () -> Game.getGameData().getPlayerData().refresh());
    }
}

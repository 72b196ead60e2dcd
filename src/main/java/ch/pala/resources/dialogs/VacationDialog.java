package ch.pala.resources.dialogs;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.utilities.NameValuePair;

/**
 * Starts the vacation mode on the game server (startUrlaubMode.php, parameter "days"). The game
 * then restarts, and the start screen shows the vacation's end and the button to end it.
 */
public class VacationDialog extends ConfirmDialog {

    public VacationDialog(Context context) {
        super(context, "infoicon_gross", Game.context.getString(R.string.dlg_vacation_title), Game.context.getString(R.string.dlg_vacation_text),
                Game.context.getString(R.string.dlg_ok), Game.context.getString(R.string.abbruch));
        inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onYes() {
        List<NameValuePair> args = new ArrayList<>();
        args.add(new NameValuePair("days", inputView.getText().toString()));
        send("startUrlaubMode.php", args, Game.context.getString(R.string.dlg_vacation_done), () -> {
            Game.putPrefBoolean("urlaubmode", true);
            Game.restartApp();
        });
    }
}

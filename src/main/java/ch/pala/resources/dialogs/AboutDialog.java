package ch.pala.resources.dialogs;

import android.content.Context;

import ch.pala.resources.Game;
import ch.pala.resources.R;

/**
 * The game's name over the given version and about text.
 */
public class AboutDialog extends InfoDialog {

    public AboutDialog(Context context, String text) {
        super(context, Game.context.getString(R.string.app_name), text, "ic_launcher");
    }
}

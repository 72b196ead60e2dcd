package ch.pala.resources.dialogs;

import android.content.Context;

import ch.pala.resources.Game;
import ch.pala.resources.R;

/**
 * An InfoDialog about an event that struck one of the player's facilities (FA), named below the text.
 */
public class EventDialog extends InfoDialog {

    public EventDialog(Context context, String title, String message, String imageName, String faName) {
        super(context, title, message + "\n\n" + Game.context.getString(R.string.dlg_event_fa, faName), imageName);
    }
}

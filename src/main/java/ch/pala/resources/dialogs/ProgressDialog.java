package ch.pala.resources.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import ch.pala.resources.R;

/**
 * A "please wait" spinner that the player can't close; the screen hides it when its work is done.
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        setCancelable(false);
    }
}

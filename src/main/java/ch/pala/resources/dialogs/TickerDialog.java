package ch.pala.resources.dialogs;

import android.content.Context;
import android.text.Html;
import android.view.WindowManager;

/**
 * A text panel kept up to date through setMessage (the slot machine's win table). When not modal,
 * touches outside it go to the screen below, so play goes on while it is open.
 */
public class TickerDialog extends InfoDialog {

    public TickerDialog(Context context, String title, String message, String iconName, boolean modal, boolean cancelable) {
        super(context, title, message, iconName);
        if (!modal) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        setCancelable(cancelable);
    }

    /** The message is HTML (the win table marks the counts in colour). */
    @Override
    public void setMessage(String message) {
        messageView.setText(Html.fromHtml(message));
    }
}

package ch.pala.resources.dialogs;

import android.content.Context;

import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.callbacks.TokenCallback;

/**
 * Asks a new player for a name, proposing the given one; OK hands the typed name to the callback.
 */
public class NameDialog extends ConfirmDialog {

    private TokenCallback tokenCallback;

    public NameDialog(Context context, String name) {
        super(context, null, Game.context.getString(R.string.dlg_name_title), Game.context.getString(R.string.dlg_name_text),
                Game.context.getString(R.string.dlg_ok), null);
        inputView.setVisibility(android.view.View.VISIBLE);
        inputView.setText(name);
        setCancelable(false);
    }

    public void setTokenCallback(TokenCallback tokenCallback) {
        this.tokenCallback = tokenCallback;
    }

    @Override
    protected void onYes() {
        dismiss();
        if (tokenCallback != null) tokenCallback.onToken(inputView.getText().toString());
    }
}

/*
 * Builds the common dialog from dialog_confirm and adds send(), which turns the open dialog into a
 * wait-then-result box for one server request. The listener hears onConfirm after the yes button
 * has closed the dialog, and onCancel on any cancel, including the no button. Subclasses override
 * onYes to do their own work, usually through send(), and replyText to word replies other than
 * "OK". After a request, only a single OK button remains.
 */
package ch.pala.resources.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.List;

import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.callbacks.ConfirmListener;
import ch.pala.resources.callbacks.RequestCallback;
import ch.pala.resources.utilities.HttpRequest;
import ch.pala.resources.utilities.NameValuePair;
import ch.pala.resources.utilities.Utils;

/**
 * Icon, title, message and up to two buttons; the base of the game's message dialogs.
 * A null or empty button text hides that button.
 */
public class ConfirmDialog extends Dialog {

    protected final ImageView iconView;
    protected final TextView titleView;
    protected final TextView messageView;
    protected final EditText inputView;
    protected final Button yesButton;
    protected final Button noButton;
    protected ConfirmListener listener;

    public ConfirmDialog(Context context, String iconName, String title, String message, String yes, String no) {
        super(context);
        // This must run before setContentView, because Android refuses window features once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        iconView = findViewById(R.id.dlg_icon);
        titleView = findViewById(R.id.dlg_title);
        messageView = findViewById(R.id.dlg_message);
        inputView = findViewById(R.id.dlg_input);
        yesButton = findViewById(R.id.dlg_yes);
        noButton = findViewById(R.id.dlg_no);
        setIcon(iconName);
        titleView.setText(title);
        messageView.setText(message);
        setButton(yesButton, yes);
        setButton(noButton, no);
        yesButton.setOnClickListener(v -> onYes());
        // The no button goes through cancel(), so it reaches onCancel just as a back press or a
        // touch outside does.
        noButton.setOnClickListener(v -> cancel());
        setOnCancelListener(d -> {
            if (listener != null) listener.onCancel();
        });
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    @Override
    public void show() {
        // Registered with Game, so that Game.dismissDialogs() closes it with its screen.
        Game.replaceDialog(this, false);
        super.show();
    }

    protected void onYes() {
        // dismiss() does not fire the cancel listener, so confirming never also reports onCancel.
        dismiss();
        if (listener != null) listener.onConfirm();
    }

    protected void setIcon(String iconName) {
        // Id 0 comes from a null or empty name, or from getDrawableId. It hides the icon view
        // entirely instead of leaving an empty slot.
        int id = iconName == null || iconName.isEmpty() ? 0 : Utils.getDrawableId(getContext(), iconName);
        if (id != 0) iconView.setImageResource(id);
        iconView.setVisibility(id == 0 ? View.GONE : View.VISIBLE);
    }

    protected static void setButton(Button button, String text) {
        button.setText(text);
        button.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Posts to the game server page php with the session; a reply of "OK" shows doneText and
     * runs after once the dialog closes, any other reply is shown as it is.
     */
    protected void send(String php, List<NameValuePair> args, final String doneText, final Runnable after) {
        // Locks the dialog for the request: the input, the second button and cancelling are gone,
        // and yes is disabled. So the request cannot be sent twice, and the dialog cannot be
        // closed before the reply.
        setMessage(Game.context.getString(R.string.dlg_wait));
        inputView.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        yesButton.setEnabled(false);
        setCancelable(false);
        HttpRequest request = new HttpRequest(true);
        request.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                // Whitespace around the reply is ignored. For example, " OK\n" counts as success,
                // while "ok" does not.
                boolean ok = response.trim().equals("OK");
                // after runs only on success. For any other reply, and on both failure paths,
                // showResult gets null, so no dismiss listener is set.
                showResult(ok ? doneText : replyText(response.trim()), ok ? after : null);
            }

            @Override
            public void onFailure() {
                showResult(Game.context.getString(R.string.verbindungsfehler), null);
            }

            @Override
            public void onError(VolleyError error) {
                showResult(Game.context.getString(R.string.verbindungsfehler), null);
            }
        });
        request.post("https://ssl2.game-server.example/2760/" + php, args);
    }

    /** What the player reads for a reply other than "OK". */
    protected String replyText(String reply) {
        return reply;
    }

    private void showResult(String text, final Runnable after) {
        setMessage(text);
        setCancelable(true);
        yesButton.setText(Game.context.getString(R.string.dlg_ok));
        yesButton.setEnabled(true);
        // This replaces the onYes click listener, so the result's OK button only closes the dialog
        // and never sends again.
        yesButton.setOnClickListener(v -> dismiss());
        // after is tied to dismissal, so it runs however the now cancelable dialog closes, because
        // cancel also dismisses.
        if (after != null) setOnDismissListener(d -> after.run());
    }
}

/*
 * Lets the player type a description. On send, it reads the newest log lines and posts both in one
 * request through ConfirmDialog.send. The base class handles the waiting state, the reply and the
 * result, and nothing runs after success.
 */
package ch.pala.resources.dialogs;

import android.content.Context;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.utilities.NameValuePair;

/**
 * Sends the app's recent log with the player's description to the game server (sendLog.php,
 * parameters "msg" and "log").
 */
public class SendLogDialog extends ConfirmDialog {

    public SendLogDialog(Context context) {
        super(context, null, Game.context.getString(R.string.dlg_sendlog_title), Game.context.getString(R.string.dlg_sendlog_text),
                Game.context.getString(R.string.dlg_send), Game.context.getString(R.string.abbruch));
        inputView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onYes() {
        List<NameValuePair> args = new ArrayList<>();
        args.add(new NameValuePair("msg", inputView.getText().toString()));
        args.add(new NameValuePair("log", readLog()));
        send("sendLog.php", args, Game.context.getString(R.string.dlg_sendlog_done), null);
    }

    /** The last 500 lines of this app's log (an app reads only its own). */
    private static String readLog() {
        StringBuilder sb = new StringBuilder();
        try {
            // -d dumps what is buffered and exits instead of following the log, so readLine
            // reaches the end of the stream. -t 500 keeps only the newest 500 lines.
            Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "500"});
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
            }
        } catch (IOException e) {
            // On failure, the exception text becomes the log field's content, and the request is
            // still sent.
            sb.append(e);
        }
        return sb.toString();
    }
}

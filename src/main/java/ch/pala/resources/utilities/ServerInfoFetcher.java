package ch.pala.resources.utilities;

import android.content.Context;

import java.util.ArrayList;

import ch.pala.resources.callbacks.RequestCallback;

/**
 * Asks the game server for its gateway URL; load sets who gets the answer, start sends the request.
 */
public class ServerInfoFetcher {

    private final HttpRequest request = new HttpRequest(false);

    public ServerInfoFetcher(Context context) {
    }

    /** The callback's onSuccess receives the gateway URL. */
    public void load(RequestCallback callback) {
        request.setCallback(callback);
    }

    public void start() {
        request.post("https://ssl2.game-server.example/2760/gateway.php", new ArrayList<NameValuePair>());
    }
}

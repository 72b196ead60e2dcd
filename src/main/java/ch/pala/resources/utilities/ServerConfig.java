package ch.pala.resources.utilities;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

/**
 * Where the game server is, and what the app tells it about this build.
 * The Java system property "resources.server" (e.g. http://127.0.0.1:8765) replaces the
 * https://host part of every server URL when it is set.
 */
public class ServerConfig {

    public static final String SERVER_PROPERTY = "resources.server";

    private final Application application;

    public ServerConfig(Application application) {
        this.application = application;
    }

    public ConnectivityManager getConnectivity() {
        return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The build key sent to the server: the manifest's version code. */
    public int getBuildId() {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The URL to call: the configured server in place of https://host, or the URL as it is. */
    public static String resolve(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^https?://[^/]+", server.replaceAll("/+$", ""));
    }
}

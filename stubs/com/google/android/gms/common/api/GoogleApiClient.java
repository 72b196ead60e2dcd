// Stand-in for the Google API client (no Play services here): connects, as the stand-in services are present,
// unless a test hands a failure to failNextConnection.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    private static ConnectionResult failure;
    private final Map<String, Object> apis;
    private final OnConnectionFailedListener listener;
    private boolean connected;

    private GoogleApiClient(Map<String, Object> apis, OnConnectionFailedListener listener) {
        this.apis = apis;
        this.listener = listener;
    }

    /** The next connect() fails with this result, told to the listener on the main thread. */
    public static void failNextConnection(ConnectionResult result) {
        failure = result;
    }

    public void connect() {
        ConnectionResult result = failure;
        failure = null;
        connected = result == null;
        if (result != null && listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConnectionFailed(result));
        }
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Map<String, Object> apis = new HashMap<>();
        private boolean autoManage;
        private OnConnectionFailedListener listener;

        public Builder(Context context) {
        }

        /** An auto-managed client connects as soon as it is built. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManage = true;
            this.listener = listener;
            return this;
        }

        public Builder addApi(String api, Object options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(apis, listener);
            if (autoManage) {
                client.connect();
            }
            return client;
        }
    }
}

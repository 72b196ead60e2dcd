// Stand-in for the Google API client (no Play services here): always connects, as the stand-in services are present.
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    private final Map<String, Object> apis;
    private boolean connected;

    private GoogleApiClient(Map<String, Object> apis) {
        this.apis = apis;
    }

    public void connect() {
        connected = true;
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Map<String, Object> apis = new HashMap<>();
        private boolean autoManage;

        public Builder(Context context) {
        }

        /** An auto-managed client connects as soon as it is built. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManage = true;
            return this;
        }

        public Builder addApi(String api, Object options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(apis);
            if (autoManage) {
                client.connect();
            }
            return client;
        }
    }
}

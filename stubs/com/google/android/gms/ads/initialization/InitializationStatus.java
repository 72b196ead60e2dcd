// Stand-in for Google Mobile Ads (no ad service here): the adapters' states after initialising.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public class InitializationStatus {
    private final Map<String, AdapterStatus> adapters;

    public InitializationStatus(Map<String, AdapterStatus> adapters) {
        this.adapters = adapters;
    }

    public Map<String, AdapterStatus> getAdapterStatusMap() {
        return adapters;
    }
}

// Stand-in for Google Mobile Ads (no ad service here): why an ad did not load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message, String domain, AdError cause) {
        super(message, domain, cause);
    }
}

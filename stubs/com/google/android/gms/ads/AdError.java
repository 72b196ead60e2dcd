// Stand-in for Google Mobile Ads (no ad service here): an ad error.
package com.google.android.gms.ads;

/**
 * Unlike Mobile Ads' AdError, it carries no numeric error code.
 */
public class AdError {
    private final String message;
    private final String domain;
    private final AdError cause;

    public AdError(String message, String domain, AdError cause) {
        this.message = message;
        this.domain = domain;
        this.cause = cause;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    public AdError getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return domain + ": " + message;
    }
}

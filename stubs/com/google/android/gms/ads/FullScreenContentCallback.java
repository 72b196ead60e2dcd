// Stand-in for Google Mobile Ads (no ad service here): told what happens to a full-screen ad.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public abstract void onAdShowedFullScreenContent();

    public abstract void onAdDismissedFullScreenContent();

    public abstract void onAdFailedToShowFullScreenContent(AdError error);
}

// Stand-in for Google Mobile Ads (no ad service here): told when initialising is done.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}

// Stand-in for Google Mobile Ads (no ad service here): initialising reports the one adapter as not ready.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        AdapterStatus none = new AdapterStatus(AdapterStatus.State.NOT_READY, "no ad network on this device");
        listener.onInitializationComplete(new InitializationStatus(Collections.singletonMap("stand-in", none)));
    }
}

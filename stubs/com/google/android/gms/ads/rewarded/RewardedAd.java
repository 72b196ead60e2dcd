// Stand-in for Google Mobile Ads (no ad network here): a rewarded ad is a plain full-screen dialog. It loads while
// the device is online (offline: the network error). Closing it with its button counts as watched to the end
// (the reward, then the dismissal); leaving it with Back skips it (the dismissal only). It shows once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    static final String DOMAIN = "stand-in";

    private FullScreenContentCallback callback;
    private boolean shown;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean online = net != null && net.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online) callback.onAdLoaded(new RewardedAd());
            else callback.onAdFailedToLoad(new LoadAdError("Network error", DOMAIN, null));
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (shown) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError("The ad has already been shown.", DOMAIN, null));
            return;
        }
        shown = true;
        Dialog ad = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Button close = new Button(activity);
        close.setId(android.R.id.closeButton);
        close.setText("Stand-in ad ✕");
        close.setOnClickListener(v -> {
            listener.onUserEarnedReward(new RewardItem() {
            });
            ad.dismiss();
        });
        ad.setContentView(close);
        ad.setOnDismissListener(d -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
        ad.show();
        if (callback != null) callback.onAdShowedFullScreenContent();
    }
}

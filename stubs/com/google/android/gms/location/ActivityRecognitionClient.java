// Stand-in for Play services activity recognition (no Play services, no motion sensor here). Like the device's
// service it keeps the PendingIntent that the app registered; a detection, the device's or a test's standing in
// for one, reaches the app through it with detected(), as the ActivityRecognitionResult extra.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ActivityRecognitionClient {
    private static PendingIntent registered;

    ActivityRecognitionClient() {
    }

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        registered = callbackIntent;
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        if (callbackIntent.equals(registered)) registered = null;
    }

    /** Sends a detection to the registered PendingIntent; false when no app asks for updates. */
    public static boolean detected(Context context, ActivityRecognitionResult result) throws PendingIntent.CanceledException {
        if (registered == null) return false;
        registered.send(context, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA, result));
        return true;
    }
}

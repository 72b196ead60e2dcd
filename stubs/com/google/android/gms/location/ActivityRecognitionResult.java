// Stand-in for Play services activity recognition (no Play services here): the result an update Intent carries in EXTRA.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.List;

/**
 * Travels as a Serializable extra, where Play services' result is Parcelable.
 */
public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = probableActivities;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}

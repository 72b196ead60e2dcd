// Stand-in for Play services activity recognition (no Play services here): one detected activity.
package com.google.android.gms.location;

import java.io.Serializable;

public class DetectedActivity implements Serializable {
    private final int type;
    private final int confidence;

    /** type: the activity code (0 in vehicle, 1 on bicycle, 2 on foot, 3 still, ...); confidence 0..100. */
    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}

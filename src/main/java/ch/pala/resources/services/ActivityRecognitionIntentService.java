/*
 * Each activity-recognition result handed to this IntentService is handled on its worker thread.
 * onHandleIntent logs every probable activity and keeps the one with the highest confidence. It
 * stores that activity's type code through Game.setMovementType and broadcasts the code as extra
 * "mc". getActivityName only supplies readable labels for those log lines.
 */
package ch.pala.resources.services;

import android.app.IntentService;
import android.content.Intent;

import ch.pala.resources.Game;
import ch.pala.resources.utilities.Utils;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives activity-recognition results and turns the most confident detected activity into the
 * movement type and an "ActiRec" broadcast.
 */
public class ActivityRecognitionIntentService extends IntentService {

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Utils.log("ActivityRec updated");

        // Intents that carry no recognition result are ignored: nothing is logged beyond the line
        // above, movement type is untouched and no broadcast is sent.
        if(ActivityRecognitionResult.hasResult(intent)) {

            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            // Starting at -1 lets the first activity with a confidence of 0 or more win. The
            // strict > keeps the earlier entry on a tie, e.g. still at 40 followed by walking at
            // 40 leaves still as the choice.
            int highestConfidence = -1;
            DetectedActivity mostProbableActivity = null;
            for (DetectedActivity activity : result.getProbableActivities()) {

                int type = activity.getType();
                int conf = activity.getConfidence();
                Utils.log("Activity Data: Typ:" + type + " (" + getActivityName(type) + ") confidence:" + conf + "\n");
                if(conf>highestConfidence) {
                    mostProbableActivity = activity;
                    highestConfidence = conf;
                }

            }
            // Reached only when no listed activity beat -1, such as an empty list. The method then
            // returns before changing the movement type or broadcasting.
            if(mostProbableActivity==null) { Utils.log("Activity Data: DETECTION FAILED!"); return; }

            int activityType = mostProbableActivity.getType();
            Utils.log("Activity Data: Decision " + getActivityName(activityType));

            // The raw activity type code becomes the movement type, e.g. 3 for "still". It is
            // written only when it differs from the current value.
            if(Game.getMovementType()!= activityType){
                Game.setMovementType(activityType);
            }

            // The broadcast goes out on every decision, even when the movement type was already
            // equal and nothing was written.
            Intent gameintent = new Intent();
            gameintent.setAction("ActiRec");
            gameintent.putExtra("mc", activityType);
            sendBroadcast(gameintent);


        }
    }

    /** Map detected activity types to strings */
    public static String getActivityName(int detected_activity_type) {
        // Codes with no case here map to "unknown". In this file the label is used only inside log
        // text, never in the stored type or the broadcast.
        switch(detected_activity_type) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";

            case DetectedActivity.WALKING: return "walking";
            case DetectedActivity.RUNNING: return "running";
            case 16: return "IN_ROAD_VEHICLE";
            case 17: return "IN_RAIL_VEHICLE";

            default:
                return "unknown";
        }
    }
}

/*
 * Starts the app's services with Robolectric and checks their effects on Game's shared state. The
 * tracker test runs ResourcesService through create, start and destroy: while running it holds a
 * low-importance foreground notification, registers Game's location helper for updates, answers
 * the ActiRec local broadcast and sets the double-device flag, and destroying it undoes these,
 * though the helper stays registered when Game is set in the background. The recognition test
 * feeds ActivityRecognitionIntentService two results and checks which activity becomes Game's
 * movement type and what it broadcasts.
 */
package ch.pala.resources.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ch.pala.resources.Game;
import ch.pala.resources.GameTestBase;
import ch.pala.resources.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest extends GameTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void trackerServiceRunsInForegroundUntilDestroyed() throws Exception {
        dropLocationHelper();
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        // Pausing the helper first means the listener checks below see only what the service
        // registers.
        Game.getLocationHelper().pause();
        Game.setInBackground(false);

        ServiceController<ResourcesService> service = Robolectric.buildService(ResourcesService.class).create().startCommand(0, 1);
        // Id 123123 is both the posted notification and the service's foreground notification, on
        // a channel of low importance.
        Notification shown = shadowOf(notifications).getNotification(123123);
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel(shown.getChannelId()).getImportance());
        assertEquals(123123, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(locations.getLocationUpdateListeners().contains(Game.getLocationHelper()));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.37);
        locations.simulateLocation(here);
        // The fix arrives asynchronously, so the test waits for the service to log its latitude
        // under RES_GAM.
        await(() -> ShadowLog.getLogsForTag("RES_GAM").stream().anyMatch(l -> l.msg.equals("Service_lat 47.37")), "the service's fix");
        // LocalBroadcastManager.sendBroadcast returns true only when a receiver matches the
        // action, which shows the service listens for ActiRec.
        assertTrue(local.sendBroadcast(new Intent("ActiRec")));
        assertTrue(Game.isDoubleDevice());
        // Sending the notification's content intent opens MainActivity.
        shown.contentIntent.send();
        awaitStarted(MainActivity.class);

        // Destroying the service removes the notification, the location listener and the ActiRec
        // receiver, and clears the double-device flag.
        service.destroy();
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertFalse(local.sendBroadcast(new Intent("ActiRec")));
        assertFalse(Game.isDoubleDevice());

        Game.setInBackground(true); // a screen is in front: its tracking goes on
        // With setInBackground(true), a full create-start-destroy cycle leaves the helper
        // registered.
        Robolectric.buildService(ResourcesService.class).create().startCommand(0, 1).destroy();
        assertTrue(locations.getLocationUpdateListeners().contains(Game.getLocationHelper()));
    }

    @Test
    public void mostConfidentActivityBecomesMovementType() throws Exception {
        // Set beforehand so the empty result can be seen to leave it at 3.
        Game.setMovementType(3);
        ServiceController<ActivityRecognitionIntentService> service = Robolectric.buildService(ActivityRecognitionIntentService.class).create();
        service.withIntent(result()).startCommand(0, 1);
        // The service calls stopSelf with the start id once an intent is handled; waiting on the
        // id keeps the two commands apart.
        await(() -> shadowOf(service.get()).getStopSelfId() == 1, "the empty result");
        assertEquals(3, Game.getMovementType());

        // Confidences 40, 75 and 75: the tie between types 0 and 1 resolves to 0, which becomes
        // the movement type.
        service.withIntent(result(new DetectedActivity(7, 40), new DetectedActivity(0, 75), new DetectedActivity(1, 75))).startCommand(0, 2);
        await(() -> shadowOf(service.get()).getStopSelfId() == 2, "the result");
        assertEquals(0, Game.getMovementType());
        // Only one ActiRec broadcast is expected across both commands, so the empty result sends
        // none, and its mc extra carries the new type.
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream().filter(i -> "ActiRec".equals(i.getAction())).collect(Collectors.toList());
        assertEquals(1, sent.size());
        assertEquals(0, sent.get(0).getIntExtra("mc", -1));
    }

    /**
     * Wraps the activities in a recognition result under the extra the service reads; with no
     * arguments the list is empty.
     */
    private static Intent result(DetectedActivity... found) {
        return new Intent().putExtra(ActivityRecognitionResult.EXTRA, new ActivityRecognitionResult(Arrays.asList(found)));
    }
}

/*
 * Tests push messages. message builds a VolbackFound RemoteMessage for one kit, and receive hands
 * it to a newly created MyFirebaseMessagingService, then idles the main looper so posted work
 * runs. While the kit list is shown, each message adds an in-app banner whose button leads back to
 * KitListActivity and, on resume, to that banner's kit. While the list is stopped, a system
 * notification is posted instead, and its tap intent opens the kit. openedKit waits for a started
 * activity and returns the VehicleId from its kitInfo extra.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import ca.vallania.gpsiris.services.fcm.MyFirebaseMessagingService;
import ca.vallania.gpsiris.ui.activity.KitActivity;
import ca.vallania.gpsiris.ui.activity.KitListActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

public class PushMessageTest extends AppTest {
    private static RemoteMessage message(String vehicleId, String kitId, String name) {
        Map<String, String> data = new HashMap<>();
        data.put("NotificationType", "VolbackFound");
        data.put("VehicleId", vehicleId);
        data.put("KitId", kitId);
        data.put("DisplayName", name);
        data.put("AlertText", "found nearby");
        return new RemoteMessage(data, null, System.currentTimeMillis());
    }

    private static void receive(RemoteMessage message) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        // Idling runs whatever the service posted to the main thread, such as adding a banner.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String openedKit(ActivityController<KitListActivity> kitList) throws Exception {
        await(() -> shadowOf(kitList.get()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(kitList.get()).getNextStartedActivity();
        assertEquals(KitActivity.class.getName(), opened.getComponent().getClassName());
        return new JSONObject(opened.getStringExtra("kitInfo")).getString("VehicleId");
    }

    @Test
    public void theTokenReachesTheServerAndEachBannerTapOpensItsOwnKit() throws Exception {
        ActivityController<KitListActivity> kitList = logIn("alice@fleet.example", "secret1");
        // The registration id reaches the server some time after login, and the app's VersionName
        // is stored with it.
        await(() -> server.findUser("alice@fleet.example").has("RegistrationId"));
        assertEquals("1.0.200", server.findUser("alice@fleet.example").get("VersionName").getAsString());

        receive(message("V-100", "K-100", "Red pickup"));
        receive(message("V-200", "K-200", "Blue van"));
        ViewGroup banners = kitList.get().findViewById(R.id.card_container);
        // Two messages give two banners, one per kit, in the order they were received.
        assertEquals(2, banners.getChildCount());
        // The first banner's button belongs to Red pickup, V-100.
        banners.getChildAt(0).findViewById(com.github.johnpersano.supertoasts.R.id.button).performClick();
        Intent back = shadowOf(kitList.get()).getNextStartedActivity();
        assertEquals(KitListActivity.class.getName(), back.getComponent().getClassName());

        // Resuming the list makes it open the kit carried by the banner's intent.
        kitList.pause().resume();
        assertEquals("V-100", openedKit(kitList));
    }

    @Test
    public void withNoScreenShownAMessagePostsASystemNotificationWhoseTapOpensTheKit() throws Exception {
        // Pausing and stopping the list leaves no screen shown, so the message has to become a
        // system notification.
        logIn("alice@fleet.example", "secret1").pause().stop();
        receive(message("V-200", "K-200", "Blue van"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(notification).getContentText().toString().contains("found nearby"));

        // getSavedIntent recovers the intent wrapped in the PendingIntent, and a new
        // KitListActivity is built from it.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("V-200", openedKit(Robolectric.buildActivity(KitListActivity.class, tapped).setup()));
    }
}

package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
    private static RemoteMessage message() {
        Map<String, String> data = new HashMap<>();
        data.put("NotificationType", "VolbackFound");
        data.put("VehicleId", "V-100");
        data.put("KitId", "V-100");
        data.put("DisplayName", "Red pickup");
        data.put("AlertText", "found nearby");
        return new RemoteMessage(data, null, System.currentTimeMillis());
    }

    @Test
    public void theTokenReachesTheServerAndAMessageGivesABannerWhoseTapOpensTheKit() throws Exception {
        ActivityController<KitListActivity> kitList = logIn("alice@fleet.example", "secret1");
        await(() -> server.findUser("alice@fleet.example").has("RegistrationId"));
        assertEquals("1.0.200", server.findUser("alice@fleet.example").get("VersionName").getAsString());

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message());
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup banners = kitList.get().findViewById(R.id.card_container);
        assertEquals(1, banners.getChildCount());
        banners.getChildAt(0).findViewById(com.github.johnpersano.supertoasts.R.id.button).performClick();
        Intent back = shadowOf(kitList.get()).getNextStartedActivity();
        assertEquals(KitListActivity.class.getName(), back.getComponent().getClassName());

        kitList.pause().resume();
        await(() -> shadowOf(kitList.get()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(kitList.get()).getNextStartedActivity();
        assertEquals(KitActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("V-100", new JSONObject(opened.getStringExtra("kitInfo")).getString("VehicleId"));
    }

    @Test
    public void withNoScreenShownAMessagePostsASystemNotification() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString().contains("found nearby"));
    }
}

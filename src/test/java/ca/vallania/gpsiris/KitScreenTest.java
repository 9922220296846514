/*
 * Tests the single-kit screen: its status fields and location map, the manual update-position
 * request and how it ends against the test server, and the colouring of dates in position rows.
 * The default time zone is set to America/Toronto before each test and put back afterwards, so
 * dates are formatted the way the service's data expects. The original zone is captured in a field
 * when JUnit builds the test instance. Most tests open a kit through AppTest's logIn and openKit,
 * then poll with await for changes that arrive later.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ca.vallania.gpsiris.services.models.KitPosition;
import ca.vallania.gpsiris.services.models.KitPositionListAdapter;
import ca.vallania.gpsiris.ui.activity.KitActivity;
import ca.vallania.gpsiris.ui.activity.KitListActivity;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class KitScreenTest extends AppTest {
    private final TimeZone zone = TimeZone.getDefault();

    /** The phone is in Montréal's zone: the service's dates read true there too. */
    @Before
    public void phoneInMontreal() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
    }

    @After
    public void zoneBack() {
        // Restoring the zone keeps later tests in the same JVM from inheriting Toronto time.
        TimeZone.setDefault(zone);
    }

    @Test
    public void kitScreenShowsStatusAndLastPositionAndUpdatePositionShowsTheNewerFix() {
        KitActivity kit = openKit(logIn("alice@fleet.example", "secret1"), 0).get();
        Fragment screen = kit.getFragmentManager().findFragmentById(R.id.kit_fragment_root);
        assertEquals("Parked", ((TextView) kit.findViewById(R.id.txt_kit_status_type)).getText().toString());
        assertEquals("P", ((TextView) kit.findViewById(R.id.txt_kit_status_detail)).getText().toString());
        // Two map views appear: the accuracy circle first, then the kit marker.
        await(() -> mapViews(screen, R.id.locations_map).size() == 2);
        List<View> map = mapViews(screen, R.id.locations_map);
        // Circle radii are in metres, so the kit's accuracy circle is 12 m.
        assertEquals(12.0, ((Circle) map.get(0).getTag()).getRadius(), 0);
        assertEquals(45.5017, ((Marker) map.get(1).getTag()).getPosition().latitude, 1e-9);
        // The position date before the update, read as a long from the server's JSON, so the later
        // check can show that it moved forward.
        long oldFix = server.findVehicle("VehicleId", "V-100").get("FixDate").getAsLong();

        Button update = kit.findViewById(R.id.update_position_button);
        // After the click the server records a LastManualSync and a later FixDate, and the button
        // is disabled and shows a countdown.
        update.performClick();
        await(() -> kit.findViewById(R.id.update_success_txtview).getVisibility() == View.VISIBLE);
        assertFalse(server.findVehicle("VehicleId", "V-100").get("LastManualSync").isJsonNull());
        assertTrue(server.findVehicle("VehicleId", "V-100").get("FixDate").getAsLong() > oldFix);
        assertFalse(update.isEnabled());
        // The pattern accepts Wait 100 s to Wait 119 s, which leaves room for time that passes
        // during the await.
        assertTrue(update.getText().toString().matches("Wait 1[01][0-9] s"));
        // The server log must include a GetVehicleInfo request.
        assertTrue(server.calls.contains("GET /v1.0/DataService.svc/GetVehicleInfo"));
    }

    @Test
    public void aKitWithCommunicationTroubleGivesNoAnswerToAnUpdate() {
        ActivityController<KitListActivity> kitList = logIn("carol@fleet.example", "secret3");
        // carol's list starts KitActivity by itself, so the kit screen is built from that started
        // intent rather than through openKit.
        KitActivity kit = Robolectric.buildActivity(KitActivity.class, shadowOf(kitList.get()).getNextStartedActivity()).setup().get();
        kit.findViewById(R.id.update_position_button).performClick();
        // Polls until the latest toast is the timeout text, meaning the request got no answer.
        await(() -> kit.getString(R.string.KitLocationViewController_request_position_update_timeout_msg).equals(ShadowToast.getTextOfLatestToast()));
        // The server holds no PendingFix for V-300 afterwards.
        assertFalse(server.findVehicle("VehicleId", "V-300").has("PendingFix"));
        // Nothing is coming, so the button is back in place of the progress bar.
        assertEquals(View.VISIBLE, kit.findViewById(R.id.update_position_button).getVisibility());
        assertEquals(View.INVISIBLE, kit.findViewById(R.id.updatePositionProgressBar).getVisibility());
    }

    @Test
    public void anUpdateWhileOfflineSaysTheServiceIsUnavailable() {
        KitActivity kit = openKit(logIn("alice@fleet.example", "secret1"), 0).get();
        ConnectivityManager connectivity = (ConnectivityManager) kit.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports that there is no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        kit.findViewById(R.id.update_position_button).performClick();
        // Runs the tasks posted to the main thread so the toast is shown before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(kit.getString(R.string.common_alert_service_unavailable)));
    }

    @Test
    public void aRowReusedForARecentPositionDropsTheOverdueMark() {
        KitActivity kit = openKit(logIn("alice@fleet.example", "secret1"), 0).get();
        List<KitPosition> positions = new ArrayList<>();
        // Two hours old against ten minutes old: the first row's date is painted red as overdue
        // and the second is not.
        positions.add(new KitPosition("Overdue", 45.5, -73.5, 10, new Date(System.currentTimeMillis() - 2 * 3600000L)));
        positions.add(new KitPosition("Recent", 45.5, -73.5, 10, new Date(System.currentTimeMillis() - 600000L)));
        for (KitPosition position : positions) {
            // Both rows get the same authentication level, so their age is the only difference.
            position.setAuthenticationLevel(2);
        }
        ListView list = kit.findViewById(R.id.list_positions);
        list.setAdapter(new KitPositionListAdapter(kit, R.layout.kit_position_item, positions));
        // A null convertView inflates a new row, and its name colour is kept as the plain text
        // colour.
        View row = list.getAdapter().getView(0, null, list);
        int plain = ((TextView) row.findViewById(R.id.full_name_text)).getCurrentTextColor();
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.date_text)).getCurrentTextColor());
        // Passing the overdue row back as convertView makes the adapter reuse it, so any red left
        // on the date text would show up here.
        row = list.getAdapter().getView(1, row, list);
        assertEquals(plain, ((TextView) row.findViewById(R.id.date_text)).getCurrentTextColor());
    }
}

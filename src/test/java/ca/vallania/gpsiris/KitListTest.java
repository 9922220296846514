/*
 * Tests the kit list screen after a login through AppTest's helpers, checking the list rows, the
 * search box and the map of kits. The two static helpers build a row straight from the list's
 * adapter and read one TextView from it, so each assertion sees what the adapter binds for that
 * position. The map test polls mapViews with await until the expected number of marker views
 * appears, because the map fills them in later. It then taps a marker, its info window and a
 * cluster, and checks the KitActivity intent that is started.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.vallania.gpsiris.ui.activity.KitActivity;
import ca.vallania.gpsiris.ui.activity.KitListActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

public class KitListTest extends AppTest {
    /**
     * Passing null as convertView makes the adapter inflate a fresh row, so a row read here
     * carries no state left over from another position.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The id is looked up only under the given row view, so the same id in another row or
     * elsewhere in the activity is never matched.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowStatusOrSpeedAndAddressAndSearchFiltersByNameOrAddress() {
        KitListActivity kitList = logIn("alice@fleet.example", "secret1").get();
        ListView list = kitList.findViewById(android.R.id.list);
        assertEquals("Red pickup", text(row(list, 0), R.id.unit_name));
        // Row 0 shows a status letter where row 1 shows a number, 87, so the small status field
        // holds either a status code or a speed depending on the kit.
        assertEquals("P", text(row(list, 0), R.id.txt_small_kit_status));
        assertEquals("1000 Sherbrooke St W, Montreal", text(row(list, 0), R.id.unit_details));
        assertEquals("87", text(row(list, 1), R.id.txt_small_kit_status));

        // Clicked first so the search layout is shown before anything is typed into its field.
        kitList.findViewById(R.id.btn_show_search_layout).performClick();
        EditText search = kitList.findViewById(R.id.txt_search_param);
        // Upper-case VAN still matches Blue van, so the filter ignores case, and setText alone
        // triggers the filtering.
        search.setText("VAN");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Blue van", text(row(list, 0), R.id.unit_name));
        // montreal matches neither kit name but does match the pickup's address, which shows the
        // filter checks both fields.
        search.setText("montreal");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Red pickup", text(row(list, 0), R.id.unit_name));
        // An empty query brings both kits back.
        search.setText("");
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMapShowsTheKitsAndATapOnAMarkerOpensTheKit() throws Exception {
        // The phone's position is set before login so the map screen starts from a known device
        // location.
        setPhonePosition(45.55, -73.60, 10);
        KitListActivity kitList = logIn("alice@fleet.example", "secret1").get();
        Fragment fragment = kitList.getFragmentManager().findFragmentById(R.id.kit_list_fragment_root);
        // The left action bar button switches to the map fragment, which the visibility check
        // below confirms.
        kitList.getActionBar().getCustomView().findViewById(R.id.left_action_bar_btn).performClick();
        assertEquals(View.VISIBLE, kitList.findViewById(R.id.kit_map_fragment_root).getVisibility());
        // Two marker views, one per kit, mean neither kit is clustered at the map's starting zoom.
        await(() -> mapViews(fragment, R.id.all_kits_locations_map).size() == 2);

        List<String> titles = new ArrayList<>();
        View pickup = null;
        for (View marker : mapViews(fragment, R.id.all_kits_locations_map)) {
            titles.add(((Marker) marker.getTag()).getTitle());
            // Keeps the view whose marker title is Red pickup; for any other marker the ternary
            // leaves pickup unchanged.
            pickup = "Red pickup".equals(((Marker) marker.getTag()).getTitle()) ? marker : pickup;
        }
        assertTrue(titles.contains("Blue van"));
        // The pickup stands where its newest position log puts it.
        assertEquals(45.5030, ((Marker) pickup.getTag()).getPosition().latitude, 1e-4);
        // Width of one kit marker image, kept so the cluster disc drawn later can be compared
        // against it.
        int kitMarkerSide = ((ImageView) pickup).getDrawable().getIntrinsicWidth();
        pickup.performClick();
        // Tapping the marker adds its info window as a third view, so index 2 is that window.
        View infoWindow = mapViews(fragment, R.id.all_kits_locations_map).get(2);
        assertEquals("Red pickup", text(infoWindow, R.id.title));
        infoWindow.performClick();

        // Tapping the info window starts KitActivity with the kit's JSON in the kitInfo extra.
        Intent opened = shadowOf(kitList).getNextStartedActivity();
        assertEquals(KitActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("V-100", new JSONObject(opened.getStringExtra("kitInfo")).optString("VehicleId"));

        // Zoomed out, both kits make one cluster: a disc in the screen's cluster colour, the size
        // of a kit marker, and a tap on it zooms back in to them.
        ((MapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.all_kits_locations_map))
                .getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46, -72), 1)));
        // moveCamera runs inside the getMapAsync callback, so the view count is polled until the
        // two markers collapse into one.
        await(() -> mapViews(fragment, R.id.all_kits_locations_map).size() == 1);
        ImageView cluster = (ImageView) mapViews(fragment, R.id.all_kits_locations_map).get(0);
        // The cluster marker's title is the number of kits it holds.
        assertEquals("2", ((Marker) cluster.getTag()).getTitle());
        assertEquals(kitMarkerSide, cluster.getDrawable().getIntrinsicWidth());
        Bitmap disc = ((BitmapDrawable) cluster.getDrawable()).getBitmap();
        // Reads the pixel on the centre column, two pixels below the top edge, and compares it
        // with the cluster colour.
        assertEquals(kitList.getColor(R.color.CustomTextViewColor), disc.getPixel(disc.getWidth() / 2, 2));
        cluster.performClick();
        // Back to two views: the tap zoomed in far enough for the two kits to split apart again.
        await(() -> mapViews(fragment, R.id.all_kits_locations_map).size() == 2);
    }

    @Test
    public void zoomingOutWithNothingOnTheMapKeepsTheScreen() {
        // Puts carol's kit V-300 at latitude 0 and longitude 0 before login, so the map has
        // nothing on it when zoom out is pressed.
        server.findVehicle("VehicleId", "V-300").addProperty("Latitude", 0);
        server.findVehicle("VehicleId", "V-300").addProperty("Longitude", 0);
        KitListActivity kitList = logIn("carol@fleet.example", "secret3").get();
        kitList.getActionBar().getCustomView().findViewById(R.id.left_action_bar_btn).performClick();
        kitList.findViewById(R.id.imgbtn_zoom_out).performClick();
        // After zoom out with nothing to frame, the map fragment must still be the visible screen.
        assertEquals(View.VISIBLE, kitList.findViewById(R.id.kit_map_fragment_root).getVisibility());
    }

    @Test
    public void aSingleKitOpensByItselfOnFirstLoad() throws Exception {
        KitListActivity kitList = logIn("bob@fleet.example", "secret2").get();
        // bob has only one kit, so the list starts KitActivity for it on its own without any tap.
        Intent opened = shadowOf(kitList).getNextStartedActivity();
        assertEquals(KitActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("V-100", new JSONObject(opened.getStringExtra("kitInfo")).getString("VehicleId"));
    }
}

/*
 * Checks the kit detection screen, reached from a kit screen's menu. While that screen is started,
 * the beacon manager ranges the authentication region, and ranging results move the percentage
 * text and the signal chart. Stopping the screen ends the ranging and starting it again resumes
 * it. For the kit in the list's second row, the detection menu item is hidden.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.TextView;

import ca.vallania.gpsiris.ui.activity.KitActivity;
import ca.vallania.gpsiris.ui.activity.KitDetectionActivity;

import com.github.mikephil.charting.charts.LineChart;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


public class KitDetectionTest extends AppTest {
    static final String AUTHENTICATION_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /**
     * Returns true only while the beacon manager ranges a region whose unique id is "Community"
     * and whose first identifier is the authentication UUID; any other ranged region is ignored.
     */
    private static boolean ranging(BeaconManager radio) {
        for (Region region : radio.getRangedRegions()) {
            if (region.getUniqueId().equals("Community") && region.getId1().toString().equals(AUTHENTICATION_UUID)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rangingMovesThePercentageAndTheChartAndTheBackgroundStopsDetection() {
        ActivityController<KitActivity> kit = openKit(logIn("alice@fleet.example", "secret1"), 0);
        assertTrue(shadowOf(kit.get()).getOptionsMenu().findItem(R.id.action_detection).isVisible());
        shadowOf(kit.get()).clickMenuItem(R.id.action_detection);
        Intent detectionIntent = shadowOf(kit.get()).getNextStartedActivity();
        assertEquals(KitDetectionActivity.class.getName(), detectionIntent.getComponent().getClassName());
        ActivityController<KitDetectionActivity> detection = Robolectric.buildActivity(KitDetectionActivity.class, detectionIntent).setup();
        // The kit screen pauses and stops only after the detection screen is set up, as a covered
        // screen would.
        kit.pause().stop();
        BeaconManager radio = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        assertTrue(ranging(radio));

        Region community = new Region("Community", Identifier.parse(AUTHENTICATION_UUID), null, null);
        Beacon kitBeacon = new Beacon.Builder().setId1(AUTHENTICATION_UUID).setId2("100").setId3("11").setRssi(-50).build();
        // A beacon with another major and a stronger signal is sent along with the kit's beacon.
        // The chart's first entry checked below is the kit beacon's -50, not the stranger's -30.
        Beacon stranger = new Beacon.Builder().setId1(AUTHENTICATION_UUID).setId2("999").setId3("1").setRssi(-30).build();
        for (RangeNotifier notifier : radio.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(kitBeacon, stranger), community);
        }
        TextView percentage = detection.get().findViewById(R.id.rssi_list);
        await(() -> "90%".equals(percentage.getText().toString()));
        LineChart chart = detection.get().findViewById(R.id.levels_chart);
        await(() -> chart.getData().getEntryCount() > 0);
        assertEquals(-50f, chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
        // The x axis is labelled every 5 s through the screen's h/m/s formatter, in the axis colour.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Drawing on this canvas records each drawn text together with its paint. Only texts
        // painted in the axis colour are kept, which should leave exactly six labels, from :05 to
        // :30.
        chart.draw(canvas);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            if (shadowOf(canvas).getDrawnTextEvent(i).paint.getColor() == Color.argb(255, 0, 112, 231)) {
                labels.add(shadowOf(canvas).getDrawnTextEvent(i).text);
            }
        }
        assertEquals(Arrays.asList(":05", ":10", ":15", ":20", ":25", ":30"), labels);

        // Stopping the detection screen ends the ranging and starting it again brings it back, so
        // ranging follows the screen's start and stop.
        detection.pause().stop();
        assertFalse(ranging(radio));
        detection.start();
        assertTrue(ranging(radio));
    }

    @Test
    public void aKitWithoutAuthenticationBeaconsOffersNoDetection() {
        ActivityController<KitActivity> kit = openKit(logIn("alice@fleet.example", "secret1"), 1);
        // For this kit the detection item is still in the options menu, but it is hidden.
        assertFalse(shadowOf(kit.get()).getOptionsMenu().findItem(R.id.action_detection).isVisible());
    }
}

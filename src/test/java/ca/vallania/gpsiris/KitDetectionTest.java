package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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


public class KitDetectionTest extends AppTest {
    static final String AUTHENTICATION_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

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
        shadowOf(kit.get()).clickMenuItem(R.id.action_detection);
        Intent detectionIntent = shadowOf(kit.get()).getNextStartedActivity();
        assertEquals(KitDetectionActivity.class.getName(), detectionIntent.getComponent().getClassName());
        ActivityController<KitDetectionActivity> detection = Robolectric.buildActivity(KitDetectionActivity.class, detectionIntent).setup();
        kit.pause().stop();
        BeaconManager radio = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        assertTrue(ranging(radio));

        Region community = new Region("Community", Identifier.parse(AUTHENTICATION_UUID), null, null);
        Beacon kitBeacon = new Beacon.Builder().setId1(AUTHENTICATION_UUID).setId2("100").setId3("11").setRssi(-50).build();
        Beacon stranger = new Beacon.Builder().setId1(AUTHENTICATION_UUID).setId2("999").setId3("1").setRssi(-30).build();
        for (RangeNotifier notifier : radio.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(java.util.Arrays.asList(kitBeacon, stranger), community);
        }
        TextView percentage = detection.get().findViewById(R.id.rssi_list);
        await(() -> "90%".equals(percentage.getText().toString()));
        LineChart chart = detection.get().findViewById(R.id.levels_chart);
        await(() -> chart.getData().getEntryCount() > 0);
        assertEquals(-50f, chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);

        detection.pause().stop();
        assertFalse(ranging(radio));
        detection.start();
        assertTrue(ranging(radio));
    }
}

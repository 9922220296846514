package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ca.vallania.gpsiris.services.models.KitActivity;
import ca.vallania.gpsiris.services.models.StatisticBlock;
import ca.vallania.gpsiris.services.models.UnitActivity;
import ca.vallania.gpsiris.services.utils.SendDataToServerHelper;
import ca.vallania.gpsiris.services.utils.SharedPreferencesHelper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The background part: beacons seen by the radio are recorded with the phone's position and synced. */
public class BackgroundBeaconsTest extends AppTest {
    static final String KIT_UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    private static Region monitored(BeaconManager radio, String uniqueId) {
        for (Region region : radio.getMonitoredRegions()) {
            if (region.getUniqueId().equals(uniqueId)) {
                return region;
            }
        }
        return null;
    }

    @Test
    public void kitRegionsAndRangingAreRecordedWithThePositionAndSyncedWithTheService() throws Exception {
        GpsIrisApplication app = (GpsIrisApplication) RuntimeEnvironment.getApplication();
        setPhonePosition(45.60, -73.70, 9);
        logIn("alice@fleet.example", "secret1");
        BeaconManager radio = BeaconManager.getInstanceForApplication(app);
        SharedPreferencesHelper store = new SharedPreferencesHelper(app);

        // The kit list stored the kits' beacons and handed them to the service, which watches them.
        assertNotNull(monitored(radio, KIT_UUID + "|100|1|KitBeacon"));
        int parsers = radio.getBeaconParsers().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // Fifteen quiet minutes restart the beacon part, which reads beacons as before.
        assertEquals(parsers, radio.getBeaconParsers().size());
        Region pickup = monitored(radio, KIT_UUID + "|100|1|KitBeacon");
        assertNotNull(pickup);
        for (MonitorNotifier notifier : radio.getMonitoringNotifiers()) {
            notifier.didEnterRegion(pickup);
        }
        await(() -> store.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class).size() == 1);
        KitActivity entered = store.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class).get(0);
        assertTrue(entered.IsEnterRegion);
        assertEquals(45.60, entered.kitLocation.Latitude, 1e-9);
        List<StatisticBlock> blocks = store.getArrayListForKey(SharedPreferencesHelper.AppStatistics, StatisticBlock.class);
        assertEquals(Integer.valueOf(1), blocks.get(blocks.size() - 1).Counts.get("GetPositionCount"));

        // The service's check ran a sync: the target kits came back, so the stolen van's beacon is
        // now watched too.
        assertTrue(server.calls.contains("POST /v1.0/DataService.svc/GetTargetKits"));
        assertNotNull(monitored(radio, "c9407f30-f5f8-466e-aff9-25556b57fe6d|200|1|TargetKitBeacon"));

        // Ranging the kit's units after the enter records each unit beacon seen, once.
        Region units = new Region("KitUnits", Identifier.parse(KIT_UUID), null, null);
        Beacon unit = new Beacon.Builder().setId1(KIT_UUID).setId2("100").setId3("7").setRssi(-70).build();
        for (RangeNotifier notifier : radio.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(unit), units);
            notifier.didRangeBeaconsInRegion(Collections.singletonList(unit), units);
        }
        List<UnitActivity> seen = store.getArrayListForKey(SharedPreferencesHelper.UnitActivities, UnitActivity.class);
        assertEquals(1, seen.size());
        assertEquals(Integer.valueOf(7), seen.get(0).Minor);

        // Leaving the region records the exit; the next due sync sends what was recorded and
        // forgets it.
        for (MonitorNotifier notifier : radio.getMonitoringNotifiers()) {
            notifier.didExitRegion(pickup);
        }
        await(() -> store.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class).size() == 2);
        new SendDataToServerHelper(app.getGpsIrisService()).sendAllUnitsInformation();
        // Once the service has answered, what was sent is forgotten here and kept there.
        await(() -> store.getArrayListForKey(SharedPreferencesHelper.UnitActivities, UnitActivity.class).isEmpty()
                && store.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class).isEmpty());
        assertEquals(2, server.kitActivities.size());
        assertEquals(1, server.unitActivities.size());
        // The enter, with its position, became the kit's newest position log.
        assertTrue(server.positions.toString().contains("\"KitActivityLogId\":\"P-" + entered.RefId + "\""));
    }
}

/*
 * Checks the rules under the background jobs one helper class at a time. Each test builds
 * GpsIrisService through Robolectric only to get a context, seeds SharedPreferencesHelper storage
 * directly, and calls the helper under test. It then waits on the base class's server records or
 * reads storage back. The areas covered are server date parsing, vehicle JSON, mapping RSSI to
 * proximity, the crowdsourcing index, statistics and unit-information sends, beacon region
 * filtering and the choice of a location fix.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import ca.vallania.gpsiris.services.callbacks.ILocationCallback;
import ca.vallania.gpsiris.services.models.ApplicationStates;
import ca.vallania.gpsiris.services.models.BeaconInfo;
import ca.vallania.gpsiris.services.models.KitActivity;
import ca.vallania.gpsiris.services.models.StatisticBlock;
import ca.vallania.gpsiris.services.models.UnitActivity;
import ca.vallania.gpsiris.services.models.Vehicle;
import ca.vallania.gpsiris.services.utils.ApplicationParameters;
import ca.vallania.gpsiris.services.utils.BeaconsManager;
import ca.vallania.gpsiris.services.utils.LocationHelper;
import ca.vallania.gpsiris.services.utils.DateUtils;
import ca.vallania.gpsiris.services.utils.KitDetectionHelper;
import ca.vallania.gpsiris.services.utils.SendDataToServerHelper;
import ca.vallania.gpsiris.services.utils.SharedPreferencesHelper;
import ca.vallania.gpsiris.services.utils.StatisticsHelper;
import ca.vallania.gpsiris.services.utils.VariableStore;
import ca.vallania.gpsiris.services.queries.LoginQuery;
import ca.vallania.gpsiris.services.WebProxy;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

/** The rules the jobs rest on, by class. */
public class RulesTest extends AppTest {
    /**
     * Returns a created service that has not been started. It is used only as a context for the
     * helpers.
     */
    private GpsIrisService service() {
        return Robolectric.buildService(GpsIrisService.class).create().get();
    }

    @Test
    public void dateUtilsReadsBothServerFormatsAndNothingElse() {
        long instant = 1765000000000L;
        // For the /Date(ms+zone)/ form, the result is the millisecond value moved by the phone's
        // own offset at that instant, and the +0200 suffix has no effect. On a phone at UTC+1, for
        // example, the result would be 1765000000000 + 3600000.
        assertEquals(instant + TimeZone.getDefault().getOffset(instant), DateUtils.parseString("/Date(" + instant + "+0200)/").getTime());
        // The 'Z' form round-trips through dateToString in the phone's default zone and comes back
        // as the same wall-clock text.
        assertEquals("2025-12-06 05:46:40", DateUtils.dateToString(DateUtils.parseString("2025-12-06T05:46:40Z")));
        assertNull(DateUtils.parseString("null"));
        assertNull(DateUtils.parseString(""));
        // Fractional seconds are not one of the accepted forms, so this yields null just like
        // "null" and the empty string.
        assertNull(DateUtils.parseString("2025-12-06T05:46:40.123Z"));
        // The 'Z' form is UTC wherever the phone is.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
        try {
            assertEquals(1765000000000L, DateUtils.parseString("2025-12-06T05:46:40Z").getTime());
        } finally {
            // Restores the default zone so that the Toronto setting cannot leak into later tests
            // in the same JVM.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aVehicleWithoutItsOptionalKeysStillHasItsNameAndPosition() throws Exception {
        org.json.JSONObject json = new org.json.JSONObject("{\"VehicleId\": \"V-200\", \"ActivationCode\": \"KLMNPQRST\", \"FixDate\": \"/Date(1765000300000)/\","
                + " \"CustomName\": \"Blue van\", \"Status\": 2, \"SpeedLimit\": 120, \"IsGeofenceActive\": false, \"IsSpeedLimited\": true, \"IsOwner\": true,"
                + " \"IsCompanyVehicle\": false, \"SerialNumber\": 200200, \"Latitude\": 46.8139, \"Longitude\": -71.2080, \"Accuracy\": 25}");
        // The JSON has no address keys, which are among the optional ones.
        Vehicle vehicle = new Vehicle(json);
        assertEquals("Blue van", vehicle.getName());
        assertEquals(46.8139, vehicle.getLatitude(), 1e-9);
        // With no address in the JSON, the formatted address falls back to the location_unknown
        // string.
        assertEquals(service().getString(R.string.location_unknown), vehicle.getFormattedAddressEn(service()));
    }

    @Test
    public void rssiMapsToAProximityPercentage() {
        // The helper is built with a null second argument. The percentage mapping works without
        // it.
        KitDetectionHelper helper = new KitDetectionHelper(service(), null);
        // An RSSI of exactly 0 is read as no signal and gives 0%, the same as the very weak -120.
        assertEquals(0, helper.getPercentageOfProximity(0));
        assertEquals(100, helper.getPercentageOfProximity(-12));
        // The curve is nearly flat near the phone (-12 gives 100, -23 gives 99, -50 gives 90). It
        // then drops steeply (-63 gives 77, -93 gives 14).
        assertEquals(99, helper.getPercentageOfProximity(-23));
        assertEquals(94, helper.getPercentageOfProximity(-43));
        assertEquals(90, helper.getPercentageOfProximity(-50));
        assertEquals(77, helper.getPercentageOfProximity(-63));
        assertEquals(14, helper.getPercentageOfProximity(-93));
        assertEquals(4, helper.getPercentageOfProximity(-98));
        assertEquals(0, helper.getPercentageOfProximity(-120));
    }

    /**
     * The block started an hour ago (3600000 ms) and lasts 30 minutes, so it ended 30 minutes ago.
     * The next count therefore closes it. Only the beacon wake count varies between calls.
     */
    private static StatisticBlock closedBlock(int wakes) {
        StatisticBlock block = new StatisticBlock();
        block.Milliseconds = new Date().getTime() - 3600000;
        block.BlockDuration_1m = 30;
        block.CrowdsourcingIndex = 0;
        block.Counts = new HashMap<>();
        block.Counts.put("BeaconWakeCount", wakes);
        block.Counts.put("GetPositionCount", 0);
        block.Counts.put("ServerRequestCount", 0);
        return block;
    }

    /**
     * Stores the given crowdsourcing index and a single already-ended block with the given wake
     * count. One increment then closes that block and opens a new one. The method returns the
     * index as stored after the close. Each call overwrites both keys, so the cases do not affect
     * each other.
     */
    private static int indexAfterClosing(GpsIrisService service, int index, int wakes) {
        SharedPreferencesHelper store = new SharedPreferencesHelper(service);
        ApplicationStates states = new ApplicationStates();
        states.CrowdsourcingBeaconIndex = index;
        store.setObjectForKey(SharedPreferencesHelper.ApplicationStates, states);
        ArrayList<StatisticBlock> blocks = new ArrayList<>();
        blocks.add(closedBlock(wakes));
        store.setArrayListForKey(SharedPreferencesHelper.AppStatistics, blocks);
        StatisticsHelper.incrementCountForKey(service, "BeaconWakeCount");
        return store.getObjectForKey(SharedPreferencesHelper.ApplicationStates, ApplicationStates.class).CrowdsourcingBeaconIndex;
    }

    @Test
    public void aClosedStatisticBlockMovesTheCrowdsourcingIndexWithinItsBounds() {
        GpsIrisService service = service();
        // From these cases: 15 wakes raise the index by one (3 to 4) and 5 lower it by one (3 to
        // 2), while 10 leaves it at 3. At 7 it does not rise, even with 40 wakes. At 0 it does not
        // fall.
        assertEquals(4, indexAfterClosing(service, 3, 15));
        assertEquals(7, indexAfterClosing(service, 7, 40));
        assertEquals(2, indexAfterClosing(service, 3, 5));
        assertEquals(0, indexAfterClosing(service, 0, 0));
        assertEquals(3, indexAfterClosing(service, 3, 10));
        // After the last case, storage holds the closed block followed by the new one, which
        // counted only the single wake.
        ArrayList<StatisticBlock> blocks = new SharedPreferencesHelper(service).getArrayListForKey(SharedPreferencesHelper.AppStatistics, StatisticBlock.class);
        assertEquals(2, blocks.size());
        assertEquals(Integer.valueOf(1), blocks.get(1).Counts.get("BeaconWakeCount"));
    }

    @Test
    public void statisticsAreSentOnceAndTheReturnedParametersApplied() {
        GpsIrisService service = service();
        LoginQuery login = new LoginQuery();
        login.setLogin("alice@fleet.example");
        login.setPassword("secret1");
        WebProxy.setLoginQuery(login);
        // The server answers the statistics call with application parameters. This one is what the
        // wait below watches.
        server.applicationParameters.addProperty("FilterShortReenterRegionDelay_1s", 10);
        StatisticsHelper.incrementCountForKey(service, "BeaconWakeCount");

        new SendDataToServerHelper(service).sendStatistics();
        // Waits for the parameter to change rather than for the server's count, because the
        // parameter is applied only once the answer is handled.
        await(() -> ApplicationParameters.getFilterShortReenterRegionDelay_1s(service) == 10.0);
        assertEquals(1, server.statistics.size());
        assertEquals(1, server.statistics.get(0).getAsJsonObject().get("BeaconWakeCount").getAsInt());
        // Every block left in storage after a successful send has a wake count of zero, so nothing
        // is counted twice.
        for (StatisticBlock left : new SharedPreferencesHelper(service).getArrayListForKey(SharedPreferencesHelper.AppStatistics, StatisticBlock.class)) {
            assertEquals(Integer.valueOf(0), left.Counts.get("BeaconWakeCount"));
        }
    }

    @Test
    public void statisticsTheServiceRefusesAreKeptForTheNextSend() {
        GpsIrisService service = service();
        LoginQuery login = new LoginQuery();
        login.setLogin("alice@fleet.example");
        // The wrong password makes the service refuse the statistics call.
        login.setPassword("not-it");
        WebProxy.setLoginQuery(login);
        StatisticsHelper.incrementCountForKey(service, "BeaconWakeCount");

        new SendDataToServerHelper(service).sendStatistics();
        // Waits both for the server to record the call and for the waiting flag to clear. The flag
        // clears only after the refusal has been handled, and only then is storage final.
        await(() -> server.calls.contains("POST /v1.0/DataService.svc/AddStatistics") && !VariableStore.getInstance().getWaitingForSendStatistics());
        // The refused block comes first, then the one that counted the request.
        ArrayList<StatisticBlock> kept = new SharedPreferencesHelper(service).getArrayListForKey(SharedPreferencesHelper.AppStatistics, StatisticBlock.class);
        assertEquals(2, kept.size());
        assertEquals(Integer.valueOf(1), kept.get(0).Counts.get("BeaconWakeCount"));
    }

    @Test
    public void sendsThatFoundNoCredentialsOrNoNetworkDoNotBlockTheNextOnes() throws Exception {
        GpsIrisService service = service();
        SharedPreferencesHelper store = new SharedPreferencesHelper(service);
        // Stores 51 kit activities, which is one more than a batch of 50.
        store.setArrayListForKey(SharedPreferencesHelper.KitActivities, kitActivities(51));
        StatisticsHelper.incrementCountForKey(service, "BeaconWakeCount");
        SendDataToServerHelper helper = new SendDataToServerHelper(service);
        // No login has been set in this test yet. These two sends must not leave a waiting flag
        // that stops the sends made after loggedIn.
        helper.sendAllUnitsInformation();
        helper.sendStatistics();

        loggedIn();
        helper.sendStatistics();
        await(() -> server.statistics.size() > 0);
        // The first batch is taken, and the phone goes offline before its answer is handled: the
        // chained batch can't start.
        helper.sendAllUnitsInformation();
        // Polls with short sleeps until the server holds the first 50. If 10 seconds pass first,
        // the assertion fails the test.
        for (long end = System.currentTimeMillis() + 10000; server.kitActivities.size() < 50; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // Keeps the current network info so it can be restored after the offline step.
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) service.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The answer to the first batch removes its 50 entries. The chained batch for the 51st
        // cannot start while offline, so exactly one entry is left.
        await(() -> recordedActivities(store) == 1);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        helper.sendAllUnitsInformation();
        // Once back online, a fresh send delivers the remaining entry, bringing the server's total
        // to 51.
        await(() -> server.kitActivities.size() == 51);
    }

    /**
     * Builds entries with distinct RefIds that share one UUID and one date. All are region enters.
     */
    private static ArrayList<KitActivity> kitActivities(int count) {
        ArrayList<KitActivity> stored = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            KitActivity activity = new KitActivity();
            activity.RefId = "ref-" + i;
            activity.UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";
            activity.Date = "2026-12-17 10:00:00";
            activity.IsEnterRegion = true;
            activity.IsBreadcrumbing = false;
            stored.add(activity);
        }
        return stored;
    }

    @Test
    public void unitActivitiesSeenAtTheSameTimeButNotSentStayStored() {
        GpsIrisService service = service();
        loggedIn();
        ArrayList<UnitActivity> stored = new ArrayList<>();
        // Builds 60 units with the same UUID, major and seen date, differing only in minor.
        for (int minor = 0; minor < 60; minor++) {
            UnitActivity unit = new UnitActivity();
            unit.UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";
            unit.Major = 100;
            unit.Minor = minor;
            unit.SeenDate = "2026-12-17 10:00:00";
            stored.add(unit);
        }
        SharedPreferencesHelper store = new SharedPreferencesHelper(service);
        store.setArrayListForKey(SharedPreferencesHelper.UnitActivities, stored);

        new SendDataToServerHelper(service).sendAllUnitsInformation();
        // Waits on the waiting flag rather than on the server's count, because the stored list is
        // rewritten only after the answer is handled.
        await(() -> !VariableStore.getInstance().getWaitingForSendAllUnitsInformation());
        // Only 50 go in one send, and the 10 that shared the same seen date but were not sent stay
        // in storage.
        assertEquals(50, server.unitActivities.size());
        assertEquals(10, store.getArrayListForKey(SharedPreferencesHelper.UnitActivities, UnitActivity.class).size());
    }

    /**
     * Sets alice's correct credentials on the proxy. No network call is made here.
     */
    private static void loggedIn() {
        LoginQuery login = new LoginQuery();
        login.setLogin("alice@fleet.example");
        login.setPassword("secret1");
        WebProxy.setLoginQuery(login);
    }

    @Test
    public void unitInformationGoesOutInBatchesOfFiftyAndWhatWasSentIsForgotten() {
        GpsIrisService service = service();
        loggedIn();
        SharedPreferencesHelper store = new SharedPreferencesHelper(service);
        store.setArrayListForKey(SharedPreferencesHelper.KitActivities, kitActivities(120));

        new SendDataToServerHelper(service).sendAllUnitsInformation();
        // 120 entries go out as batches of 50, 50 and 20, which is why three
        // AddAllUnitsInformation calls are expected.
        await(() -> server.kitActivities.size() == 120);
        assertEquals(3, java.util.Collections.frequency(server.calls, "POST /v1.0/DataService.svc/AddAllUnitsInformation"));
        // Storage is cleared only after the last answer is handled, which can come after the
        // server's count reaches 120. That is why this check has its own wait.
        await(() -> store.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class).isEmpty());
    }

    /**
     * The kit beacon UUID shared by the beacon tests. The region and storage keys join it with
     * major and minor using "|".
     */
    private static final String KIT = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    /**
     * Counts the kit activities waiting in storage to be sent.
     */
    private static int recordedActivities(SharedPreferencesHelper store) {
        return store.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class).size();
    }

    @Test
    public void aShortReEnterDropsTheExitAndTheEnter() {
        GpsIrisService service = service();
        BeaconsManager beacons = BeaconsManager.getInstance(service);
        SharedPreferencesHelper store = new SharedPreferencesHelper(service);
        // The region id has the form uuid|major|minor|KitBeacon, with major 100 and minor 1.
        Region kit = new Region(KIT + "|100|1|KitBeacon", Identifier.parse(KIT), Identifier.fromInt(100), Identifier.fromInt(1));

        beacons.didEnterRegion(kit);
        shadowOf(Looper.getMainLooper()).idle();
        // A region event is recorded only after a fix arrives. Supplying a phone position here is
        // what lets the wait below see the record.
        setPhonePosition(45.5, -73.5, 10);
        await(() -> recordedActivities(store) == 1);
        beacons.didExitRegion(kit);
        shadowOf(Looper.getMainLooper()).idle();
        setPhonePosition(45.5, -73.5, 10);
        await(() -> recordedActivities(store) == 2);

        // Re-entering right after the exit removes the stored exit and records no new enter.
        beacons.didEnterRegion(kit);
        shadowOf(Looper.getMainLooper()).idle();
        // Checked without waiting: the drop has already happened once the main looper is idle.
        assertEquals(1, recordedActivities(store));
        assertTrue(store.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class).get(0).IsEnterRegion);
    }

    @Test
    public void communityRangingIgnoresCrowdsourcingAndRecentKitsButNotTargetKits() {
        GpsIrisService service = service();
        SharedPreferencesHelper store = new SharedPreferencesHelper(service);
        ArrayList<BeaconInfo> crowdsourcing = new ArrayList<>();
        // Crowdsourcing beacons are majors 5 and 6. The target list also has 6, and major 8 was
        // located just now. Of the ranged majors 5 to 8, only 6 (a target, which overrides
        // crowdsourcing) and 7 (unknown) are recorded.
        crowdsourcing.add(new BeaconInfo(UUID.fromString(KIT), 5, null));
        crowdsourcing.add(new BeaconInfo(UUID.fromString(KIT), 6, null));
        store.setArrayListForKey(SharedPreferencesHelper.CrowdsourcingBeacons, crowdsourcing);
        ArrayList<BeaconInfo> targets = new ArrayList<>();
        targets.add(new BeaconInfo(UUID.fromString(KIT), 6, null));
        store.setArrayListForKey(SharedPreferencesHelper.TargetKitBeacons, targets);
        HashMap<String, Date> recent = new HashMap<>();
        recent.put(KIT + "|8|1", new Date());
        store.setHashMapForKey(SharedPreferencesHelper.KitsLastLocationDate, recent);

        BeaconsManager beacons = BeaconsManager.getInstance(service);
        // Starts external ranging for the kit UUID. The ranged list is then fed in by hand through
        // the callback the beacon library would call.
        beacons.externalRangingStartForUUID(UUID.fromString(KIT));
        ArrayList<Beacon> seen = new ArrayList<>();
        for (int major = 5; major <= 8; major++) {
            seen.add(new Beacon.Builder().setId1(KIT).setId2(String.valueOf(major)).setId3("1").setRssi(-70).build());
        }
        beacons.didRangeBeaconsInRegion(seen, new Region("Community", Identifier.parse(KIT), null, null));
        shadowOf(Looper.getMainLooper()).idle();
        setPhonePosition(45.5, -73.5, 10);
        await(() -> recordedActivities(store) == 2);
        ArrayList<Integer> majors = new ArrayList<>();
        for (KitActivity activity : store.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class)) {
            majors.add(activity.Major);
        }
        java.util.Collections.sort(majors);
        assertEquals(java.util.Arrays.asList(6, 7), majors);
    }

    /**
     * Registers a callback that stores the fix in a one-slot array and idles the looper. It then
     * runs the given phone action and idles again, and returns the fix, or null if none was
     * delivered.
     */
    private static Location requestLocation(Runnable phone) {
        Location[] answer = new Location[1];
        LocationHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getLocationForObject(new ILocationCallback() {
            @Override
            public void onResult(Location location) {
                answer[0] = location;
            }

            @Override
            public void onError() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        phone.run();
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void aLocationRequestTakesAnAccurateFixAtOnceElseTheBestWhenTheScanEnds() {
        // An accuracy of 12 m is accepted at once, so the first position set is the answer.
        assertEquals(45.2, requestLocation(() -> setPhonePosition(45.2, -73.2, 12)).getLatitude(), 1e-9);
        // Neither 40 m nor 25 m is accepted at once. When the scan ends, more than 12 simulated
        // seconds in, the fix with the smallest accuracy value (25 m, at latitude 45.4) is the one
        // returned.
        Location best = requestLocation(() -> {
            setPhonePosition(45.3, -73.3, 40);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            setPhonePosition(45.4, -73.4, 25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        });
        assertEquals(45.4, best.getLatitude(), 1e-9);
    }
}

/*
 * Watches iBeacon regions through the AltBeacon library and turns region entries, exits and short
 * ranging bursts into activity records with device positions, kept in shared preferences. Regions
 * are built from stored beacon lists, and each region's unique id ends in a type suffix.
 * Monitoring callbacks dispatch on that suffix: kit regions record activities and trigger ranging,
 * breadcrumbing regions open an authentication session, and target kit regions flag an immediate
 * upload. Ranging runs in 9500 ms windows with faster scan periods and is reference-counted per
 * region. Ranged beacons become unit activities or, after an ignore filter, community activities.
 * All state lives in one shared instance that reset rebuilds with empty maps, and monitoring
 * starts only once refreshRegisteredBeacons adds regions to the bootstrap, which begins with none.
 */
package ca.vallania.gpsiris.services.utils;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import ca.vallania.gpsiris.GpsIrisService;
import ca.vallania.gpsiris.services.callbacks.ILocationCallback;
import ca.vallania.gpsiris.services.models.ApplicationStates;
import ca.vallania.gpsiris.services.models.BeaconInfo;
import ca.vallania.gpsiris.services.models.KitActivity;
import ca.vallania.gpsiris.services.models.KitLocation;
import ca.vallania.gpsiris.services.models.UnitActivity;

import com.michaelflisar.lumberjack.L2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Acts as the bootstrap notifier, so it receives didEnterRegion, didExitRegion and
 * didDetermineStateForRegion for monitored regions. It is also the range notifier that receives
 * didRangeBeaconsInRegion for every active ranging region.
 */
public class BeaconsManager implements BootstrapNotifier, RangeNotifier {
    //region Members
    public static final String BeaconType_CrowdsourcingBeacon = "CrowdsourcingBeacon";
    /**
     * These type names are appended as the last "|" segment of each monitored region's unique id
     * by createRegionFromBeaconInfo, and getTypeFromIdentifier reads them back for the switches in
     * enterRegion and exitRegion.
     */
    public static final String BeaconType_KitBeacon = "KitBeacon";
    public static final String BeaconType_TargetKitBeacon = "TargetKitBeacon";
    public static final String BeaconType_BreadcrumbingBeacon = "BreadcrumbingBeacon";

    /**
     * These are the unique ids of the two ranging regions made by startRangingForUUID.
     * didRangeBeaconsInRegion switches on them, and a monitored region never uses them because its
     * id always carries a UUID prefix.
     */
    public static final String RangingType_KitUnits = "KitUnits";
    public static final String RangingType_Community = "Community";

    /**
     * Normal scan timing in milliseconds: in the foreground, 1100 ms scans run back to back; in
     * the background, a 5000 ms scan is followed by a 2000 ms pause, giving a 7 second cycle.
     */
    public static final Long BEACON_FOREGROUND_SCAN_PERIOD = 1100L;
    public static final Long BEACON_FOREGROUND_BETWEEN_SCAN_PERIOD = 0L;
    public static final Long BEACON_BACKGROUND_SCAN_PERIOD = 5000L;
    public static final Long BEACON_BACKGROUND_BETWEEN_SCAN_PERIOD = 2000L;
    public static final Long BEACON_REGION_EXIT_PERIOD = 60000L;
    /**
     * The single shared instance, created lazily by getInstance and replaced by reset.
     */
    private static BeaconsManager mInstance = null;
    private GpsIrisService context;
    private BackgroundPowerSaver backgroundPowerSaver;
    private BeaconManager beaconManager;
    public RegionBootstrap regionBootstrap;

    /**
     * Number of authentication beacons found when a session ended, keyed by the monitored region's
     * unique id; exitRegion reads the entry and then removes it.
     */
    private HashMap<String, Integer> authenticationLevels;
    /**
     * Reference count per Region.toString(): startRanging starts library ranging only when the
     * count goes from 0 to 1, and stopRanging stops it only when the count goes from 1 to 0.
     */
    private HashMap<String, Integer> rangingRegions;
    /**
     * For each UUID string being ranged, the "uuid|major|minor" identifiers already handled in the
     * current window; startRangingForUUID and externalRangingStartForUUID replace the list with an
     * empty one.
     */
    private HashMap<String, ArrayList<String>> rangedIdentifiers;
    /**
     * Last known MonitorNotifier.INSIDE or OUTSIDE per monitored region unique id; a missing entry
     * is treated as OUTSIDE, so duplicate enter or exit events from the library are dropped.
     */
    private HashMap<String, Integer> regionStates;

    private Region authenticationRegion;
    private Boolean authenticationIsBreadcrumbing;
    /**
     * A non-null map means an authentication session is open; it maps each expected
     * "uuid|major|minor" to whether it has been ranged yet, and only one session can be open at a
     * time.
     */
    private HashMap<String, Boolean> authenticationBeaconIdentifiers;

    /**
     * Set when a target kit region is entered; the next call to the private stopRanging uploads
     * all unit data and clears it.
     */
    private Boolean sendActivityAndLocationToServerImmediately;

    /**
     * Updated on region entry and on any non-empty ranging result; isStillScanning compares it
     * against a 15 minute limit.
     */
    private Date lastDetectedBeaconDate;
    /**
     * One throttle shared by every kit region: a kit entry starts ranging only if the last
     * entry-triggered ranging is older than the configured interval.
     */
    private Date lastEnterKitRegionRangingDate;
    //endregion

    //region Methods
    public void setLastDetectedBeaconDate(Date date) {
        lastDetectedBeaconDate = date;
    }

    /**
     * Reboots the services when no beacon has been seen for 15 minutes or when none has been seen
     * since this instance was created. Example: now = 1,000,000 ms gives a limit of 100,000 ms, so
     * a last detection at 90,000 ms triggers rebootServices.
     */
    public void isStillScanning () {
        Date now = new Date();
        // 1000 * 60 * 15 = 900,000 ms; the int product fits easily before it is widened to long.
        Long fifteenMinutesAgo = now.getTime() - (1000 * 60 * 15); // (1000ms * 60s * 15min)
        if (lastDetectedBeaconDate == null || lastDetectedBeaconDate.getTime() < fifteenMinutesAgo) {
            // The last detected beacon is older than 15 minutes. Reboot the service.
            L2.d("No beacon detected in the last 15 minutes. Restarting the BeaconService.");
            rebootServices();
        }
    }

    /**
     * Disables the bootstrap, detaches this instance from the shared BeaconManager, and then swaps
     * in a fresh instance. Region states, ranging counts and seen lists start empty afterwards.
     */
    public void rebootServices () {
        regionBootstrap.disable(); // TODO : see if we need to this?
        // The replaced instance stops listening, or every event would reach it too.
        beaconManager.removeMonitorNotifier(this);
        beaconManager.removeRangeNotifier(this);
        // The new instance's constructor adds itself as a range notifier and builds a bootstrap
        // with no regions, so monitoring resumes only after refreshRegisteredBeacons runs on it.
        BeaconsManager.reset(context);
    }

    /**
     * Lazy singleton without synchronization; the context given on the first call is kept, and the
     * context passed on later calls is ignored.
     */
    public static BeaconsManager getInstance(GpsIrisService context) {
        if(mInstance == null) {
            mInstance = new BeaconsManager(context);
            L2.d("BeaconsManager instance created.");
        }

        return mInstance;
    }

    /**
     * Sets up the shared BeaconManager: the range notifier, normal scan periods, the iBeacon
     * layout and the region exit period. The bootstrap receives an empty region list, so
     * monitoring waits for refreshRegisteredBeacons.
     */
    public BeaconsManager(GpsIrisService _context) {
        context = _context;
        backgroundPowerSaver = new BackgroundPowerSaver(context);
        authenticationLevels = new HashMap<>();
        rangedIdentifiers = new HashMap<>();
        rangingRegions = new HashMap<>();
        regionStates = new HashMap<>();
        sendActivityAndLocationToServerImmediately = false;

        beaconManager = BeaconManager.getInstanceForApplication(context);
        beaconManager.addRangeNotifier(this);
        updateScanPeriods(false);
        // The rest of this class reads id1 as a UUID and id2 and id3 as ints, so the layout must
        // keep its three identifiers in that order.
        // The manager is shared, so an instance made by a reboot finds the parser already there
        // (parsers are equal by identifier and layout).
        BeaconParser parser = new BeaconParser("ibeacon").setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        if (!beaconManager.getBeaconParsers().contains(parser))
            beaconManager.getBeaconParsers().add(parser);

        // Static setting: the library reports a region as exited only after 60,000 ms without
        // seeing it, which smooths over brief signal gaps.
        BeaconManager.setRegionExitPeriod(BEACON_REGION_EXIT_PERIOD);

        regionBootstrap = new RegionBootstrap(this, new ArrayList<Region>());
    }

    /**
     * Required by BootstrapNotifier; it hands the service to the bootstrap as its context.
     */
    @Override
    public Context getApplicationContext(){
        return context;
    }

    /**
     * Does nothing if no instance exists yet. Otherwise it drops the current instance and builds a
     * new one right away through getInstance.
     */
    public static void reset(GpsIrisService context) {
        if (mInstance == null) { return; }
        mInstance = null;
        BeaconsManager.getInstance(context);
    }

    /**
     * Reconciles monitored regions with the stored beacon lists. Regions currently INSIDE are left
     * alone so their state and a later exit event survive. Every other region is removed and
     * re-added from getBeaconRegions, so an INSIDE region that no longer appears in the stored
     * lists stays monitored.
     */
    public void refreshRegisteredBeacons() {
        if (BluetoothTools.checkBluetoothAvailability() == false) {
            L2.d("Bluetooth is not available or not activated on the device.");
            return;
        }
        if (BluetoothTools.doesUserHavePermission(context) == false) {
            L2.d("The application does not have the required permissions to use bluetooth.");
            return;
        }

        ArrayList<String> identifiersToIgnoreChanges = new ArrayList<>();
        // The monitored set is copied into an array first because removeRegion changes that set
        // while the loop runs.
        Object[] currentRegions = beaconManager.getMonitoredRegions().toArray();
        for (Object regionObj : currentRegions) {
            Region region = (Region) regionObj;
            int currentState = regionStates.containsKey(region.getUniqueId()) ? regionStates.get(region.getUniqueId()) : MonitorNotifier.OUTSIDE;
            if (currentState == MonitorNotifier.INSIDE) {
                // Don't change already registered regions we are currently inside.
                L2.d("Skip currently inside region. Identifier (%s)", region.getUniqueId());
                identifiersToIgnoreChanges.add(region.getUniqueId());
            }
            else {
                // Update all other already registered regions.
                regionBootstrap.removeRegion(region);
                L2.d("Stop monitoring region. Identifier(%s)", region.getUniqueId());
            }
        }
        // Region equality and the skip check both rely on the unique id built by
        // createBeaconIdentifier, so a stored beacon whose fields are unchanged gets the same id
        // as before.
        for (Region region : getBeaconRegions()) {
            // Don't change already registered regions we are currently inside.
            if (identifiersToIgnoreChanges.contains(region.getUniqueId())) { continue; }

            regionBootstrap.addRegion(region);
            L2.d("Start monitoring region. Identifier(%s)", region.getUniqueId());
        }

        L2.d("Refresh registered beacons completed.");
    }

    /**
     * Forgets entry states and ranging counts, so the next enter event for any region is handled
     * as a fresh entry. Library ranging that is already running is not stopped here.
     */
    public void clearRegisteredBeacons() {
        regionStates.clear();
        rangingRegions.clear();
        L2.d("Cleared regionStates and rangingRegions.");
    }

    /**
     * Results come back asynchronously through didDetermineStateForRegion, which runs enterRegion
     * or exitRegion when the reported state differs from regionStates.
     */
    public void refreshRegisteredBeaconsStates() {
        L2.d("refreshRegisteredBeaconsStates");
        for (Region region : beaconManager.getMonitoredRegions()) {
            // Send a request for the state of a Region. The resulting state determined will be returned via a call to didDetermineStateForRegion.
            beaconManager.requestStateForRegion(region);
        }
    }

    /**
     * Builds the regions to monitor, in this order: every kit beacon, a single crowdsourcing
     * beacon, every target kit beacon and every breadcrumbing beacon. Entries with a null UUID are
     * skipped.
     */
    private ArrayList<Region> getBeaconRegions() {
        ArrayList<Region> output = new ArrayList<>();
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);

        HashMap<String, BeaconInfo> kitBeacons = helper.getHashMapForKey("KitBeacons", BeaconInfo.class);
        for (BeaconInfo beacon : kitBeacons.values()) {
            Region region = createRegionFromBeaconInfo(beacon, BeaconType_KitBeacon);
            if (region != null) { output.add(region); }
        }

        ArrayList<BeaconInfo> crowdsourcingBeacons = helper.getArrayListForKey("CrowdsourcingBeacons", BeaconInfo.class);
        // Only one crowdsourcing beacon is monitored, chosen by the stored
        // CrowdsourcingBeaconIndex, which defaults to 0. Example: with 3 stored beacons, index 2
        // adds the third one, while index 3 only logs a message and adds nothing.
        Integer currentCrowdsourcingIndex = 0;
        ApplicationStates applicationStates = helper.getObjectForKey("ApplicationStates", ApplicationStates.class);
        if (applicationStates != null) { currentCrowdsourcingIndex = applicationStates.CrowdsourcingBeaconIndex; }
        if (crowdsourcingBeacons.size() > currentCrowdsourcingIndex) {
            Region region = createRegionFromBeaconInfo(crowdsourcingBeacons.get(currentCrowdsourcingIndex), BeaconType_CrowdsourcingBeacon);
            if (region != null) { output.add(region); }
        }
        else {
            L2.d("The crowdsourcing index is (%d) but there is only (%d) items in the CrowdsourcingIndex array.", currentCrowdsourcingIndex, crowdsourcingBeacons.size());
        }

        ArrayList<BeaconInfo> targetKitBeacons = helper.getArrayListForKey("TargetKitBeacons", BeaconInfo.class);
        for (BeaconInfo beacon : targetKitBeacons) {
            Region region = createRegionFromBeaconInfo(beacon, BeaconType_TargetKitBeacon);
            if (region != null) { output.add(region); }
        }

        HashMap<String, BeaconInfo> breadcrumbingBeacons = helper.getHashMapForKey("BreadcrumbingBeacons", BeaconInfo.class);
        for (BeaconInfo beacon : breadcrumbingBeacons.values()) {
            Region region = createRegionFromBeaconInfo(beacon, BeaconType_BreadcrumbingBeacon);
            if (region != null) { output.add(region); }
        }

        return output;
    }

    /**
     * Shortcut that always keeps the minor.
     */
    private Region createRegionFromBeaconInfo(BeaconInfo _beacon, String _type) {
        return createRegionFromBeaconInfo(_beacon, _type, false);
    }
    /**
     * Returns null when the UUID is null. The region is as specific as the data allows: uuid,
     * major and minor; uuid and major; or uuid alone. A minor is used only when a major is also
     * present and _ignoreMinor is false.
     */
    private Region createRegionFromBeaconInfo(BeaconInfo _beacon, String _type, Boolean _ignoreMinor) {
        if (_beacon.BeaconUUID == null) {
            L2.d("Impossible to create region, the uuid was null");
            return null;
        }

        String identifierForRegion = createBeaconIdentifier(_beacon, _type, _ignoreMinor);
        if (_beacon.Major != null && _beacon.Minor != null && _ignoreMinor == false) {
            return new Region(identifierForRegion, Identifier.fromUuid(_beacon.BeaconUUID), Identifier.fromInt(_beacon.Major), Identifier.fromInt(_beacon.Minor));
        }
        else if (_beacon.Major != null) {
            return new Region(identifierForRegion, Identifier.fromUuid(_beacon.BeaconUUID), Identifier.fromInt(_beacon.Major), null);
        }
        else {
            return new Region(identifierForRegion, Identifier.fromUuid(_beacon.BeaconUUID), null, null);
        }
    }

    /**
     * Builds "uuid|major|minor|type", omitting each absent part. Example: major 12, minor 34 and
     * type KitBeacon give "<uuid>|12|34|KitBeacon"; with a null type and _ignoreMinor true, the
     * same beacon gives "<uuid>|12". Keys without a type are used for authentication,
     * last-location dates and the ignore list.
     */
    private String createBeaconIdentifier(BeaconInfo _beacon, String _type, Boolean _ignoreMinor) {
        StringBuilder output = new StringBuilder();

        output.append(_beacon.BeaconUUID.toString());
        if (_beacon.Major != null) {
            output.append("|");
            output.append(_beacon.Major);
        }
        if (_beacon.Minor != null && _ignoreMinor == false) {
            output.append("|");
            output.append(_beacon.Minor);
        }
        if (_type != null) {
            output.append("|");
            output.append(_type);
        }

        return output.toString();
    }

    /**
     * Returns the last "|" segment. For monitored regions this is the type suffix; for the ranging
     * regions "KitUnits" and "Community", which contain no "|", it is the whole id, and that falls
     * to the default case in enterRegion.
     */
    private String getTypeFromIdentifier(String _identifier) {
        String[] parts = _identifier.split("\\|");
        return parts[parts.length - 1];
    }

    /**
     * Inverse of createBeaconIdentifier, taking at most the first three segments. A segment that
     * is not an integer leaves its field null. Example: "<uuid>|12|KitBeacon" gives major 12 and a
     * null minor. parts[0] must be a valid UUID, or UUID.fromString throws.
     */
    private BeaconInfo getBeaconInfoFromIdentifier(String _identifier) {
        BeaconInfo output = new BeaconInfo();
        String[] parts = _identifier.split("\\|");

        output.BeaconUUID = UUID.fromString(parts[0]);

        try {
            if (parts.length > 1) { output.Major = Integer.parseInt(parts[1]); }
        } catch (NumberFormatException ex) {
            // Do nothing
        }

        try {
            if (parts.length > 2) { output.Minor = Integer.parseInt(parts[2]); }
        } catch (NumberFormatException ex) {
            // Do nothing
        }

        return output;
    }

    /**
     * Ranges the whole UUID of the first stored crowdsourcing beacon, whatever its major or minor,
     * under the Community ranging id. Results are handled in didRangeBeaconsInRegion.
     */
    private void startCrowdsourcingRanging() {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        ArrayList<BeaconInfo> crowdsourcingBeacons = helper.getArrayListForKey("CrowdsourcingBeacons", BeaconInfo.class);
        if (crowdsourcingBeacons.size() > 0) {
            BeaconInfo beaconInfo = crowdsourcingBeacons.get(0);
            startRangingForUUID(beaconInfo.BeaconUUID, RangingType_Community);
        }
        else {
            L2.d("Can't start crowdsourcing ranging. The CrowdsourcingBeacons array is empty.");
        }
    }

    /**
     * Shared by every ranging window: the last window to end restores the normal periods for all
     * of them.
     */
    private void updateScanPeriods(boolean immediately) {
        // If immediately is true, the scanning time will be reduced temporarily for 9500ms.
        // This mode is use to take quick measurements of beacons in different scenarios.

        if (immediately == true) {
            beaconManager.setForegroundScanPeriod(1000L);
            beaconManager.setForegroundBetweenScanPeriod(0L);
            beaconManager.setBackgroundScanPeriod(1000L);
            beaconManager.setBackgroundBetweenScanPeriod(0L);
        }
        else {
            beaconManager.setForegroundScanPeriod(BEACON_FOREGROUND_SCAN_PERIOD);
            beaconManager.setForegroundBetweenScanPeriod(BEACON_FOREGROUND_BETWEEN_SCAN_PERIOD);
            beaconManager.setBackgroundScanPeriod(BEACON_BACKGROUND_SCAN_PERIOD);
            beaconManager.setBackgroundBetweenScanPeriod(BEACON_BACKGROUND_BETWEEN_SCAN_PERIOD);
        }

        try {
            // Notifies the manager scan period are changed.
            // This must be called after changing the scan periods, otherwise the settings changes wont' take effect.
            beaconManager.updateScanPeriods();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a 9500 ms ranging window on the whole UUID with fast scanning, then stops it on the
     * main thread. The window's seen list is reset so every beacon ranged in this window counts as
     * new once.
     */
    private void startRangingForUUID(final UUID beaconId, final String identifier) {
        final String beaconIdString = beaconId.toString();
        final Region rangingRegion = new Region(identifier, Identifier.fromUuid(beaconId), null, null);

        updateScanPeriods(true);

        startRanging(beaconManager, rangingRegion);
        // Keyed by the UUID string, which is what didRangeBeaconsInRegion looks up through
        // region.getId1().toString().
        rangedIdentifiers.put(beaconIdString, new ArrayList<String>());

        // Posting to the main looper makes the stop run on the main thread whichever thread
        // started the window.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                rangingRegions.remove(beaconId.toString());
                stopRanging(rangingRegion);
            }
        }, 9500);
    }

    /**
     * Ends a ranging window. It drops one ranging reference, restores normal scan periods, closes
     * any open authentication session, and uploads everything if a target kit entry asked for it.
     * When two windows were opened together, the first one to end closes the session and performs
     * the upload.
     */
    private void stopRanging(Region rangingRegion) {
        stopRanging(beaconManager, rangingRegion);

        // Restore normal scanning periods.
        updateScanPeriods(false);

        // Must run after the window so that checkAuthentication has had the whole window to mark
        // authentication beacons as found.
        stopAuthentication();

        if (sendActivityAndLocationToServerImmediately) {
            sendDataToServer();
            sendActivityAndLocationToServerImmediately = false;
        }
    }

    /**
     * Reference-counted start keyed by Region.toString(). Example: the first call with count 0
     * starts library ranging and stores 1, and a second call only logs and stores 2. If the
     * library throws a RemoteException, the count is left unchanged.
     */
    public void startRanging(BeaconManager _beaconManager, Region _region) {
        String identifierForRegion = _region.toString();
        Integer rangingCount = 0;
        if (rangingRegions.containsKey(identifierForRegion)) {
            rangingCount = rangingRegions.get(identifierForRegion);
        }

        if (rangingCount == 0) {
            try {
                _beaconManager.startRangingBeaconsInRegion(_region);
                L2.d("Start ranging: %s %s %s %s", _region.getId1(), _region.getId2(), _region.getId3(), _region.getUniqueId());
            }
            catch (RemoteException e) {
                L2.d("RemoteException when startRangingBeaconsInRegion: %s", e.getMessage());
                return;
            }
        }
        else {
            L2.d("Not starting ranging, already ranging for this region: %s", identifierForRegion);
        }

        rangingCount += 1;
        rangingRegions.put(identifierForRegion, rangingCount);
    }

    /**
     * Reference-counted stop. Example: count 2 becomes 1 and ranging continues; count 1 stops
     * library ranging and stores 0; a missing or 0 count gives 0 - 1 = -1, so it only logs and
     * stores 0. If the stop throws a RemoteException, the count is not decremented.
     */
    public void stopRanging(BeaconManager _beaconManager, Region _region) {
        String identifierForRegion = _region.toString();
        Integer rangingCount = 0;
        if (rangingRegions.containsKey(identifierForRegion)) {
            rangingCount = rangingRegions.get(identifierForRegion);
        }

        if (rangingCount - 1 == 0) {
            try {
                _beaconManager.stopRangingBeaconsInRegion(_region);
                L2.d("Stop ranging: %s %s %s %s", _region.getId1(), _region.getId2(), _region.getId3(), _region.getUniqueId());
            } catch (RemoteException e) {
                L2.d("RemoteException when stopRangingBeaconsInRegion: %s", e.getMessage());
                return;
            }
        }
        else {
            L2.d("Not stopping ranging, an other functionality need this region: %s", identifierForRegion);
        }

        if (rangingCount > 0) { rangingCount -= 1; }
        rangingRegions.put(identifierForRegion, rangingCount);
    }

    /**
     * Opens a session for the region's UUID, listing the expected beacons from the stored
     * "AuthenticationBeacons" map under that UUID string. It does nothing while another session is
     * open or when the UUID has no entry. The session closes in stopAuthentication.
     */
    private void startAuthenticationForRegion(Region _region, Boolean _isBreadcrumbing) {
        String beaconUuid = _region.getId1().toString();

        if (authenticationBeaconIdentifiers != null) {
            L2.d("Can't start authentication for (%s). An other authentication is in progress.", beaconUuid);
            return;
        }


        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, ArrayList<BeaconInfo>> authenticationBeacons = helper.getHashMapWithArrayForKey("AuthenticationBeacons", BeaconInfo.class);
        if (authenticationBeacons.containsKey(beaconUuid) == false) {
            L2.d("Can't find the authentication beacons for (%s).", beaconUuid);
            return;
        }

        authenticationBeaconIdentifiers = new HashMap<>();
        authenticationRegion = _region;
        authenticationIsBreadcrumbing = _isBreadcrumbing;
        ArrayList<BeaconInfo> beaconInfos = authenticationBeacons.get(beaconUuid);

        for (BeaconInfo beaconInfo : beaconInfos) {
            // Stored without a type and with the minor, so keys match the ones
            // getIdentifierFromBeacon(beacon, false) produces for ranged beacons.
            String beaconIdentifier = createBeaconIdentifier(beaconInfo, null, false);
            authenticationBeaconIdentifiers.put(beaconIdentifier, false);
        }

        L2.d("Started authentication for (%s).", beaconUuid);
    }

    /**
     * Converts a region to the type-less "uuid|major|minor" key. For example, a UUID-only region
     * gives just "<uuid>".
     */
    private String getIdentifierFromRegion(Region _region, Boolean _ignoreMinor) {
        BeaconInfo beaconInfo = new BeaconInfo();
        beaconInfo.BeaconUUID = _region.getId1().toUuid();
        if (_region.getId2() != null) { beaconInfo.Major = _region.getId2().toInt(); }
        if (_region.getId3() != null) { beaconInfo.Minor = _region.getId3().toInt(); }
        return createBeaconIdentifier(beaconInfo, null, _ignoreMinor);
    }

    /**
     * Same key format for a ranged beacon, so it can be compared with authentication keys, seen
     * lists and the ignore list.
     */
    private String getIdentifierFromBeacon(Beacon _beacon, Boolean _ignoreMinor) {
        BeaconInfo beaconInfo = new BeaconInfo();
        beaconInfo.BeaconUUID = _beacon.getId1().toUuid();
        if (_beacon.getId2() != null) { beaconInfo.Major = _beacon.getId2().toInt(); }
        if (_beacon.getId3() != null) { beaconInfo.Minor = _beacon.getId3().toInt(); }
        return createBeaconIdentifier(beaconInfo, null, _ignoreMinor);
    }

    /**
     * Marks an expected authentication beacon as found the first time it is ranged; beacons
     * outside the session and repeat sightings change nothing.
     */
    private void checkAuthentication(Beacon _beacon) {
        if (authenticationBeaconIdentifiers == null) {
            return;
        }

        String identifier = getIdentifierFromBeacon(_beacon, false);

        if (authenticationBeaconIdentifiers.containsKey(identifier)) {
            Boolean foundAlready = authenticationBeaconIdentifiers.get(identifier);
            if (foundAlready) { return; }

            authenticationBeaconIdentifiers.put(identifier, true);
            L2.d("Ranged authentication beacon with identifier (%s).", identifier);
        }
    }

    /**
     * Counts the beacons marked as found, stores that count as the authentication level for the
     * region, and records an entry activity carrying the count. Example: 2 of 3 expected beacons
     * found gives level 2. It requires an open session, because both the map and
     * authenticationRegion are read.
     */
    private void authenticationCompleted() {
        Integer numberOfValidatedBeacons = 0;
        for (Map.Entry<String, Boolean> beacon : authenticationBeaconIdentifiers.entrySet()) {
            if (beacon.getValue()) {
                numberOfValidatedBeacons += 1;
            }
        }

        // Note that we keep track of the authentication level.
        // The level is the number of authentication beacons found when authentication was completed.
        authenticationLevels.put(authenticationRegion.getUniqueId(), numberOfValidatedBeacons);

        // The authentication ends in an enter activity carrying the breadcrumbing flag given when
        // the session was opened.
        addActivityAndGetPosition(
                authenticationRegion.getId1().toUuid(),
                authenticationRegion.getId2(),
                authenticationRegion.getId3(),
                true,
                authenticationIsBreadcrumbing,
                numberOfValidatedBeacons);
    }

    /**
     * Safe to call with no open session; otherwise it records the result and closes the session so
     * that a new one can start.
     */
    private void stopAuthentication() {
        if (authenticationBeaconIdentifiers != null) {
            authenticationCompleted();

            authenticationBeaconIdentifiers = null;
            authenticationRegion = null;
            L2.d("Stopped current authentication.");
        }
    }

    /**
     * Builds a KitActivity with a random RefId and the current time, then requests a location.
     * Both callbacks append the activity to the stored "KitActivities" list; only the success path
     * attaches a KitLocation and updates the kit's last-location date.
     */
    private void addActivityAndGetPosition(final UUID beaconUuid, final Identifier major, final Identifier minor, final Boolean isEnterRegion, final Boolean isBreadcrumbing, final Integer authenticationLevel) {
        // The random RefId links the KitLocation back to its activity through RefActivityId.
        final String refId = UUID.randomUUID().toString();
        final KitActivity kitActivity = new KitActivity();
        kitActivity.RefId = refId;
        kitActivity.UUID = beaconUuid.toString();
        if (major != null) { kitActivity.Major = major.toInt(); }
        if (minor != null) { kitActivity.Minor = minor.toInt(); }
        kitActivity.Date = DateUtils.dateToString(new Date());
        kitActivity.IsEnterRegion = isEnterRegion;
        kitActivity.IsBreadcrumbing = isBreadcrumbing;
        kitActivity.AuthenticationLevel = authenticationLevel;

        L2.d("Created KitActivity for UUID(%s) Major(%s) Minor(%s).", beaconUuid.toString(), major, minor);

        StatisticsHelper.incrementCountForKey(context, "GetPositionCount");
        LocationHelper.getInstance(context).getLocationForObject(new ILocationCallback() {
            @Override
            public void onResult(Location location) {
                KitLocation kitLocation = null;
                if (location != null) {
                    kitLocation = new KitLocation();
                    kitLocation.RefActivityId = kitActivity.RefId;
                    kitLocation.UUID = kitActivity.UUID;
                    kitLocation.Major = kitActivity.Major;
                    kitLocation.Minor = kitActivity.Minor;
                    kitLocation.Date = DateUtils.dateToString(new Date(location.getTime())); // Get the date from the location or the current date?
                    kitLocation.Longitude = location.getLongitude();
                    kitLocation.Latitude = location.getLatitude();
                    kitLocation.Accuracy = Math.round(location.getAccuracy());
                    kitActivity.kitLocation = kitLocation;
                }

                SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
                // String literals are interned, so every block that locks on "KitActivities" in
                // this class shares one monitor, which keeps this read-modify-write from
                // interleaving with the others.
                synchronized ("KitActivities"){
                    ArrayList<KitActivity> kitActivityList = helper.getArrayListForKey("KitActivities", KitActivity.class);
                    kitActivityList.add(kitActivity);
                    helper.setArrayListForKey("KitActivities", kitActivityList);
                }

                // The kit's time is set to now, not the fix time.
                // filterLastKitEventIfNeededForRegion and getBeaconIdentifierToIgnore read these
                // dates, keyed by "uuid|major|minor" without a type.
                HashMap<String, Date> kitsLastLocationDate = helper.getHashMapForKey("KitsLastLocationDate", Date.class);
                String kitKey = createBeaconIdentifier(new BeaconInfo(beaconUuid, kitActivity.Major, kitActivity.Minor), null, false);
                kitsLastLocationDate.put(kitKey, new Date());
                helper.setHashMapForKey("KitsLastLocationDate", kitsLastLocationDate);

                L2.d("Added KitActivity for UUID(%s) Major(%s) Minor(%s).", kitActivity.UUID, kitActivity.Major, kitActivity.Minor);
                if (kitLocation != null) {
                    L2.d("Added KitLocation for UUID(%s) Major(%s) Minor(%s).", kitLocation.UUID, kitLocation.Major, kitLocation.Minor);
                }
            }

            @Override
            public void onError() {
                // The KitsLastLocationDate map is not updated here, so a failed fix does not start
                // either delay window for this kit.
                L2.d("Unable to get the current location.");

                synchronized ("KitActivities") {
                    SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
                    ArrayList<KitActivity> kitActivityList = helper.getArrayListForKey("KitActivities", KitActivity.class);
                    kitActivityList.add(kitActivity);
                    helper.setArrayListForKey("KitActivities", kitActivityList);

                    L2.d("Added KitActivity for UUID(%s) Major(%s) Minor(%s) without position.", kitActivity.UUID, kitActivity.Major, kitActivity.Minor);
                }
            }
        });
    }

    /**
     * Both helpers build a new SendDataToServerHelper on each call; no helper is kept as a field.
     */
    private void syncDataWithServerIfNeeded() {
        SendDataToServerHelper mSendDataHelper = new SendDataToServerHelper(context);
        mSendDataHelper.syncDataWithServerIfNeeded();
    }

    private void sendDataToServer() {
        SendDataToServerHelper mSendDataHelper = new SendDataToServerHelper(context);
        mSendDataHelper.sendAllUnitsInformation();
    }

    /**
     * Returns true when this kit had an event stored within FilterShortReenterRegionDelay_1s
     * seconds. In that case the newest stored activity with the same type-less identifier is
     * removed, and the caller then records nothing for this entry.
     */
    private Boolean filterLastKitEventIfNeededForRegion(Region _region) {
        Boolean isFiltered = false;
        Boolean removedKitActivity = false;

        String identifier = getIdentifierFromRegion(_region, false);

        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, Date> kitsLastLocationDate = helper.getHashMapForKey("KitsLastLocationDate", Date.class);
        if (kitsLastLocationDate.containsKey(identifier)) {
            Date dateOfLastEventForThisKit = kitsLastLocationDate.get(identifier);
            Date now = new Date();

            double filterShortReenterRegionDelay_1s = ApplicationParameters.getFilterShortReenterRegionDelay_1s(context);
            // Example: now = 100,000 ms and a delay of 30 s give a limit of 70,000 ms, so a last
            // event at 90,000 ms is recent and the entry is filtered.
            long ignoreAllKitActivitiesOlderThan = now.getTime() - (long) (filterShortReenterRegionDelay_1s * 1000.0);
            if (dateOfLastEventForThisKit.getTime() > ignoreAllKitActivitiesOlderThan) {
                // The last event for this kit took place shortly before (FilterShortReenterRegionDelay_1s).
                // Remove last kit activity if the ID is the same as the one of this event.

                synchronized ("KitActivities") {
                    ArrayList<KitActivity> kitActivityList = helper.getArrayListForKey("KitActivities", KitActivity.class);

                    // Remove the last activity (not the last one sent, the last one that will be sent)
                    for (int i = kitActivityList.size() - 1; i >= 0; i--) {
                        // The flag stops the backward scan after one removal, so only the newest
                        // matching activity is dropped.
                        if (removedKitActivity) { break; }

                        KitActivity kitActivity = kitActivityList.get(i);
                        UUID beaconUuid = UUID.fromString(kitActivity.UUID);
                        String kitActivityIdentifier = createBeaconIdentifier(new BeaconInfo(beaconUuid, kitActivity.Major, kitActivity.Minor), null, false);
                        if (kitActivityIdentifier.equals(identifier)) {
                            // Remove this last activity.
                            kitActivityList.remove(kitActivity);
                            removedKitActivity = true;
                        }
                    }

                    if (removedKitActivity) {
                        helper.setArrayListForKey("KitActivities", kitActivityList);
                        L2.d("[FilterShortReenterRegionDelay_1s] Successfully removed KitActivity from memory. Identifier(%s)", identifier);
                    } else {
                        L2.d("[FilterShortReenterRegionDelay_1s] Last activity not found. Identifier(%s)", identifier);
                    }

                    // A recent event for this kit filters this one, even if no stored activity was removed.
                    isFiltered = true;
                }
            }
        }

        return isFiltered;
    }

    /**
     * Acts only when the stored state is missing or OUTSIDE, so a repeated enter event is ignored.
     * The detection time is updated and a server sync is attempted in every case.
     */
    @Override
    public void didEnterRegion(Region _region) {
        L2.d("did enter region event: %s", _region.getUniqueId());
        Integer currentState = regionStates.get(_region.getUniqueId());
        if (currentState == null || currentState == MonitorNotifier.OUTSIDE) {
            enterRegion(_region);
        }
        setLastDetectedBeaconDate(new Date());
        syncDataWithServerIfNeeded();
    }

    /**
     * Marks the region INSIDE before dispatching on its type suffix. Each entry counts once toward
     * the BeaconWakeCount statistic, even when the kit filter drops the event.
     */
    private void enterRegion(Region _region) {
        L2.d("enter region method: %s", _region.getUniqueId());

        String type = getTypeFromIdentifier(_region.getUniqueId());
        regionStates.put(_region.getUniqueId(), MonitorNotifier.INSIDE);

        switch (type) {
            case BeaconType_KitBeacon:
                // A filtered re-entry skips both ranging and the enter activity.
                if (filterLastKitEventIfNeededForRegion(_region) == false) {
                    // Check if there is a need to range after entering a kit region.
                    // The (EnterKitRegionRangingEvery_1s) parameter from the Configuration object is considered.

                    double rangingEveryXSeconds = ApplicationParameters.getEnterKitRegionRangingEvery_1s(context);
                    long rangeKitIfLessThan = new Date().getTime() - (long)(rangingEveryXSeconds * 1000.0);

                    // Example: with an interval of 300 s and the last entry-triggered ranging 120
                    // s ago, the last date is later than the limit, so ranging is skipped but the
                    // enter activity below is still recorded.
                    if (lastEnterKitRegionRangingDate == null || lastEnterKitRegionRangingDate.getTime() < rangeKitIfLessThan) {
                        // The conditions are met, start ranging this kit.
                        lastEnterKitRegionRangingDate = new Date();

                        startRangingForUUID(_region.getId1().toUuid(), RangingType_KitUnits);
                        startCrowdsourcingRanging();
                    }
                    else {
                        L2.d("Not ranging, the lastEnterKitRegionRangingDate is (%s)", lastEnterKitRegionRangingDate);
                    }

                    // Enter activity with authentication level 0 and no breadcrumbing, recorded
                    // whether or not ranging started.
                    addActivityAndGetPosition(_region.getId1().toUuid(), _region.getId2(), _region.getId3(), true, false, 0);
                }
                break;

            case BeaconType_BreadcrumbingBeacon:
                startAuthenticationForRegion(_region, true);
                startCrowdsourcingRanging();
                break;

            case BeaconType_TargetKitBeacon:
                // The flag is consumed when the Community ranging window started on the next line
                // ends.
                sendActivityAndLocationToServerImmediately = true;
                startCrowdsourcingRanging();
                break;

            case BeaconType_CrowdsourcingBeacon:
                startCrowdsourcingRanging();
                break;

            default:
                // DO NOTHING FOR OTHER TYPES.
                break;
        }

        StatisticsHelper.incrementCountForKey(context, "BeaconWakeCount");
    }

    /**
     * Acts only when the region is INSIDE. A server sync is attempted in every case.
     */
    @Override
    public void didExitRegion(Region _region) {
        L2.d("did exit region event: %s", _region.getUniqueId());

        // Only exit the region if the current state is inside.
        Integer currentState = regionStates.get(_region.getUniqueId());
        if (currentState != null && currentState == MonitorNotifier.INSIDE) {
            exitRegion(_region);
        }
        syncDataWithServerIfNeeded();
    }

    /**
     * Marks the region OUTSIDE. Only kit regions record an exit activity, carrying any stored
     * authentication level, which is null when none was stored. The level is cleared for every
     * type.
     */
    private void exitRegion(Region _region) {
        L2.d("exit region method: %s", _region.getUniqueId());
        String type = getTypeFromIdentifier(_region.getUniqueId());
        regionStates.put(_region.getUniqueId(), MonitorNotifier.OUTSIDE);

        switch (type) {
            case BeaconType_KitBeacon:
                Integer authenticationLevel = authenticationLevels.get(_region.getUniqueId());
                addActivityAndGetPosition(_region.getId1().toUuid(), _region.getId2(), _region.getId3(), false, false, authenticationLevel);
                break;

            case BeaconType_BreadcrumbingBeacon:
                // Do nothing
                break;

            case BeaconType_TargetKitBeacon:
                // Do nothing
                break;
        }

        authenticationLevels.remove(_region.getUniqueId());
    }

    /**
     * Reconciles a library-reported state with regionStates, running enterRegion or exitRegion
     * only when the two differ; refreshRegisteredBeaconsStates requests these reports.
     */
    @Override
    public void didDetermineStateForRegion(int _state, Region _region) {
        L2.d("didDetermineStateForRegion: %s %s %s State:%s", _region.getId1(), _region.getId2(), _region.getId3(), (_state == MonitorNotifier.OUTSIDE) ? "OUTSIDE" : "INSIDE" );

        Integer currentState = regionStates.get(_region.getUniqueId());

        if (_state == MonitorNotifier.OUTSIDE && currentState != null && currentState == MonitorNotifier.INSIDE) {
            L2.d("Executing 'exitRegion', state is OUTSIDE. Region: %s", _region.getUniqueId());
            exitRegion(_region);
        }
        else if (_state == MonitorNotifier.INSIDE && (currentState == null || currentState == MonitorNotifier.OUTSIDE)) {
            L2.d("Executing 'enterRegion', state is INSIDE. Region: %s", _region.getUniqueId());
            enterRegion(_region);
        }
    }

    /**
     * Returns true if any region marked INSIDE has the given UUID. Only the UUID part of the
     * stored unique id is compared, and the comparison ignores case because UUID.toString() is
     * lowercase.
     */
    public Boolean isThisUUIDInRange(String _uuidToTest) {
        for (Map.Entry<String, Integer> regionState : regionStates.entrySet()) {
            if (regionState.getValue() == MonitorNotifier.INSIDE) {
                BeaconInfo beaconInfo = getBeaconInfoFromIdentifier(regionState.getKey());
                if (beaconInfo.BeaconUUID.toString().equalsIgnoreCase(_uuidToTest)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Resets the seen list for a UUID so its next ranging results count as new. The stop
     * counterpart only logs.
     */
    public void externalRangingStartForUUID(UUID beaconId) {
        String beaconIdString = beaconId.toString();
        L2.d("External ranging started for UUID: %s", beaconIdString);
        rangedIdentifiers.put(beaconIdString, new ArrayList<String>());
    }

    public void externalRangingStopForUUID(UUID beaconId) {
        L2.d("External ranging stopped for UUID: %s", beaconId.toString());
    }

    /**
     * Splits ranged beacons into those not yet handled in the current window and then handles them
     * by ranging type. KitUnits stores a UnitActivity per new beacon; Community checks
     * authentication, applies the ignore list and records activities. Every new identifier is then
     * added to the seen list.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        String identifier = region.getUniqueId();
        if (!beacons.isEmpty()) {
            setLastDetectedBeaconDate(new Date());
        }
        ArrayList<Beacon> newBeaconsFound = new ArrayList<>();
        ArrayList<String> newBeaconsIdentifiers = new ArrayList<>();

        // This is null when no window or external ranging was started for this UUID. No beacon is
        // then treated as new, and the final loop has nothing to add.
        ArrayList<String> rangedIdentifiersForUUID = rangedIdentifiers.get(region.getId1().toString());
        for (Beacon beacon : beacons) {
            L2.d("didRangeBeaconsInRegion: %s %s %s %s", beacon.getId1(), beacon.getId2(), beacon.getId3(), identifier);

            if (rangedIdentifiersForUUID != null) {
                String beaconIdentifier = getIdentifierFromBeacon(beacon, false);
                if (rangedIdentifiersForUUID.contains(beaconIdentifier) == false) {
                    // Add if the beacon was never found.
                    newBeaconsIdentifiers.add(beaconIdentifier);
                    newBeaconsFound.add(beacon);
                }
            }
            else {
                L2.d("WARNING: The RangedIdentifiers for UUID(%s) was null.", region.getId1().toString());
            }
        }

        switch (identifier) {
            case RangingType_KitUnits:
                SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
                synchronized ("UnitActivities") {
                    ArrayList<UnitActivity> unitActivityList = helper.getArrayListForKey("UnitActivities", UnitActivity.class);
                    for (Beacon beacon : newBeaconsFound) {
                        UnitActivity unitActivity = new UnitActivity();
                        unitActivity.UUID = beacon.getId1().toString();
                        unitActivity.Major = beacon.getId2().toInt();
                        unitActivity.Minor = beacon.getId3().toInt();
                        unitActivity.SeenDate = DateUtils.dateToString(new Date());
                        unitActivityList.add(unitActivity);
                        L2.d("Added UnitActivity for UUID(%s) Major(%d) Minor(%d).", unitActivity.UUID, unitActivity.Major, unitActivity.Minor);
                    }
                    helper.setArrayListForKey("UnitActivities", unitActivityList);
                }
                break;

            case RangingType_Community:
                ArrayList<String> beaconIdentifierToIgnore = getBeaconIdentifierToIgnore();
                for (Beacon beacon : newBeaconsFound) {
                    // Authentication is checked before the ignore filter because authentication
                    // beacons are often on the ignore list themselves.
                    checkAuthentication(beacon);
                    String identifierToIgnore = getIdentifierFromBeacon(beacon, true);
                    if (beaconIdentifierToIgnore.contains(identifierToIgnore)) {
                        continue;
                    }

                    addActivityAndGetPosition(beacon.getId1().toUuid(), beacon.getId2(), beacon.getId3(), false, false, null);
                }
                break;
        }

        for (String newBeaconIdentifier : newBeaconsIdentifiers) {
            rangedIdentifiersForUUID.add(newBeaconIdentifier);
        }
    }

    /**
     * Builds type-less "uuid|major" keys, with the minor dropped, for community beacons not to
     * record. Order matters: target kits are removed from the list only after crowdsourcing and
     * authentication keys are added, so breadcrumbing, seen and recent-kit keys added later can
     * still contain them.
     */
    private ArrayList<String> getBeaconIdentifierToIgnore() {
        ArrayList<String> output = new ArrayList<>();

        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);

        // Ignore crowdsourcing beacons.
        ArrayList<BeaconInfo> crowdsourcingBeacons = helper.getArrayListForKey("CrowdsourcingBeacons", BeaconInfo.class);
        for (BeaconInfo beaconInfo : crowdsourcingBeacons) {
            String beaconIdentifier = createBeaconIdentifier(beaconInfo, null, true); // Ignore minor.
            output.add(beaconIdentifier);
        }

        // Ignore authentication beacons whose UUID is not currently in range.
        HashMap<String, ArrayList<BeaconInfo>> authenticationBeacons = helper.getHashMapWithArrayForKey("AuthenticationBeacons", BeaconInfo.class);
        // Authentication beacons are recorded as community activity only while a region with their
        // UUID is INSIDE.
        for (Map.Entry<String, ArrayList<BeaconInfo>> authenticationBeacon : authenticationBeacons.entrySet()) {
            // What is the beacon UUID of this array of beacons?
            String beaconUUID = authenticationBeacon.getKey();

            // Is this beacon UUID currently in range?
            Boolean currentlyRanging = isThisUUIDInRange(beaconUUID);
            if (currentlyRanging == true) {
                continue;
            }

            // The beacon UUID of this authentication beacon is NOT currently in range.
            // Therefore, this beacon needs to be ignored.
            for (BeaconInfo beaconInfo : authenticationBeacon.getValue()) {
                String beaconIdentifier = createBeaconIdentifier(beaconInfo, null, true); // Ignore minor.
                output.add(beaconIdentifier);
            }
        }

        // Don't ignore target kit beacons.
        ArrayList<BeaconInfo> targetKitBeacons = helper.getArrayListForKey("TargetKitBeacons", BeaconInfo.class);
        // Removes a single occurrence per target kit beacon, so a key that was added twice stays
        // on the list.
        for (BeaconInfo beaconInfo : targetKitBeacons) {
            String beaconIdentifier = createBeaconIdentifier(beaconInfo, null, true); // Ignore minor.

            if (output.contains(beaconIdentifier)) {
                output.remove(beaconIdentifier);
            }
        }

        // Ignore Breadcrumbing beacons
        HashMap<String, BeaconInfo> breadcrumbingBeacons = helper.getHashMapForKey("BreadcrumbingBeacons", BeaconInfo.class);
        for (BeaconInfo beaconInfo : breadcrumbingBeacons.values()) {
            String beaconIdentifier = createBeaconIdentifier(beaconInfo, null, true); // Ignore minor.
            output.add(beaconIdentifier);
        }

        // Ignore beacons currently being ranged by RangedIdentifiers
        for (ArrayList<String> beaconIdentifiers : rangedIdentifiers.values()) {
            // Dropping the minor widens the match. Once any beacon with a given UUID and major has
            // been seen in a window, new minors under that major are ignored too.
            for (String beaconID : beaconIdentifiers) {
                String ignoredBeaconID = createBeaconIdentifier(getBeaconInfoFromIdentifier(beaconID), null, true);  // Ignore minor.
                output.add(ignoredBeaconID);
            }
        }

        // Ignore beacons if needed based on the TakeKitPositionDelay_1s parameter.
        Date now = new Date();
        double takeKitPositionDelay_1s = ApplicationParameters.getRangingTakeKitPositionDelay_1s(context);
        // Example: a delay of 60 s with now = 500,000 ms gives a limit of 440,000 ms, so a kit
        // whose last location was saved at 450,000 ms is ignored.
        long ignoreIfDateIsMoreRecentThanThis = now.getTime() - (long)(takeKitPositionDelay_1s * 1000.0);
        HashMap<String, Date> kitsLastLocationDate = helper.getHashMapForKey("KitsLastLocationDate", Date.class);
        ArrayList<String> kitsToIgnore = new ArrayList<>();
        for (Map.Entry<String, Date> kitLocationEntry : kitsLastLocationDate.entrySet()) {
            Date entryDate = kitLocationEntry.getValue();

            if (entryDate.getTime() > ignoreIfDateIsMoreRecentThanThis) {
                kitsToIgnore.add(kitLocationEntry.getKey());
            }
        }
        // Converting each key through getBeaconInfoFromIdentifier and back drops its minor so it
        // matches the other ignore keys.
        for (String kitIdentifier : kitsToIgnore) {
            String ignoredBeaconID = createBeaconIdentifier(getBeaconInfoFromIdentifier(kitIdentifier), null, true);  // Ignore minor.
            output.add(ignoredBeaconID);
        }

        return output;
    }
    //endregion
}

/*
 * Detects nearby beacons belonging to one kit and reports their signal strength.
 * startDetectionForKitInfo builds a region from the first authentication beacon's UUID and starts
 * ranging once the BeaconManager service connects. Each ranged beacon whose major and minor match
 * an authentication beacon is reported at once through onRangeKit and is also queued in
 * groupBeacons. beginGroupCallback starts a Timer that, every groupDuration_1ms, averages and
 * empties that queue into averageBeaconInGroup, so the ranging listener and the timer thread share
 * the list under its lock. stopDetection and stopGroupCallback undo the two start calls.
 */
package ca.vallania.gpsiris.services.utils;

import ca.vallania.gpsiris.GpsIrisService;
import ca.vallania.gpsiris.services.callbacks.IKitDetectionCallback;
import ca.vallania.gpsiris.services.models.BeaconInfo;

import com.estimote.coresdk.observation.region.RegionUtils;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;
import com.michaelflisar.lumberjack.L2;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KitDetectionHelper {
    private GpsIrisService context;
    private BeaconManager beaconManager;
    /**
     * Set by startDetectionForKitInfo and nulled by stopDetection; null means no ranging is active
     * or pending, which both the service-ready callback and stopDetection check.
     */
    private BeaconRegion rangingRegion;
    private IKitDetectionCallback callBack;
    /**
     * Holds the "AuthenticationBeacons" array that isKitBeacon searches for every ranged beacon,
     * so it must be set before ranging starts.
     */
    private JSONObject kitInfo;

    /**
     * Beacons matched since the last timer tick; access is synchronized on the list itself because
     * the ranging listener adds to it while the Timer thread sums and clears it.
     */
    private ArrayList<Beacon> groupBeacons;
    /**
     * Group window and timer period in milliseconds; beacons are queued only while this is above
     * zero.
     */
    private int groupDuration_1ms;
    private Timer timer;

    public KitDetectionHelper(GpsIrisService context, IKitDetectionCallback cb) {
        this.context = context;
        this.callBack = cb;

        this.beaconManager = new BeaconManager(this.context);
        this.groupDuration_1ms = 5000; // 5s
        this.groupBeacons = new ArrayList<>();

        // Runs once per ranging scan; distance fields are computed on every beacon before
        // filtering, and only kit beacons reach the callbacks.
        this.beaconManager.setRangingListener(new BeaconManager.BeaconRangingListener() {
            @Override
            public void onBeaconsDiscovered(BeaconRegion beaconRegion, List<Beacon> detectedBeacons) {
                for (Beacon beacon : detectedBeacons) {
                    RegionUtils.computeProximity(beacon);
                    RegionUtils.computeAccuracy(beacon);

                    if (isKitBeacon(beacon)) {

                        if (groupDuration_1ms > 0) {
                            // The timer thread sums and clears the list under the same lock.
                            synchronized (groupBeacons) {
                                groupBeacons.add(beacon);
                            }
                        }
                        if (callBack != null) {
                            // The raw RSSI of each matching beacon is sent immediately,
                            // independent of the grouped average.
                            callBack.onRangeKit(beacon.getRssi());
                        }
                    }
                }
            }
        });
    }

    public void startDetectionForKitInfo(JSONObject kitInfo) {
        this.kitInfo = kitInfo;

        JSONObject beaconObject = null;
        try {
            // Only the first authentication beacon supplies the UUID; the other entries are
            // matched later by major and minor alone.
            beaconObject = kitInfo.getJSONArray("AuthenticationBeacons").getJSONObject(0);
        } catch (JSONException e) { e.printStackTrace(); }

        BeaconInfo beacon = new BeaconInfo();
        beacon.fillFromJsonObject(beaconObject);

        // Null major and minor make the region cover every beacon with this UUID, leaving the
        // per-kit filtering to isKitBeacon.
        this.rangingRegion = new BeaconRegion("Community", beacon.BeaconUUID, null, null);
        // Registers the same UUID with the shared BeaconsManager; stopDetection releases it with
        // the matching stop call.
        BeaconsManager.getInstance(this.context).externalRangingStartForUUID(this.rangingRegion.getProximityUUID());

        // connect is asynchronous, so ranging begins only inside onServiceReady.
        this.beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                // stopDetection may clear the region before the service connects, in which case
                // ranging is skipped here.
                if (rangingRegion == null) {
                    return ;
                }

                beaconManager.startRanging(rangingRegion);
            }
        });
    }

    public void stopDetection() {

        // Returns early when nothing was started, so a second call does nothing.
        if (this.rangingRegion == null) {
            return ;
        }
        L2.d("Stop ranging for UUID: %s", this.rangingRegion.getProximityUUID());

        this.beaconManager.stopRanging(this.rangingRegion);
        // Releases the service connection that startDetectionForKitInfo made.
        this.beaconManager.disconnect();
        BeaconsManager.getInstance(this.context).externalRangingStopForUUID(this.rangingRegion.getProximityUUID());
        this.rangingRegion = null;
    }

    //-----------------------------------
    // Kit utils
    //-----------------------------------

    //************************************************
    // IS BEACON KIT
    //************************************************
    private Boolean isKitBeacon(Beacon beacon){
        // Re-reads and parses the kitInfo array on each call; returns true at the first entry
        // whose Major and Minor equal the beacon's, and false when none match or the JSON cannot
        // be read.
        try{
            JSONObject beaconObject;
            JSONArray beaconObjects = this.kitInfo.getJSONArray("AuthenticationBeacons");
            for (int j = 0; j < beaconObjects.length(); j++) {
                beaconObject = beaconObjects.getJSONObject(j);
                BeaconInfo kitBeacon = new BeaconInfo();
                kitBeacon.fillFromJsonObject(beaconObject);
                if(beacon.getMajor() == kitBeacon.Major && beacon.getMinor() == kitBeacon.Minor){
                    return true;
                }
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        return false;
    }

    //-----------------------------------
    // Average
    //-----------------------------------

    public void beginGroupCallback() {
        // Does nothing if a timer already exists, so repeated calls do not stack timers; the zero
        // delay reports a first average immediately with whatever is queued, which is 0 when
        // nothing is.
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run () {
                    // Runs on the Timer's own background thread, not the ranging listener's
                    // thread.
                    callBackAverageInGroup();
                }
            }, 0, this.groupDuration_1ms);
        }
    }

    public void stopGroupCallback() {
        synchronized (this.groupBeacons) {
            this.groupBeacons.clear();
        }
        if (this.timer != null) {
            this.timer.cancel();
            // Nulling lets beginGroupCallback create a new timer, because a cancelled Timer cannot
            // be scheduled again.
            this.timer = null;
        }
    }

    private void callBackAverageInGroup(){
        synchronized (this.groupBeacons){
            // Integer mean of the queued RSSIs, for example -60 and -71 sum to -131, and -131 / 2
            // truncates to -65; an empty list keeps the sum at 0 and reports 0 without dividing.
            int rssi = 0;
            for (Beacon beacon : this.groupBeacons){
                rssi += beacon.getRssi();
            }
            if (this.callBack != null){
                this.callBack.averageBeaconInGroup(rssi != 0 ? rssi / this.groupBeacons.size() : rssi);
            }
            // Clearing inside the same lock means a beacon that arrives during the sum waits and
            // lands in the next window instead of being dropped uncounted.
            this.groupBeacons.clear();
        }
    }

    //-----------------------------------
    // Table
    //-----------------------------------
    public int getPercentageOfProximity(int rssi) {
        // Maps RSSI in dBm to a score: 0 means no reading, -20 or stronger gives 100, each band
        // down to -40 gives a fixed step from 99 to 96, and each 5 dB band below that interpolates
        // between its two scores.
        int result = 0;
        int lowerBoundRssi;
        int upperBoundRssi;
        int lowerBoundResult;
        int upperBoundResult;

        // Zero must be tested before the >= -20 branch, otherwise an empty average would score
        // 100.
        if (rssi == 0) {
            return 0;
        }
        if (rssi >= -20) {
            return 100;
        }
        if (rssi <= -21 && rssi >= -25) {
            return 99;
        }
        if (rssi <= -26 && rssi >= -30) {
            return 98;
        }
        if (rssi <= -31 && rssi >= -35) {
            return 97;
        }
        if (rssi <= -36 && rssi >= -40) {
            return 96;
        }

        if (rssi <= -41 && rssi >= -45) {
            lowerBoundRssi = -45;
            upperBoundRssi = -41;
            lowerBoundResult = 93;
            upperBoundResult = 95;
        } else if (rssi <= -46 && rssi >= -50) {
            lowerBoundRssi = -50;
            upperBoundRssi = -46;
            lowerBoundResult = 90;
            upperBoundResult = 92;
        } else if (rssi <= -51 && rssi >= -55) {
            lowerBoundRssi = -55;
            upperBoundRssi = -51;
            lowerBoundResult = 88;
            upperBoundResult = 89;
        } else if (rssi <= -56 && rssi >= -60) {
            lowerBoundRssi = -60;
            upperBoundRssi = -56;
            lowerBoundResult = 85;
            upperBoundResult = 87;
        } else if (rssi <= -61 && rssi >= -65) {
            lowerBoundRssi = -65;
            upperBoundRssi = -61;
            lowerBoundResult = 70;
            upperBoundResult = 84;
        } else if (rssi <= -66 && rssi >= -70) {
            lowerBoundRssi = -70;
            upperBoundRssi = -66;
            lowerBoundResult = 60;
            upperBoundResult = 69;
        } else if (rssi <= -71 && rssi >= -75) {
            lowerBoundRssi = -75;
            upperBoundRssi = -71;
            lowerBoundResult = 50;
            upperBoundResult = 59;
        } else if (rssi <= -76 && rssi >= -80) {
            lowerBoundRssi = -80;
            upperBoundRssi = -76;
            lowerBoundResult = 40;
            upperBoundResult = 49;
        } else if (rssi <= -81 && rssi >= -85) {
            lowerBoundRssi = -85;
            upperBoundRssi = -81;
            lowerBoundResult = 30;
            upperBoundResult = 39;
        } else if (rssi <= -86 && rssi >= -90) {
            lowerBoundRssi = -90;
            upperBoundRssi = -86;
            lowerBoundResult = 20;
            upperBoundResult = 29;
        } else if (rssi <= -91 && rssi >= -95) {
            lowerBoundRssi = -95;
            upperBoundRssi = -91;
            lowerBoundResult = 10;
            upperBoundResult = 19;
        } else {
            lowerBoundRssi = -100;
            upperBoundRssi = -96;
            lowerBoundResult = 0;
            upperBoundResult = 9;
        }

        // Only the first clamp can apply, for readings below -100 in the last band; in every other
        // case rssi already lies within the chosen bounds.
        if (rssi < lowerBoundRssi) {
            result = lowerBoundResult;
        } else if (rssi > upperBoundRssi) {
            result = upperBoundResult;
        } else {
            // Integer interpolation, for example -43 in the -45..-41 band gives 93 + 2 * 2 / 4 =
            // 94, and -63 in the -65..-61 band gives 70 + 14 * 2 / 4 = 77.
            result = lowerBoundResult + ((upperBoundResult - lowerBoundResult) * (rssi - lowerBoundRssi) / (upperBoundRssi - lowerBoundRssi));
        }
        return result;
    }
}

// Stand-in for the Estimote beacon SDK (a device SDK, not served here). It hands on to the real
// AltBeacon library: ranging a region ranges its UUID through AltBeacon under the region's
// identifier, and each AltBeacon reading for that identifier reaches the ranging listener as an
// Estimote-shaped Beacon (UUID, major, minor, rssi).
package com.estimote.coresdk.service;

import android.content.Context;
import android.os.RemoteException;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {
    public interface BeaconRangingListener {
        void onBeaconsDiscovered(BeaconRegion beaconRegion, List<Beacon> detectedBeacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private final org.altbeacon.beacon.BeaconManager altBeacon;
    private BeaconRangingListener rangingListener;
    private BeaconRegion rangedRegion;

    private final RangeNotifier notifier = (beacons, region) -> {
        BeaconRegion ranged = rangedRegion;
        if (ranged == null || rangingListener == null || !ranged.getIdentifier().equals(region.getUniqueId())) {
            return;
        }
        List<Beacon> found = new ArrayList<>();
        for (org.altbeacon.beacon.Beacon beacon : beacons) {
            if (beacon.getId1().toUuid().equals(ranged.getProximityUUID())) {
                found.add(new Beacon(beacon.getId2().toInt(), beacon.getId3().toInt(), beacon.getRssi()));
            }
        }
        rangingListener.onBeaconsDiscovered(ranged, found);
    };

    public BeaconManager(Context context) {
        altBeacon = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(context);
    }

    public void setRangingListener(BeaconRangingListener listener) {
        rangingListener = listener;
    }

    /** AltBeacon needs no service binding of its own, so the service is ready at once. */
    public void connect(ServiceReadyCallback callback) {
        callback.onServiceReady();
    }

    /** Nothing was bound by connect, so there is nothing to release. */
    public void disconnect() {
    }

    public void startRanging(BeaconRegion region) {
        rangedRegion = region;
        altBeacon.addRangeNotifier(notifier);
        try {
            altBeacon.startRangingBeaconsInRegion(toAltBeacon(region));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stopRanging(BeaconRegion region) {
        altBeacon.removeRangeNotifier(notifier);
        rangedRegion = null;
        try {
            altBeacon.stopRangingBeaconsInRegion(toAltBeacon(region));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static Region toAltBeacon(BeaconRegion region) {
        return new Region(region.getIdentifier(), Identifier.fromUuid(region.getProximityUUID()), null, null);
    }
}

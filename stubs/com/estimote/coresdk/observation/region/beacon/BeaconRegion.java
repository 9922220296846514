// Stand-in for the Estimote beacon SDK (a device SDK, not served here): the region to range, named
// by an identifier and a proximity UUID.
package com.estimote.coresdk.observation.region.beacon;

import java.util.UUID;

/** The app ranges whole UUIDs: it passes no major or minor. */
public class BeaconRegion {
    private final String identifier;
    private final UUID proximityUUID;

    public BeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
    }

    public String getIdentifier() {
        return identifier;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }
}

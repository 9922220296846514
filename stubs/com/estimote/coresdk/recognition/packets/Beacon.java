// Stand-in for the Estimote beacon SDK (a device SDK, not served here): one ranged beacon as the
// stand-in BeaconManager reports it, made from an AltBeacon reading.
package com.estimote.coresdk.recognition.packets;

public class Beacon {
    private final int major;
    private final int minor;
    private final int rssi;

    public Beacon(int major, int minor, int rssi) {
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }
}

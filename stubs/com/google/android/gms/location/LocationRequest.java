// Stand-in for Google Play services (a host program on the phone, absent here): how often updates
// may come (as often as the fastest interval allows).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long fastestInterval = 10000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** The app ends its scans itself, after the same time. */
    public LocationRequest setExpirationDuration(long millis) {
        return this;
    }
}

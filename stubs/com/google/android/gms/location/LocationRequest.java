// Stand-in for Google Play services (a host program on the phone, absent here): how often updates are wanted, and for how long.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 10000;
    long expirationDuration = Long.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        expirationDuration = millis;
        return this;
    }
}

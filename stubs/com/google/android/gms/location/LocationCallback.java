// Stand-in for Google Play services (a host program on the phone, absent here): base of the app's location receiver.
package com.google.android.gms.location;

public abstract class LocationCallback {
}

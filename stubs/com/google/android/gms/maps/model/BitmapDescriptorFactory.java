// Stand-in for Google Play services (a host program on the phone, absent here): marker icons from the app's drawables.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

// Stand-in for Google Play services (a host program on the phone, absent here): a camera move.
package com.google.android.gms.maps;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}

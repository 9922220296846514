// Stand-in for Google Play services (a host program on the phone, absent here): the map's controls; the plain map has none to show.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}

// Stand-in for Google Play services (a host program on the phone, absent here): a marker on the map.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final MarkerOptions options;
    private final Consumer<Marker> onRemove;

    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.accept(this);
    }

    public String getTitle() {
        return options.title;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public float getRotation() {
        return options.rotation;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }
}

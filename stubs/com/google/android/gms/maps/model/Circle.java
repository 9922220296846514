// Stand-in for Google Play services (a host program on the phone, absent here): a circle on the map, its radius in metres.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }

    public int getFillColor() {
        return options.fillColor;
    }
}

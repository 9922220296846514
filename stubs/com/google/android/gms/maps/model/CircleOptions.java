// Stand-in for Google Play services (a host program on the phone, absent here): how a circle looks and where it stands.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}

// Stand-in for Google Play services (a host program on the phone, absent here): camera moves, as
// the camera position they lead to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(new CameraPosition(target, zoom));
    }

    /** The largest zoom at which the bounds fit in width x height less the padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double latSpan = GoogleMap.mercator(bounds.northeast.latitude) - GoogleMap.mercator(bounds.southwest.latitude);
        double pixelsPerDegree = Math.min((width - 2.0 * padding) / lngSpan, (height - 2.0 * padding) / latSpan);
        float zoom = (float) Math.min(21, Math.max(0, Math.log(pixelsPerDegree * 360 / 256) / Math.log(2)));
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), zoom));
    }
}

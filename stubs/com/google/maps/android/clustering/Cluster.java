// Stand-in for the Maps utility library, part of the Google Play services stand-in (the host is absent here): items that stand close together at the current zoom.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}

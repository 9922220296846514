// Stand-in for the Maps utility library, part of the Google Play services stand-in (the host is absent here): an item to place on the map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}

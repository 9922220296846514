// Stand-in for the Maps utility library, part of the Google Play services stand-in (the host is
// absent here): puts clusters on the map, each as one marker titled with its size, or, where
// shouldRenderAsCluster says no, as one marker per item set up by onBeforeClusterItemRendered.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private final Map<Marker, T> itemMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected int getColor(int clusterSize) {
        return 0xFF0099CC;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 1;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    public void render(Collection<? extends Cluster<T>> clusters) {
        clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                clusterMarkers.put(map.addMarker(new MarkerOptions().position(cluster.getPosition()).title(String.valueOf(cluster.getSize()))), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition()).title(item.getTitle());
                    onBeforeClusterItemRendered(item, options);
                    itemMarkers.put(map.addMarker(options), item);
                }
            }
        }
    }

    public void clear() {
        for (Marker marker : clusterMarkers.keySet()) {
            marker.remove();
        }
        for (Marker marker : itemMarkers.keySet()) {
            marker.remove();
        }
        clusterMarkers.clear();
        itemMarkers.clear();
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }
}

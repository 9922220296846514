// Stand-in for the Maps utility library, part of the Google Play services stand-in (the host is
// absent here): keeps the items, and on cluster() groups those that fall in the same 64-pixel cell
// at the camera's zoom and has its renderer put them on the map. It takes the map's marker clicks
// (a cluster's click goes to the cluster listener), info-window clicks (to the item listener) and
// camera-idle events (which cluster again).
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    /**
     * No renderer is made here, so cluster() needs setRenderer first, whereas the library's
     * constructor sets up a default renderer.
     */
    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        if (this.renderer != null) {
            this.renderer.clear();
        }
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Clustering runs on the calling thread and renders before returning, whereas the library
     * clusters in a background task and renders later.
     */
    public void cluster() {
        double cellDegrees = 64 / (256 * Math.pow(2, map.getCameraPosition().zoom) / 360);
        Map<String, StaticCluster<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            String cell = Math.floor(p.longitude / cellDegrees) + ":" + Math.floor(p.latitude / cellDegrees);
            StaticCluster<T> cluster = cells.get(cell);
            if (cluster == null) {
                cells.put(cell, cluster = new StaticCluster<>());
            }
            cluster.items.add(item);
        }
        renderer.render(cells.values());
    }

    @Override
    public void onCameraIdle() {
        if (renderer != null) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only clusters are reported here; the library also passes clicks on single items to an
        // item click listener.
        Cluster<T> cluster = renderer == null ? null : renderer.getCluster(marker);
        return cluster != null && clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        T item = renderer == null ? null : renderer.getClusterItem(marker);
        if (item != null && itemInfoWindowClickListener != null) {
            itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    public static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        final List<T> items = new ArrayList<>();

        public LatLng getPosition() {
            double lat = 0, lng = 0;
            for (T item : items) {
                lat += item.getPosition().latitude / items.size();
                lng += item.getPosition().longitude / items.size();
            }
            return new LatLng(lat, lng);
        }

        public Collection<T> getItems() {
            return items;
        }

        public int getSize() {
            return items.size();
        }
    }
}

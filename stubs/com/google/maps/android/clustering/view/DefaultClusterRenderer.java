// Stand-in for the Maps utility library, part of the Google Play services stand-in (the host is
// absent here): puts clusters on the map, each as one marker titled with its size and drawn as a
// disc in getColor(size) with the size on it, or, where shouldRenderAsCluster says no, as one
// marker per item set up by onBeforeClusterItemRendered.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    /** The side of the app's kit markers, in dp. */
    private static final int MARKER_SIDE = 32;

    private final Context context;
    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private final Map<Marker, T> itemMarkers = new HashMap<>();

    /**
     * This stub ignores the cluster manager, which the library keeps and uses.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.context = context;
        this.map = map;
    }

    protected int getColor(int clusterSize) {
        // One fixed colour for every size here; the library's hue varies with size.
        return 0xFF0099CC;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Two items make a cluster here; the library's default minimum is four.
        return cluster.getSize() > 1;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    public void render(Collection<? extends Cluster<T>> clusters) {
        clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition()).title(String.valueOf(cluster.getSize()));
                clusterMarkers.put(map.addMarker(options.icon(BitmapDescriptorFactory.fromBitmap(clusterIcon(cluster.getSize())))), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition()).title(item.getTitle());
                    onBeforeClusterItemRendered(item, options);
                    itemMarkers.put(map.addMarker(options), item);
                }
            }
        }
    }

    private Bitmap clusterIcon(int size) {
        int side = Math.round(MARKER_SIDE * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getColor(size));
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(side / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The exact count is drawn; the library shows labels such as 10+ from ten up.
        canvas.drawText(String.valueOf(size), side / 2f, side / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        return bitmap;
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

// Stand-in for Google Play services (a host program on the phone, absent here): the map. It keeps
// its camera and listeners, and shows its markers and circles plainly, as child views of a grey
// ground placed in a Web Mercator projection: each marker is a clickable image titled with its
// title (tagged with its Marker), each circle a disc (tagged with its Circle); a marker click that
// the listener leaves unhandled opens its info window, whose click is reported in turn.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final MapCanvas view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(Context context) {
        view = new MapCanvas(context);
    }

    static double mercator(double latitude) {
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
    }

    /**
     * The type is ignored and the ground is always plain grey, whereas Google Maps draws the tiles
     * of the chosen map type.
     */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options, this::removeMarker);
        ImageView icon = new ImageView(view.getContext());
        if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
            icon.setImageBitmap(marker.getIcon().getBitmap());
        } else if (marker.getIcon() != null) {
            icon.setImageResource(marker.getIcon().getResourceId());
        }
        icon.setRotation(marker.getRotation());
        icon.setContentDescription(marker.getTitle());
        icon.setTag(marker);
        // A click that the listener leaves unhandled only opens the info window here, whereas
        // Google Maps also moves the camera to the marker.
        icon.setOnClickListener(v -> {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                showInfoWindow(marker);
            }
        });
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(circle.getFillColor());
        View area = new View(view.getContext());
        area.setBackground(disc);
        area.setTag(circle);
        view.addView(area, 0);
        return circle;
    }

    /** Removes a marker, with its info window. */
    private void removeMarker(Marker marker) {
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            if (view.getChildAt(i).getTag() == marker) {
                view.removeViewAt(i);
            }
        }
    }

    public void clear() {
        view.removeAllViews();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.requestLayout();
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The duration is ignored: the camera jumps, and onFinish runs before this returns, whereas
     * Google Maps animates over the duration and calls onFinish when the move ends.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Each call adds another window, and no earlier one is hidden, whereas Google Maps shows at
     * most one info window at a time. The adapter's view is also added as a live view, where
     * Google Maps draws it as a still image.
     */
    private void showInfoWindow(final Marker marker) {
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null) {
                TextView title = new TextView(view.getContext());
                title.setText(marker.getTitle());
                contents = title;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(8, 8, 8, 8);
            frame.addView(contents);
            window = frame;
        }
        window.setTag(marker);
        window.setTag(INFO_WINDOW_KEY, Boolean.TRUE);
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private static final int INFO_WINDOW_KEY = 0x7f0e0001;

    class MapCanvas extends FrameLayout {
        MapCanvas(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        }

        private double scale() {
            return 256 * Math.pow(2, camera.zoom) / 360;
        }

        private int x(LatLng point) {
            return (int) (getWidth() / 2.0 + (point.longitude - camera.target.longitude) * scale());
        }

        private int y(LatLng point) {
            return (int) (getHeight() / 2.0 + (mercator(camera.target.latitude) - mercator(point.latitude)) * scale());
        }

        /** Circles are sized to their radius; markers are centred on their point, info windows above. */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getTag() instanceof Circle) {
                    Circle circle = (Circle) child.getTag();
                    int r = (int) (circle.getRadius() / (111320 * Math.cos(Math.toRadians(circle.getCenter().latitude))) * scale());
                    child.layout(x(circle.getCenter()) - r, y(circle.getCenter()) - r, x(circle.getCenter()) + r, y(circle.getCenter()) + r);
                    continue;
                }
                LatLng position = ((Marker) child.getTag()).getPosition();
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                int cy = child.getTag(INFO_WINDOW_KEY) == null ? y(position) : y(position) - h;
                child.layout(x(position) - w / 2, cy - h / 2, x(position) - w / 2 + w, cy - h / 2 + h);
            }
        }
    }
}

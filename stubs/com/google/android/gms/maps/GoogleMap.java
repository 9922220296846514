// Stand-in for Google Play services (a host program on the phone, absent here): the map. It keeps
// its markers, circles, camera and listeners, and draws them plainly on a grey ground in a Web
// Mercator projection: each marker is a clickable image titled with its title; a marker click
// that the listener leaves unhandled opens its info window, whose click is reported in turn.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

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
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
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
        markers.add(marker);
        ImageView icon = new ImageView(view.getContext());
        if (marker.getIcon() != null) {
            icon.setImageResource(marker.getIcon().getResourceId());
        }
        icon.setRotation(marker.getRotation());
        icon.setContentDescription(marker.getTitle());
        icon.setTag(marker);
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
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    /** Removes a marker, with its info window. */
    private void removeMarker(Marker marker) {
        markers.remove(marker);
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            if (view.getChildAt(i).getTag() == marker) {
                view.removeViewAt(i);
            }
        }
    }

    public void clear() {
        markers.clear();
        circles.clear();
        view.removeAllViews();
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.requestLayout();
        view.invalidate();
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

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
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapCanvas(Context context) {
            super(context);
            setWillNotDraw(false);
            setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        }

        private double scale() {
            return 256 * Math.pow(2, camera.zoom) / 360;
        }

        private float x(LatLng point) {
            return (float) (getWidth() / 2.0 + (point.longitude - camera.target.longitude) * scale());
        }

        private float y(LatLng point) {
            return (float) (getHeight() / 2.0 + (mercator(camera.target.latitude) - mercator(point.latitude)) * scale());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LatLng position = ((Marker) child.getTag()).getPosition();
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                int cx = (int) x(position);
                // A marker is centred on its point; its info window stands above it.
                int cy = child.getTag(INFO_WINDOW_KEY) == null ? (int) y(position) : (int) y(position) - h;
                child.layout(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Circle circle : circles) {
                double metresPerDegree = 111320 * Math.cos(Math.toRadians(circle.getCenter().latitude));
                paint.setColor(circle.getFillColor());
                canvas.drawCircle(x(circle.getCenter()), y(circle.getCenter()), (float) (circle.getRadius() / metresPerDegree * scale()), paint);
            }
        }
    }
}

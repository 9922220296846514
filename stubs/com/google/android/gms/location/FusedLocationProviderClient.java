// Stand-in for Google Play services (a host program on the phone, absent here): the fused location
// client, handing on to android.location.LocationManager. The current and the last location are
// the newest fix the phone's providers hold; updates come from the GPS provider.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Priority and token are ignored, and a cached fix is returned, whereas Play services tries to
     * obtain a fresh fix.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        return getLastLocation();
    }

    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return new Task<>(newest, null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        android.location.LocationListener forward = listener::onLocationChanged;
        // The request's interval and priority are ignored: only fastestInterval is used, as the
        // minimum time, with no minimum distance.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval, 0, forward, looper);
        listeners.put(listener, forward);
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }
}

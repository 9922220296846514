/*
 * Serves location fixes to the app from one shared instance backed by the fused location provider.
 * Callers that want a single answer use getCurrentLocation, which falls back to
 * getLastKnownLocation and replies through the onLocationListener interface. Callers of
 * getLocationForObject have their ILocationCallbacks collected in a list. That list is answered at
 * once from a fresh enough cached fix, or else a scan of up to ten seconds starts on the main
 * looper. onLocationChanged ends the scan early on a fix of 15 m or better, and scanExpired ends
 * it otherwise with the most accurate fix gathered. Every such answer goes through
 * callbackQueries, which empties the list and clears the waiting flag so the next request can scan
 * again.
 */
package ca.vallania.gpsiris.services.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.vallania.gpsiris.GpsIrisService;
import ca.vallania.gpsiris.services.callbacks.ILocationCallback;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.michaelflisar.lumberjack.L2;

import java.util.ArrayList;
import java.util.Date;

/**
 * The instance itself is registered for updates in startLocationUpdate and removed in
 * stopLocationUpdates, so scan fixes arrive in onLocationChanged.
 */
public class LocationHelper extends LocationCallback implements LocationListener {

    /**
     * Request code passed with the permission request; the activity's permission result handler
     * receives it back to recognise this request.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION = 5141;

    /**
     * In milliseconds; used both as the timeout delay and as the request's expiration, so the
     * provider and the timeout stop together.
     */
    private static final int LOCATION_SCAN_MAX_DURATION = 10 * 1000; //10 seconds

    /**
     * One token source shared by every getCurrentLocation call.
     */
    private final CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

    /**
     * Shared by both getInstance overloads, so whichever is called first fixes the context; later
     * calls ignore their argument.
     */
    private static LocationHelper mInstance;

    private FusedLocationProviderClient fusedLocationProviderClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    private LocationManager locationManager;
    /**
     * Written only by the one-shot lookups (getCurrentLocation, getLastKnownLocation); fixes
     * gathered by a scan don't update it, yet getLocationForObject reads it as its cache.
     */
    private Location lastKnownLocation;
    private Context mContext;

    /**
     * Set true at the end of the constructor; the two flags below start false.
     */
    private Boolean isConnected = false;
    /**
     * True only while updates are registered with the provider, between startLocationUpdate and
     * stopLocationUpdates.
     */
    private Boolean isUpdatingLocation = isConnected;
    /**
     * True from the start of a scan until callbackQueries answers the list.
     */
    private Boolean isWaitingForLocation = isConnected;
    /**
     * Fixes received during the current scan; a new list is made at each scan start.
     */
    private ArrayList<Location> lastLocations;
    /**
     * Callbacks waiting for the next answer; cleared after each answer.
     */
    private ArrayList<ILocationCallback> callbackList;

    private Handler getLocationHandler;
    private Handler timeoutHandler;

    public static LocationHelper getInstance(GpsIrisService svc)
    {
        if (mInstance == null)
        {
            mInstance = new LocationHelper(svc);
        }
        return mInstance;
    }

    public static LocationHelper getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new LocationHelper(context);
        }
        return mInstance;
    }

    // Builds the helper from the service's application context
    public LocationHelper(GpsIrisService svc) {
        this(svc.getApplicationContext());
    }

    public LocationHelper(Context context) {
        mContext = context;
        callbackList = new ArrayList<ILocationCallback>();

        // Always taken, because the field is still false when the constructor body runs.
        if(!isConnected) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            settingsClient = LocationServices.getSettingsClient(context);

            // High accuracy, updates every 10 s normally and no faster than every 2 s.
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10 * 1000); // 10 seconds - default
            locationRequest.setFastestInterval(2 * 1000); // 2 seconds - fastest

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            locationSettingsRequest  = builder.build();
            builder.setAlwaysShow(true);
            isConnected = true;
        }
    }

    /**
     * Asks only for fine location and only when isAuthorized is false; the result comes back
     * asynchronously to the activity.
     */
    public void requestAuthorization(Activity activity) {
        if (!isAuthorized()) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_LOCATION);
        }
    }

    /**
     * Needs a context and both coarse and fine permissions granted; either one missing gives
     * false.
     */
    public boolean isAuthorized() {
        return !(mContext == null) &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Does no permission check itself; with a null listener the result is dropped and no fallback
     * runs.
     */
    public void getCurrentLocation(final onLocationListener locationListener) {
        fusedLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken()).addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                // A failed task or a null fix both fall back to the last known location.
                if (task.isSuccessful()) {
                     // Request location succeeded, using location
                     Location location = task.getResult();
                     if (locationListener != null) {
                         if (location != null) {
                             // Remember the last location retrieved.
                             lastKnownLocation = location;

                             locationListener.onSuccess(location);
                         } else {
                             // try to get the last known location
                             getLastKnownLocation(locationListener);
                         }
                     }
                } else {
                    // Request location failed, using getLastLocation()
                    if (locationListener != null) {
                        // try to get the last known location
                        getLastKnownLocation(locationListener);
                    }
                }
            }
        });
    }
    
    public void getLastKnownLocation(final onLocationListener locationListener) {
        // Without permission it returns without calling the listener, so the caller gets neither
        // onSuccess nor onError.
        if (!isAuthorized()) {
            return;
        }

        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                if (task.isSuccessful()) {
                    // Request location succeeded, using location
                    Location location = task.getResult()  ;
                    if (locationListener != null) {
                        if (location != null) {
                            // Remember the last location retrieved.
                            lastKnownLocation = location;
                            
                            locationListener.onSuccess(location);
                        } else {
                            // A successful task with no fix is turned into an error for the
                            // listener.
                            Exception exception = new Exception("Unable to get current location. Please check your connection.");
                            locationListener.onError(exception);
                        }
                    }
                } else {
                    // Request location failed, report the error
                    Exception exception = task.getException();
                    if (locationListener != null) {
                        locationListener.onError(exception);
                    }

                }
            }
        });
    }



    public interface onLocationListener {
        void onSuccess(Location location);
        void onError(Exception error);
    }

    
    
    /*
       Exposes a function to a component to retrieve a location for larger scope objects.
     */
    public void getLocationForObject(ILocationCallback callback) {
        L2.d("[LocationHelper] getLocationForObject");
        // A null callback isn't queued, but the lookup still runs for any already queued.
        if (callback != null) {
            this.callbackList.add(callback);
        }

        // For example, without permission every queued callback gets onError right away.
        if (!isConnected || !isAuthorized()) {
              // Directly send back a null result to the callbacks.
              callbackQueries(null);
              return;
        }

        // Do we have a recent enough location already ?
        boolean validLastLocation = false;
        // Skipped while a scan runs, so callers arriving mid-scan are only queued and answered
        // with the scan's result.
        if (!isWaitingForLocation && lastKnownLocation != null) {
            // Treated as seconds, since it is multiplied by 1000 below.
            double timeLocationValid = ApplicationParameters.getLocationValidTime_1s(mContext);

            // A faster-moving last fix uses the moving validity time in place of the normal one.
            if(lastKnownLocation.getSpeed() > ApplicationParameters.getMovingLocationSpeed_1mps(mContext)) {
               timeLocationValid = ApplicationParameters.getMovingLocationValidTime_1s(mContext);
            }

            long duration = new Date().getTime() - lastKnownLocation.getTime();
            // For example, with 30 s validity a fix 20,000 ms old passes (20000 <= 30000), while
            // one 45,000 ms old starts a scan.
            if (duration <= timeLocationValid * 1000) {
                validLastLocation = true;
            }
        }

        if (validLastLocation) {
            // Call back immediately
            L2.d("Returning the last know location. %s", lastKnownLocation);
            callbackQueries(lastKnownLocation);
        } else if (!isWaitingForLocation) {
            // Start a scan; the callbacks are answered when a result arrives or the scan expires
            isWaitingForLocation = true;
            // Start each scan with an empty list so fixes from an earlier scan can't be chosen.
            lastLocations = new ArrayList<>();

            // Posted to the main looper so the update request runs on the main thread, where the
            // updates are also delivered.
            getLocationHandler = new Handler(Looper.getMainLooper());
            getLocationHandler.post(new Runnable(){
                @Override
                public void run() {
                    startLocationUpdate();
                }
            });
            // A scan that finishes early on an accurate fix cancels this timeout, so it can't end
            // a later scan. scanExpired also checks isUpdatingLocation.
            timeoutHandler = new Handler(Looper.getMainLooper());
            // Fires 10 s after the scan starts unless onLocationChanged removes it first.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanExpired();
                }
            }, LOCATION_SCAN_MAX_DURATION);
        }
    }

    private void scanExpired() {
        L2.d("[LocationHelper] Scan expired.");

        // Returns when the scan already ended early or never started updates, so the list isn't
        // answered twice.
        if (!isUpdatingLocation) {
            return;
        }
        stopLocationUpdates();

        // Pick the most accurate location of the scan
        Location locationScanResult = null;
        Location bestLocation = null;
        // Smallest accuracy radius wins: fixes of 40, 22 and 18 m give the 18 m one; an empty list
        // leaves null and every callback gets onError.
        for(Location loc : lastLocations) {
            if (bestLocation == null || loc.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = loc;
            }
        }
        if (bestLocation != null) {
            // Return the bestLocation of the scan
            L2.d("[LocationHelper] Scan expired - bestLocation Lat:%s Long:%s Accuracy:%s Time:%s", bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy(), bestLocation.getTime());

            locationScanResult = bestLocation;
        }
        callbackQueries(locationScanResult);
     }

    /**
     * Sends the same fix, or onError for null, to each queued callback, then resets for the next
     * request.
     */
    private void callbackQueries(Location location) {

        try {
            // An exception from one callback ends the loop, so callbacks after it in the list get
            // no answer, though the list is still cleared below.
            for(ILocationCallback callback : callbackList) {
                if (location != null) {
                    L2.d("[LocationHelper] CallBack with location: %s", location.toString());
                    callback.onResult(location);
                } else {
                    L2.d("[LocationHelper] No location found. No scan result and the lastKnownLocation was null.");
                    callback.onError();
                }
            }
        } catch (Exception e) {
            L2.d("Error sending back to location : %s",e.getMessage());
        }

        // Both resets happen even when a callback threw, so a new request can start a fresh scan.
        isWaitingForLocation = false;
        callbackList.clear();
    }

    /* LOCATION UPDATES -----------------------------------------------------------------------------------------------------------------*/
    /**
     * Google API call back for location updates.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Fixes arriving when no scan is waiting are ignored.
        if (isWaitingForLocation) {
            L2.d("[LocationHelper] onLocationChanged Lat:%s Long:%s Accuracy:%s Time:%s Provider:%s",
                    location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime(),
                    location.getProvider());

            lastLocations.add(location);

            // For example, a 12.5 m fix ends the scan at once, while a 16 m fix is only kept for
            // scanExpired.
            if (location.getAccuracy() <= 15.f)
            {
                // Cancels the pending timeout so it can't end a later scan.
                timeoutHandler.removeCallbacksAndMessages(null);
                stopLocationUpdates();
                callbackQueries(location);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdate() {
        // Guards against registering this listener twice.
        if (isUpdatingLocation) {
            return;
        }
        
        try {
            // The expiration is set on the shared request each time, just before registering.
            locationRequest.setExpirationDuration(LOCATION_SCAN_MAX_DURATION);
            // On a SecurityException callbackQueries answers the queue, and the pending timeout
            // later finds isUpdatingLocation false and returns.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Location not enabled or we don't have permissions.
            callbackQueries(null);
            return;
        }


        L2.d("[LocationHelper] started LocationUpdate.");
        isUpdatingLocation = true;

    }

    private void stopLocationUpdates() {
        // Stopping twice, or with nothing registered, is a no-op.
        if (!isConnected || !isUpdatingLocation) {
            return;
        }

        // Disconnect all the updates to the location manager
        L2.d("[LocationHelper] Stopping location updates.");

        fusedLocationProviderClient.removeLocationUpdates(this);

        isUpdatingLocation = false;

    }


}

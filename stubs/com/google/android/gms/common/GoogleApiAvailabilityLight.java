// Stand-in for Google Play services (a host program on the phone, absent here): the stand-in host is present, so the services are always available.
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;

public class GoogleApiAvailabilityLight {
    private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
        return null;
    }
}

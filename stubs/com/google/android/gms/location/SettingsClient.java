// Stand-in for Google Play services (a host program on the phone, absent here): the location settings client; the app makes one and calls nothing on it.
package com.google.android.gms.location;

public class SettingsClient {
}

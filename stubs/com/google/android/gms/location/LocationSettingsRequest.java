// Stand-in for Google Play services (a host program on the phone, absent here): the settings a request needs; the stand-in checks none.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}

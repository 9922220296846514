// Stand-in for Google Play services (a host program on the phone, absent here): gives the token a call may be cancelled with; the stand-in's calls complete at once, so there
// is nothing to cancel.
package com.google.android.gms.tasks;

public class CancellationTokenSource {
    public CancellationToken getToken() {
        return new CancellationToken();
    }
}

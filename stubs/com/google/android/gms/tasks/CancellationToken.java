// Stand-in for Google Play services (a host program on the phone, absent here): see CancellationTokenSource.
package com.google.android.gms.tasks;

public class CancellationToken {
}

// Stand-in for Google Play services (a host program on the phone, absent here): hears that a Task completed.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

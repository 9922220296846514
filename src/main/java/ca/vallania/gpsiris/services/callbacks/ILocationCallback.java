/*
 * Receives an Android Location on success, or a call with no arguments on error.
 */
package ca.vallania.gpsiris.services.callbacks;

import android.location.Location;

public interface ILocationCallback {
    void onResult(Location location);

    void onError();
}

/*
 * Receives integer RSSI values: a single ranging reading and a group average.
 */
package ca.vallania.gpsiris.services.callbacks;

public interface IKitDetectionCallback {
    void onRangeKit(int rssi);
    void averageBeaconInGroup(int averageRssi);
}

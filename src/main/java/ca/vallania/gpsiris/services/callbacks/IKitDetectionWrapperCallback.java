/*
 * Receives RSSIData for a single ranging reading, for a beacon-group average and for an average
 * RSSI.
 */
package ca.vallania.gpsiris.services.callbacks;

import ca.vallania.gpsiris.services.models.RSSIData;

public interface IKitDetectionWrapperCallback {
    void onRangeKit(RSSIData rssiData);
    void averageBeaconInGroup(RSSIData rssiData);
    void averageRSSI(RSSIData rssiData);
}

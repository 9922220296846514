// Stand-in for the Estimote beacon SDK (a device SDK, not served here). The app calls these for
// each beacon and uses neither result: the stand-in keeps no proximity or accuracy.
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.recognition.packets.Beacon;

public class RegionUtils {
    public static void computeProximity(Beacon beacon) {
    }

    public static void computeAccuracy(Beacon beacon) {
    }
}

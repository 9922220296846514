/*
 * Serves tuning parameters that are stored as one map of doubles under the preferences key
 * "AppParameters". updateApplicationParameters replaces that whole map from a JSON object. Each
 * getter reads the map back from preferences on every call and returns its entry, or, when the key
 * is absent, logs a warning and returns a fixed default.
 */
package ca.vallania.gpsiris.services.utils;

import android.content.Context;

import com.michaelflisar.lumberjack.L2;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationParameters {
    /**
     * The constant is both the map key and the name printed in the warning; the incoming JSON must
     * use the same spelling for a stored value to be returned.
     */
    public static final String StatisticsBlockDuration_1m = "StatisticsBlockDuration_1m";

    /**
     * Deserializes the whole stored map on each call, so a value saved by
     * updateApplicationParameters is returned by the next call; otherwise 30.0.
     */
    public static Double getStatisticsBlockDuration_1m(Context context) {
        String key = "AppParameters";

        HashMap<String,Double> map = new SharedPreferencesHelper(context).getHashMapForKey(key, Double.class);

        // Presence of the key, not a null check, decides between stored value and default; every
        // getter below repeats this pattern with its own key and default.
        if(!map.containsKey(StatisticsBlockDuration_1m)) {
            L2.d("Warning: The default value has been used for the parameter (%s).", StatisticsBlockDuration_1m);

            return 30.0;
        }

        return map.get(StatisticsBlockDuration_1m);
    }

    public static final String WakeCountUpperLimitPerBlock = "WakeCountUpperLimitPerBlock";

    /**
     * Defaults to 15.0, paired with 5.0 for the lower limit below.
     */
    public static Double getWakeCountUpperLimitPerBlock(Context context) {
        String key = "AppParameters";

        HashMap<String,Double> map = new SharedPreferencesHelper(context).getHashMapForKey(key, Double.class);

        if(!map.containsKey(WakeCountUpperLimitPerBlock)) {
            L2.d("Warning: The default value has been used for the parameter (%s).", WakeCountUpperLimitPerBlock);

            return 15.0;
        }

        return map.get(WakeCountUpperLimitPerBlock);
    }

    public static final String WakeCountLowerLimitPerBlock = "WakeCountLowerLimitPerBlock";

    public static Double getWakeCountLowerLimitPerBlock(Context context) {
        String key = "AppParameters";

        HashMap<String,Double> map = new SharedPreferencesHelper(context).getHashMapForKey(key, Double.class);

        if(!map.containsKey(WakeCountLowerLimitPerBlock)) {
            L2.d("Warning: The default value has been used for the parameter (%s).", WakeCountLowerLimitPerBlock);

            return 5.0;
        }

        return map.get(WakeCountLowerLimitPerBlock);
    }

    public static final String SendKitPositionsAndActivitiesEvery_1m = "SendKitPositionsAndActivitiesEvery_1m";

    /**
     * Defaults to 30.0, as do the statistics and target-kit getters below.
     */
    public static Double getSendKitPositionsAndActivitiesEvery_1m(Context context) {
        String key = "AppParameters";

        HashMap<String,Double> map = new SharedPreferencesHelper(context).getHashMapForKey(key, Double.class);

        if(!map.containsKey(SendKitPositionsAndActivitiesEvery_1m)) {
            L2.d("Warning: The default value has been used for the parameter (%s).", SendKitPositionsAndActivitiesEvery_1m);

            return 30.0;
        }

        return map.get(SendKitPositionsAndActivitiesEvery_1m);
    }

    public static final String SendStatisticsEvery_1m = "SendStatisticsEvery_1m";

    public static Double getSendStatisticsEvery_1m(Context context) {
        String key = "AppParameters";

        HashMap<String,Double> map = new SharedPreferencesHelper(context).getHashMapForKey(key, Double.class);

        if(!map.containsKey(SendStatisticsEvery_1m)) {
            L2.d("Warning: The default value has been used for the parameter (%s).", SendStatisticsEvery_1m);

            return 30.0;
        }

        return map.get(SendStatisticsEvery_1m);
    }

    public static final String GetTargetKitsEvery_1m = "GetTargetKitsEvery_1m";

    public static Double getGetTargetKitsEvery_1m(Context context) {
        String key = "AppParameters";

        HashMap<String,Double> map = new SharedPreferencesHelper(context).getHashMapForKey(key, Double.class);

        if(!map.containsKey(GetTargetKitsEvery_1m)) {
            L2.d("Warning: The default value has been used for the parameter (%s).", GetTargetKitsEvery_1m);

            return 30.0;
        }

        return map.get(GetTargetKitsEvery_1m);
    }

    public static final String LocationValidTime_1s = "LocationValidTime_1s";

    /**
     * Defaults to 30.0, the same as the moving variant further down.
     */
    public static Double getLocationValidTime_1s(Context context) {
        String key = "AppParameters";

        HashMap<String,Double> map = new SharedPreferencesHelper(context).getHashMapForKey(key, Double.class);

        if(!map.containsKey(LocationValidTime_1s)) {
            L2.d("Warning: The default value has been used for the parameter (%s).", LocationValidTime_1s);

            return 30.0;
        }

        return map.get(LocationValidTime_1s);
    }

    public static final String MovingLocationSpeed_1mps = "MovingLocationSpeed_1mps";

    /**
     * Defaults to 4.0.
     */
    public static Double getMovingLocationSpeed_1mps(Context context) {
        String key = "AppParameters";

        HashMap<String,Double> map = new SharedPreferencesHelper(context).getHashMapForKey(key, Double.class);

        if(!map.containsKey(MovingLocationSpeed_1mps)) {
            L2.d("Warning: The default value has been used for the parameter (%s).", MovingLocationSpeed_1mps);

            return 4.0;
        }

        return map.get(MovingLocationSpeed_1mps);
    }

    public static final String MovingLocationValidTime_1s = "MovingLocationValidTime_1s";

    public static Double getMovingLocationValidTime_1s(Context context) {
        String key = "AppParameters";

        HashMap<String,Double> map = new SharedPreferencesHelper(context).getHashMapForKey(key, Double.class);

        if(!map.containsKey(MovingLocationValidTime_1s)) {
            L2.d("Warning: The default value has been used for the parameter (%s).", MovingLocationValidTime_1s);

            return 30.0;
        }

        return map.get(MovingLocationValidTime_1s);
    }

    public static final String RangingTakeKitPositionDelay_1s = "RangingTakeKitPositionDelay_1s";

    public static Double getRangingTakeKitPositionDelay_1s(Context context) {
        String key = "AppParameters";

        HashMap<String,Double> map = new SharedPreferencesHelper(context).getHashMapForKey(key, Double.class);

        if(!map.containsKey(RangingTakeKitPositionDelay_1s)) {
            L2.d("Warning: The default value has been used for the parameter (%s).", RangingTakeKitPositionDelay_1s);

            // Default is 30.0 * 60.0 = 1800.0.
            return 30.0 * 60.0;
        }

        return map.get(RangingTakeKitPositionDelay_1s);
    }

    public static final String FilterShortReenterRegionDelay_1s = "FilterShortReenterRegionDelay_1s";

    public static Double getFilterShortReenterRegionDelay_1s(Context context) {
        String key = "AppParameters";

        HashMap<String,Double> map = new SharedPreferencesHelper(context).getHashMapForKey(key, Double.class);

        if(!map.containsKey(FilterShortReenterRegionDelay_1s)) {
            L2.d("Warning: The default value has been used for the parameter (%s).", FilterShortReenterRegionDelay_1s);

            // Default is 2.0 * 60.0 = 120.0.
            return 2.0 * 60.0;
        }

        return map.get(FilterShortReenterRegionDelay_1s);
    }

    public static final String EnterKitRegionRangingEvery_1s = "EnterKitRegionRangingEvery_1s";

    public static Double getEnterKitRegionRangingEvery_1s(Context context) {
        String key = "AppParameters";

        HashMap<String,Double> map = new SharedPreferencesHelper(context).getHashMapForKey(key, Double.class);

        if(!map.containsKey(EnterKitRegionRangingEvery_1s)) {
            L2.d("Warning: The default value has been used for the parameter (%s).", EnterKitRegionRangingEvery_1s);

            // Default is 10.0 * 60.0 = 600.0.
            return 10.0 * 60.0;
        }

        return map.get(EnterKitRegionRangingEvery_1s);
    }

    /**
     * Builds a fresh map and overwrites the stored one, so any parameter missing from this JSON
     * falls back to its getter's default afterwards; keys that no getter asks for are stored too.
     */
    public static void updateApplicationParameters(Context context, JSONObject appParameters) {
        HashMap<String,Double> map = new HashMap<>();

        Iterator<String> iterator = appParameters.keys();
        // A value that getDouble rejects is skipped, and the entries after it are still read.
        while(iterator.hasNext()) {
            String key = iterator.next();
            try {
                // JSONObject.getDouble also coerces a numeric string, so "45" is stored as 45.0.
                Double value = appParameters.getDouble(key);

                map.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // One save after the loop covers all entries; an empty JSON object stores an empty map,
        // which sends every getter back to its default.
        new SharedPreferencesHelper(context).setHashMapForKey("AppParameters", map);
    }
}

/*
 * Counts events in time blocks saved in shared preferences, and moves a crowdsourcing beacon index
 * according to how busy each finished block was. incrementCountForKey loads the whole block list
 * under "AppStatistics". It asks getCurrentStatisticBlock for the open block, which closes an
 * expired block and opens a fresh one as needed. It then bumps one count and writes the whole list
 * back. Closing a block runs verifyBeaconWakeCountLimits, which may move the index stored under
 * "ApplicationStates" by one step, and the next new block copies that index.
 */
package ca.vallania.gpsiris.services.utils;

import ca.vallania.gpsiris.GpsIrisService;
import ca.vallania.gpsiris.services.models.ApplicationStates;
import ca.vallania.gpsiris.services.models.StatisticBlock;

import com.michaelflisar.lumberjack.L2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class StatisticsHelper {

    /**
     * These three keys are seeded with 0 in every new block, and incrementCountForKey relies on
     * that: unboxing a count that is missing from the map throws.
     */
    public static final String BeaconWakeCount = "BeaconWakeCount";
    public static final String GetPositionCount = "GetPositionCount";
    public static final String ServerRequestCount = "ServerRequestCount";


    public static void incrementCountForKey(final GpsIrisService gpsIrisService, final String key)
    {
        // Locks on the interned string literal, so every caller in the process shares one lock and
        // the load, increment and save of the list cannot interleave.
        synchronized ("AppStatistics") {
            SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(gpsIrisService);

            ArrayList<StatisticBlock> statisticBlocks = sharedPreferencesHelper.getArrayListForKey("AppStatistics", StatisticBlock.class);

            StatisticBlock currentStatisticBlock = getCurrentStatisticBlock(gpsIrisService, sharedPreferencesHelper, statisticBlocks);

            Integer value =  currentStatisticBlock.Counts.get(key);
            value++;
            currentStatisticBlock.Counts.put(key, value);
            L2.d("Key:%s NewValue:%d", key, value);

            // The whole list is written back, including any block just appended; older blocks are
            // kept in it.
            sharedPreferencesHelper.setArrayListForKey("AppStatistics", statisticBlocks);
        }
    }

    /**
     * Returns the last block if it is still open, otherwise a new block appended to the passed
     * list; the caller must save the list for a new block to persist.
     */
    private static StatisticBlock getCurrentStatisticBlock(final GpsIrisService gpsIrisService, SharedPreferencesHelper sharedPreferencesHelper, ArrayList<StatisticBlock> statisticBlocks)
    {
        StatisticBlock currentStatisticBlock = null;

        if(statisticBlocks.size() > 0) {
            currentStatisticBlock = statisticBlocks.get(statisticBlocks.size() - 1);
            // The block end is its start plus its duration in minutes converted to ms; e.g. a
            // start of 1,000,000 ms and 15 minutes gives 1,000,000 + 900,000 = 1,900,000.
            final Date endOfBlock = new Date(currentStatisticBlock.Milliseconds + ((int) currentStatisticBlock.BlockDuration_1m * 60 * 1000));

            // End of the current block, we need to push the block
            // stat and create a new one
            if(new Date().after(endOfBlock)) {

                // Runs before the new block reads ApplicationStates below, so an index changed
                // here is the one copied into the new block.
                verifyBeaconWakeCountLimits(gpsIrisService, currentStatisticBlock);

                currentStatisticBlock = null;
            }
        }

        // Create a new block with default values
        if(currentStatisticBlock == null) {
            // With no stored state, the new block records index 0.
            Integer crowdsourcingIndex = 0;
            ApplicationStates currentState = sharedPreferencesHelper.getObjectForKey("ApplicationStates", ApplicationStates.class );
            if(currentState != null) {
                crowdsourcingIndex = currentState.CrowdsourcingBeaconIndex;
            }

            currentStatisticBlock = new StatisticBlock();
            currentStatisticBlock.Milliseconds = new Date().getTime();
            currentStatisticBlock.BlockDuration_1m = ApplicationParameters.getStatisticsBlockDuration_1m(gpsIrisService);
            currentStatisticBlock.CrowdsourcingIndex = crowdsourcingIndex;
            currentStatisticBlock.Counts = new HashMap<String, Integer>();
            currentStatisticBlock.Counts.put(BeaconWakeCount, 0);
            currentStatisticBlock.Counts.put(GetPositionCount, 0);
            currentStatisticBlock.Counts.put(ServerRequestCount, 0);

            statisticBlocks.add(currentStatisticBlock);
        }

        return currentStatisticBlock;
    }

    /**
     * Judges a finished block: a wake count at or above the upper limit steps the index up by one,
     * at or below the lower limit steps it down by one, and anything in between leaves it
     * unchanged.
     */
    private static void verifyBeaconWakeCountLimits(final GpsIrisService gpsIrisService, StatisticBlock lastStatisticBlock)
    {
        Integer beaconWakeCountPerBlock = lastStatisticBlock.Counts.get(BeaconWakeCount);
        if (beaconWakeCountPerBlock >= ApplicationParameters.getWakeCountUpperLimitPerBlock(gpsIrisService)) {
            updateCrowdsourcingBeaconIndex(gpsIrisService, 1);
        }
        else if (beaconWakeCountPerBlock <= ApplicationParameters.getWakeCountLowerLimitPerBlock(gpsIrisService)) {
            updateCrowdsourcingBeaconIndex(gpsIrisService, -1);
        }
    }

    private static void updateCrowdsourcingBeaconIndex(final GpsIrisService gpsIrisService, Integer valueToAdd)
    {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(gpsIrisService);
        ApplicationStates localApplicationState = sharedPreferencesHelper.getObjectForKey("ApplicationStates" , ApplicationStates.class);

        if(localApplicationState == null) {
            localApplicationState = new ApplicationStates();
        }

        // Works on a freshly loaded copy, which is saved only if the result stays within 0 to 7.
        localApplicationState.CrowdsourcingBeaconIndex += valueToAdd;

        // e.g. a stored 7 plus 1 gives 8, so nothing is saved and 7 remains; a stored 0 minus 1
        // gives -1 and is dropped by the next check in the same way.
        if (localApplicationState.CrowdsourcingBeaconIndex >= 8) {
            L2.d("Maximum CrowdsourcingBeaconIndex reached. Can't change the index.");
            return;
        }

        if (localApplicationState.CrowdsourcingBeaconIndex < 0)
            return;

        L2.d("Changed CrowdsourcingBeaconIndex to (%d)", localApplicationState.CrowdsourcingBeaconIndex);
        sharedPreferencesHelper.setObjectForKey("ApplicationStates", localApplicationState);

    }

}

/*
 * Handles the server reply to the target-kit fetch that SendDataToServerHelper.getTargetKits
 * starts. A 200 reply is parsed into BeaconInfo objects, which replace the stored target-kit
 * beacon list, and the beacon manager then reloads its registrations. Every outcome clears the
 * shared waiting flag and asks the helper to re-check whether the background fetch is complete.
 */
package ca.vallania.gpsiris.services.utils;

import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.models.BeaconInfo;

import com.michaelflisar.lumberjack.L2;

import java.util.ArrayList;

import org.json.JSONException;

class GetTargetKitsCallback implements ICallback {

    /**
     * Supplies the service context used for storage and the beacon manager, and receives the
     * completion check after each reply.
     */
    final SendDataToServerHelper sendDataToServerHelper;

    GetTargetKitsCallback(SendDataToServerHelper sendDataToServerHelper)
    {
        this.sendDataToServerHelper = sendDataToServerHelper;
    }

    @Override
    public void onResult(CallResponse response) {
        if (response.getResponseCode() == 200) {
            try {
                ArrayList<BeaconInfo> beaconInfoArrayList = new ArrayList<BeaconInfo>();

                // The list is built and stored while holding the monitor of the interned key
                // string, which is the lock other code uses for this key. A JSONException part-way
                // through the array leaves the stored list unchanged, because the write happens
                // only after the whole array has parsed.
                synchronized (SharedPreferencesHelper.TargetKitBeacons) {
                    SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(sendDataToServerHelper.context);
                    for (int i = 0; i < response.getJSONArray().length(); i++) {
                        BeaconInfo bi = new BeaconInfo();
                        bi.fillFromJsonObject(response.getJSONArray().getJSONObject(i));
                        beaconInfoArrayList.add(bi);
                    }
                    sharedPreferencesHelper.setArrayListForKey(SharedPreferencesHelper.TargetKitBeacons, beaconInfoArrayList);
                }

                BeaconsManager.getInstance(sendDataToServerHelper.context).refreshRegisteredBeacons();
                L2.d("Command 'GetTargetKits' successfully completed.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            L2.d(String.format("A problem occurred while sending the command 'GetTargetKits' to the server. ResponseStatusCode (%s)", response.getResponseCode()));
        }
        // This runs on 200 and non-200 replies alike, so the fetch is never left marked as in
        // flight once a reply arrives.
        VariableStore.getInstance().setWaitingForGetTargetKits(false);
        sendDataToServerHelper.isFetchCompleted();
    }

    @Override
    public void onError(CallResponse response) {
        L2.d("FailedCallback happened while sending the command 'GetTargetKits' to the server.");
        VariableStore.getInstance().setWaitingForGetTargetKits(false);
        sendDataToServerHelper.isFetchCompleted();
    }
}

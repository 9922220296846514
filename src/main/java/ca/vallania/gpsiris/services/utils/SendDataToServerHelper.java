/*
 * Pushes locally stored kit and unit activities and app statistics to the server, and pulls the
 * target-kit list, each as an asynchronous WebProxy request. Each operation sets its own waiting
 * flag in the VariableStore singleton before sending. It clears that flag in its callback or
 * failure path and then calls isFetchCompleted, which marks the background fetch done only once
 * all three flags are clear. syncDataWithServerIfNeeded is the entry point: it starts whichever
 * operations are due by elapsed time and records when it started them. Stored data is read and
 * rewritten through SharedPreferencesHelper under locks on the key strings.
 */
package ca.vallania.gpsiris.services.utils;

import ca.vallania.gpsiris.GpsIrisApplication;
import ca.vallania.gpsiris.GpsIrisService;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.exception.MissingCredentialsException;
import ca.vallania.gpsiris.services.models.ApplicationStates;
import ca.vallania.gpsiris.services.models.KitActivity;
import ca.vallania.gpsiris.services.models.StatisticBlock;
import ca.vallania.gpsiris.services.models.UnitActivity;
import ca.vallania.gpsiris.services.queries.AddAllUnitsInformationRequestQuery;
import ca.vallania.gpsiris.services.queries.AddStatisticsRequestQuery;
import ca.vallania.gpsiris.services.queries.GetTargetKitsRequestQuery;
import ca.vallania.gpsiris.ui.activity.GpsIrisActivity;

import com.michaelflisar.lumberjack.L2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.ListIterator;

public class SendDataToServerHelper {
    /**
     * Service used for storage, connectivity checks and reaching the application object.
     * sendAllUnitsInformation returns early when it is null; the other operations use it without a
     * check.
     */
    GpsIrisService context;

    /**
     * Reset by syncDataWithServerIfNeeded and set to true only by isFetchCompleted; callers read
     * it through isBackgroundFetchCompleted().
     */
    boolean isBackgroundFetchCompleted = false;
    /**
     * Set by each unit-information batch when more than 50 kit activities were stored. The success
     * callback reads it to decide whether to send another batch.
     */
    boolean thereIsRemainingData = false;

    /**
     * These hold the request last sent, so the success and failure handlers know which stored
     * entries to remove or put back. Each send replaces them.
     */
    AddAllUnitsInformationRequestQuery addAllUnitsInformationRequest;
    GetTargetKitsRequestQuery getTargetKitsRequest;
    AddStatisticsRequestQuery addStatisticsRequest;

    public SendDataToServerHelper(GpsIrisService context)
    {
        this.context = context;
        this.addAllUnitsInformationRequest = new AddAllUnitsInformationRequestQuery();
        this.addStatisticsRequest = new AddStatisticsRequestQuery();
    }

    public void sendAllUnitsInformation()
    {
        sendAllUnitsInformation(false);
    }

    /**
     * With forceExecution true the in-progress check is skipped. This lets a success callback
     * chain the next batch while its own waiting flag is still set.
     */
    public void sendAllUnitsInformation(Boolean forceExecution)
    {
        if (VariableStore.getInstance().getWaitingForSendAllUnitsInformation() && !forceExecution) {
            L2.d("Operation already in progress. Not executing 'sendAllUnitsInformation'");
            return;
        }
        if (context == null) {
            L2.d("Context is null. Not executing 'SendAllUnitsInformation'");
            return;
        }
        if (Connectivity.isConnected(context)) {
            SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
            int maxElementCount_For_AddAllUnitsInformation = 50;
            int kitActivitiesCount = 0;
            int kitLocationsCount = 0;
            int unitActivitiesCount = 0;

            addAllUnitsInformationRequest = new AddAllUnitsInformationRequestQuery();

            synchronized (SharedPreferencesHelper.KitActivities) {
                ArrayList<KitActivity> kitActivities=sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class);
                // Reversing puts the last-stored entries first, so the cap keeps the newest ones.
                // Example: 120 stored kit activities are reversed and the first 50 (the last 50
                // stored) are taken, with thereIsRemainingData set to true. After a 200 reply
                // those 50 are removed, the forced repeat sends 50 of the remaining 70, and a
                // third call sends the final 20 with the flag false.
                Collections.reverse(kitActivities);

                if (kitActivities.size() > maxElementCount_For_AddAllUnitsInformation) {
                    thereIsRemainingData = true;
                    kitActivities = new ArrayList<>(kitActivities.subList(0, maxElementCount_For_AddAllUnitsInformation));
                }
                else {
                    thereIsRemainingData = false;
                }

                for (KitActivity ka : kitActivities) {
                    kitActivitiesCount += 1;
                    addAllUnitsInformationRequest.getKitActivities().add(ka);
                    // A kit location is sent only as part of its activity, so the location count
                    // never exceeds the activity count.
                    if (ka.kitLocation != null) {
                        kitLocationsCount += 1;
                        addAllUnitsInformationRequest.getKitLocations().add(ka.kitLocation);
                    }
                }
            }

            synchronized (SharedPreferencesHelper.UnitActivities) {
                ArrayList<UnitActivity> unitActivities=sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.UnitActivities, UnitActivity.class);
                Collections.reverse(unitActivities);
                // Unit activities are capped at 50 in the same newest-first way, but only the kit
                // activity count sets thereIsRemainingData.
                if (unitActivities.size() > maxElementCount_For_AddAllUnitsInformation) {
                    addAllUnitsInformationRequest.setUnitActivity(new ArrayList<UnitActivity>(unitActivities.subList(0, maxElementCount_For_AddAllUnitsInformation)));
                    unitActivitiesCount = maxElementCount_For_AddAllUnitsInformation;
                }
                else {
                    unitActivitiesCount = unitActivities.size();
                    addAllUnitsInformationRequest.setUnitActivity(unitActivities);
                }
            }

            // With nothing to send, the flag is cleared and the method returns without a request.
            if (addAllUnitsInformationRequest.getKitActivities().size() == 0 && addAllUnitsInformationRequest.getKitLocations().size() == 0 && addAllUnitsInformationRequest.getUnitActivity().size() == 0) {
                L2.d("There is no unit data to send to the server.");
                VariableStore.getInstance().setWaitingForSendAllUnitsInformation(false);
                return;
            }

            GpsIrisActivity currentActivity = ((GpsIrisApplication)context.getApplicationContext()).getCurrentActivity();
            WebProxy webProxy = new WebProxy(context, currentActivity);


            L2.d("Sending the command 'AddAllUnitsInformation' to the server. KitActivitiesCount(%d) KitLocationsCount(%d) UnitActivitiesCount(%d)", kitActivitiesCount, kitLocationsCount, unitActivitiesCount);
            StatisticsHelper.incrementCountForKey(context, "ServerRequestCount");
            // The flag is set before the request, so a repeat call during the round trip stops at
            // the in-progress check.
            VariableStore.getInstance().setWaitingForSendAllUnitsInformation(true);

            try {

                webProxy.addAllUnitsInformation(addAllUnitsInformationRequest, new ICallback() {
                    @Override
                    public void onResult(CallResponse response) {
                        if (response.getResponseCode() == 200) {
                            // The sent entries are removed from storage before the next batch is
                            // read; without this the forced repeat would read and send the same
                            // entries again.
                            removeSavedData();
                            L2.d("Command 'AddAllUnitsInformation' successfully completed.");

                            if (thereIsRemainingData) {
                                sendAllUnitsInformation(true);
                                return;
                            }
                            else {
                                VariableStore.getInstance().setWaitingForSendAllUnitsInformation(false);
                                isFetchCompleted();
                                return;
                            }
                        }
                        // Non-200 replies and failures leave the stored entries in place, so a
                        // later sync sends them again.
                        L2.d("A problem occurred while sending the command 'AddAllUnitsInformation' to the server. ResponseStatusCode (%s)", response.getResponseCode());
                        VariableStore.getInstance().setWaitingForSendAllUnitsInformation(false);
                        isFetchCompleted();
                    }

                    @Override
                    public void onError(CallResponse response) {
                        L2.d("FailedCallback happened while sending the command 'AddAllUnitsInformation' to the server.");
                        VariableStore.getInstance().setWaitingForSendAllUnitsInformation(false);
                        isFetchCompleted();
                    }
                });
            } catch (MissingCredentialsException e) {
                e.printStackTrace();
                // No request went out, so the flag is cleared and the completion check runs, the
                // same as after a failed request.
                VariableStore.getInstance().setWaitingForSendAllUnitsInformation(false);
                isFetchCompleted();
            }
        }
        else {
            L2.d("Can't send information to the server. There is no internet connection.");
            // A chained forced call can land here with the flag still true.
            VariableStore.getInstance().setWaitingForSendAllUnitsInformation(false);
            return;
        }
    }

    /**
     * Runs only after a 200 reply. It deletes from storage the kit activities whose RefId matches
     * a sent one, then the sent unit activities, and keeps any entries recorded after the batch
     * was read. Each pass compares every stored entry with every sent one.
     */
    private void removeSavedData() {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);

        synchronized (SharedPreferencesHelper.KitActivities) {
            ArrayList<KitActivity> savedKitActivities=sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class);

            ListIterator<KitActivity> it = savedKitActivities.listIterator();
            while (it.hasNext())
            {
                KitActivity fromSaved = it.next();

                for (KitActivity dto : addAllUnitsInformationRequest.getKitActivities()) {
                    if (dto.RefId.equals(fromSaved.RefId)) {
                        it.remove();
                        break;
                    }
                }
            }

            sharedPreferencesHelper.setArrayListForKey(SharedPreferencesHelper.KitActivities, savedKitActivities);
        }

        synchronized (SharedPreferencesHelper.UnitActivities) {
            ArrayList<UnitActivity> savedUnitActivities=sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.UnitActivities, UnitActivity.class);
            // removeAll depends on UnitActivity.equals. The pass below removes each stored entry
            // that matches a sent one in beacon and SeenDate.
            savedUnitActivities.removeAll(addAllUnitsInformationRequest.getUnitActivity());

            ListIterator<UnitActivity> it = savedUnitActivities.listIterator();
            while (it.hasNext())
            {
                UnitActivity fromSaved = it.next();

                for (UnitActivity dto : addAllUnitsInformationRequest.getUnitActivity()) {
                    if (dto.SeenDate.equals(fromSaved.SeenDate) && dto.UUID.equals(fromSaved.UUID) && dto.Major.equals(fromSaved.Major) && dto.Minor.equals(fromSaved.Minor)) {
                        it.remove();
                        break;
                    }
                }
            }

            sharedPreferencesHelper.setArrayListForKey(SharedPreferencesHelper.UnitActivities, savedUnitActivities);
        }
    }

    /**
     * Unlike the unit path, all stored statistic blocks go in one request, with no cap.
     */
    public void sendStatistics() {
        if (VariableStore.getInstance().getWaitingForSendStatistics()) {
            return;
        }
        if (Connectivity.isConnected(context)) {
            SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
            ArrayList<StatisticBlock> statisticBlocks;
            addStatisticsRequest = new AddStatisticsRequestQuery();

            synchronized (SharedPreferencesHelper.AppStatistics) {

                statisticBlocks=sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.AppStatistics, StatisticBlock.class);
                addStatisticsRequest.setStatisticBlock(statisticBlocks);
                // Storage is emptied as soon as the blocks are taken into the request. Blocks
                // recorded afterwards start a fresh list; a failed send puts the taken blocks back.
                sharedPreferencesHelper.setArrayListForKey(SharedPreferencesHelper.AppStatistics, null);
            }

            // With no blocks stored, nothing is sent and the emptied storage stays empty.
            if (addStatisticsRequest.getStatisticBlocks().size() == 0) {
                L2.d("There is no statistics to send to the server.");
                VariableStore.getInstance().setWaitingForSendStatistics(false);
                return;
            }

            GpsIrisActivity currentActivity = ((GpsIrisApplication)context.getApplicationContext()).getCurrentActivity();
            WebProxy webProxy = new WebProxy(context, currentActivity);

            L2.d("Sending the command 'AddStatistics' to the server.");
            StatisticsHelper.incrementCountForKey(context, "ServerRequestCount");
            VariableStore.getInstance().setWaitingForSendStatistics(true);

            try {
                webProxy.addStatistics(addStatisticsRequest, new ICallback() {
                    @Override
                    public void onResult(CallResponse response) {
                        if (response.getResponseCode() == 200) {
                            removeSavedStatistics();
                            // A 200 reply also carries a JSON body, which is handed to
                            // ApplicationParameters.
                            ApplicationParameters.updateApplicationParameters(context, response.getJSONObject());
                            L2.d("Command 'AddStatistics' successfully completed.");
                        }
                        else {
                            L2.d("A problem occurred while sending the command 'AddStatistics' to the server. ResponseStatusCode (%s)", response.getResponseCode());
                            // Non-200 replies, failures and missing credentials all put the taken
                            // blocks back through restoreUnsentStatistics.
                            restoreUnsentStatistics();
                        }
                        VariableStore.getInstance().setWaitingForSendStatistics(false);
                        isFetchCompleted();
                    }

                    @Override
                    public void onError(CallResponse response) {
                        L2.d("FailedCallback happened while sending the command 'AddStatistics' to the server.");
                        restoreUnsentStatistics();
                        VariableStore.getInstance().setWaitingForSendStatistics(false);
                        isFetchCompleted();
                    }
                });
            } catch (MissingCredentialsException e) {
                e.printStackTrace();
                restoreUnsentStatistics();
                VariableStore.getInstance().setWaitingForSendStatistics(false);
                isFetchCompleted();
            }
        }
        else {
            L2.d("Can't send statistics to the server. There is no internet connection.");
            return;
        }
    }

    /**
     * Puts the blocks of a request that was not accepted back in front of those recorded since.
     */
    private void restoreUnsentStatistics() {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);

        synchronized (SharedPreferencesHelper.AppStatistics) {
            ArrayList<StatisticBlock> statisticBlocks=sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.AppStatistics, StatisticBlock.class);
            // Example: blocks A and B were sent and C was recorded since; storage becomes A, B, C.
            statisticBlocks.addAll(0, addStatisticsRequest.getStatisticBlocks());
            sharedPreferencesHelper.setArrayListForKey(SharedPreferencesHelper.AppStatistics, statisticBlocks);
        }
    }

    /**
     * Runs after a 200 reply. It removes from storage every block equal to a sent one, then every
     * block whose date() equals a sent block's date(). A block recorded after the send with the
     * same date is therefore removed as well.
     */
    private void removeSavedStatistics() {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);

        synchronized (SharedPreferencesHelper.AppStatistics) {
            ArrayList<StatisticBlock> statisticBlocks=sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.AppStatistics, StatisticBlock.class);
            statisticBlocks.removeAll(addStatisticsRequest.getStatisticBlocks());

            ListIterator<StatisticBlock> it = statisticBlocks.listIterator();
            while (it.hasNext())
            {
                StatisticBlock fromSaved = it.next();

                for (StatisticBlock dto : addStatisticsRequest.getStatisticBlocks()) {
                    if (dto.date().equals(fromSaved.date())) {
                        it.remove();
                        break;
                    }
                }
            }

            sharedPreferencesHelper.setArrayListForKey(SharedPreferencesHelper.AppStatistics, statisticBlocks);
        }
    }

    /**
     * Result handling lives in GetTargetKitsCallback, which clears the waiting flag and calls
     * isFetchCompleted. Without a connection nothing is sent and the flag is left as it was.
     */
    public void getTargetKits() {
        if (VariableStore.getInstance().getWaitingForGetTargetKits()) {
            return;
        }
        if (Connectivity.isConnected(context)) {
            getTargetKitsRequest = new GetTargetKitsRequestQuery();
            GpsIrisActivity currentActivity = ((GpsIrisApplication)context.getApplicationContext()).getCurrentActivity();
            WebProxy webProxy = new WebProxy(context, currentActivity);

            L2.d("Sending the command 'GetTargetKits' to the server.");
            StatisticsHelper.incrementCountForKey(context, "ServerRequestCount");
            VariableStore.getInstance().setWaitingForGetTargetKits(true);

            try {
                webProxy.getTargetKits(getTargetKitsRequest, new GetTargetKitsCallback(this));
            } catch (MissingCredentialsException e) {
                e.printStackTrace();
                VariableStore.getInstance().setWaitingForGetTargetKits(false);
                isFetchCompleted();
            }
            return;
        }
        else {
            L2.d("Can't fetch target kits from the server. There is no internet connection.");
            return;
        }
    }

    public void syncDataWithServerIfNeeded() {
        // Nothing is sent, stamped or marked complete unless the application reports an
        // authenticated user.
        if (!((GpsIrisApplication) context.getApplicationContext()).isAuthenticated()) {
            L2.d("Not authenticated - Stop background fetch.");
            return;
        }

        this.isBackgroundFetchCompleted = false;
        Date currentDate = new Date();
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);

        // This is null when nothing has been stored yet. A fresh ApplicationStates then has null
        // dates, so every operation counts as due.
        ApplicationStates applicationStates = sharedPreferencesHelper.getObjectForKey(SharedPreferencesHelper.ApplicationStates, ApplicationStates.class);
        if (applicationStates == null) {
            applicationStates = new ApplicationStates();
        }

        Date sendUnitsInformationDate = applicationStates.SendUnitsInformationDate;
        Date sendStatisticsDate = applicationStates.SendStatisticsDate;
        Date getTargetKitsDate = applicationStates.GetTargetKitsDate;

        // Interval parameters are in minutes and are converted to milliseconds; a value of 15
        // means at least 900000 ms since the last stamp. The stamp is set to now whenever the
        // operation is due, even if the call returned early for lack of a connection or because an
        // operation was already in progress.
        if (sendUnitsInformationDate == null || currentDate.getTime() - sendUnitsInformationDate.getTime() >= ApplicationParameters.getSendKitPositionsAndActivitiesEvery_1m(context) * 60.0 * 1000.0) {
            sendAllUnitsInformation();
            applicationStates.SendUnitsInformationDate = currentDate;
        }
        else {
            L2.d("Not ready yet for 'sendAllUnitsInformation'.");
        }


        if (sendStatisticsDate == null || currentDate.getTime() - sendStatisticsDate.getTime() >= ApplicationParameters.getSendStatisticsEvery_1m(context) * 60.0 * 1000.0) {
            sendStatistics();
            applicationStates.SendStatisticsDate = currentDate;
        }
        else {
            L2.d("Not ready yet for 'sendStatistics'.");
        }


        if (getTargetKitsDate == null || currentDate.getTime() - getTargetKitsDate.getTime() >= ApplicationParameters.getGetTargetKitsEvery_1m(context) * 60.0 * 1000.0) {
            getTargetKits();
            applicationStates.GetTargetKitsDate = currentDate;
        }
        else {
            L2.d("Not ready yet for 'getTargetKits'.");
        }

        // Stamps are saved before any reply arrives. The isFetchCompleted call then sets the
        // completion flag at once if no request left, or leaves it false until the last callback
        // clears its flag.
        sharedPreferencesHelper.setObjectForKey(SharedPreferencesHelper.ApplicationStates, applicationStates);
        isFetchCompleted();
    }

    public boolean isBackgroundFetchCompleted() {
        return isBackgroundFetchCompleted;
    }

    /**
     * Package-private so GetTargetKitsCallback can call it. Completion is set only here, and only
     * when all three waiting flags are clear; any request still in flight keeps it false until its
     * own callback calls this again.
     */
    final void isFetchCompleted() {
        VariableStore variableStore = VariableStore.getInstance();
        if (variableStore.getWaitingForSendAllUnitsInformation()) { return; }
        if (variableStore.getWaitingForSendStatistics()) { return; }
        if (variableStore.getWaitingForGetTargetKits()) { return; }
        isBackgroundFetchCompleted = true;
    }
}

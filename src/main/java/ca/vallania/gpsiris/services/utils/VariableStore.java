/*
 * Holds three process-wide boolean flags, each false until set, for whether sending all units
 * information, sending statistics or getting target kits is awaited. Callers reach the single
 * instance through getInstance, and the private constructor keeps other code from making more.
 */
package ca.vallania.gpsiris.services.utils;

public class VariableStore {

    private static VariableStore mInstance = null;

    private boolean waitingForSendAllUnitsInformation = false;
    private boolean waitingForSendStatistics = false;
    private boolean waitingForGetTargetKits = false;

    private VariableStore() {
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static VariableStore getInstance() {
        if (mInstance == null) {
            mInstance = new VariableStore();
        }
        return mInstance;
    }

    public boolean getWaitingForSendAllUnitsInformation() {
        return waitingForSendAllUnitsInformation;
    }

    public void setWaitingForSendAllUnitsInformation(boolean waitingForSendAllUnitsInformation) {
        this.waitingForSendAllUnitsInformation = waitingForSendAllUnitsInformation;
    }

    public boolean getWaitingForSendStatistics() {
        return waitingForSendStatistics;
    }

    public void setWaitingForSendStatistics(boolean waitingForSendStatistics) {
        this.waitingForSendStatistics = waitingForSendStatistics;
    }

    public boolean getWaitingForGetTargetKits() {
        return waitingForGetTargetKits;
    }

    public void setWaitingForGetTargetKits(boolean waitingForGetTargetKits) {
        this.waitingForGetTargetKits = waitingForGetTargetKits;
    }

}

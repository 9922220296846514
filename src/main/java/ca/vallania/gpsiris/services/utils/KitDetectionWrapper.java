/*
 * Runs beacon detection for one kit on behalf of the UI and turns the helper's readings into
 * timestamped RSSIData records. getInstance(activity, kitInfo) replaces the current instance,
 * first stopping its detection and removing its lifecycle callback. The constructor registers a
 * new callback and starts detection; the callback stops detection when the app goes to the
 * background and starts it again on return. Each raw reading is stored, forwarded to the location
 * and detection callbacks, then averaged over the last averageDuration_1ms; the helper's
 * timer-driven group averages are stored and forwarded as well.
 */
package ca.vallania.gpsiris.services.utils;

import ca.vallania.gpsiris.GpsIrisService;
import ca.vallania.gpsiris.services.callbacks.IKitDetectionCallback;
import ca.vallania.gpsiris.services.callbacks.IKitDetectionWrapperCallback;
import ca.vallania.gpsiris.services.callbacks.ILifeCycleHandlerCallback;
import ca.vallania.gpsiris.services.models.RSSIData;
import ca.vallania.gpsiris.ui.activity.GpsIrisActivity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class KitDetectionWrapper {

    /**
     * The last instance built by getInstance(activity, kitInfo); the no-argument getInstance
     * returns it and gives null before the first such call.
     */
    private static KitDetectionWrapper mInstance;

    KitDetectionHelper kitDetectionHelper;
    IKitDetectionWrapperCallback kitDetectionWrapperCallBack;
    IKitDetectionWrapperCallback lastKitDetectionWrapperCallBack;
    IKitDetectionWrapperCallback kitLocationWrapperCallBack;
    IKitDetectionWrapperCallback lastkitLocationWrapperCallBack;
    /**
     * Becomes true only once startDetection reaches the helper start calls; it guards
     * stopDetection and both lifecycle handlers.
     */
    Boolean didStartDetection = false;

    GpsIrisActivity mActivity;
    GpsIrisService mContext;
    JSONObject kitInfo;
    ILifeCycleHandlerCallback lifeCycleHandlerCallback;

    /**
     * Length in milliseconds of the sliding window that callBackAverage averages over.
     */
    int averageDuration_1ms = 3000;
    /**
     * Every raw reading; callBackAverage scans the whole list on each reading to pick out the
     * recent ones.
     */
    public ArrayList<RSSIData> rangedKitEvents = new ArrayList<>();
    public ArrayList<RSSIData> groupedKitEvents = new ArrayList<>();
    public ArrayList<RSSIData> averagedKitEvents = new ArrayList<>();

    public KitDetectionWrapper(GpsIrisActivity activity, JSONObject kitInfo) {
        mActivity = activity;
        mContext = activity.getGpsIrisService();
        this.kitInfo = kitInfo;
        lifeCycleHandlerCallback = getLifecycleHandlerCallback();
        activity.getGpsIrisApplication().addLifeCycleHandlerCallback(lifeCycleHandlerCallback);
        startDetection();
    }

    public static KitDetectionWrapper getInstance(GpsIrisActivity activity, JSONObject kitInfo) {
        if(mInstance != null){
            // The old instance must stop ranging and unregister its lifecycle callback, or it
            // would keep scanning and restart itself on the next foreground event.
            mInstance.stopDetection();
            activity.getGpsIrisApplication().removeLifeCycleHandlerCallback(mInstance.lifeCycleHandlerCallback);
        }
        mInstance = new KitDetectionWrapper(activity, kitInfo);
        return mInstance;
    }

    public static KitDetectionWrapper getInstance() {
        return mInstance;
    }

    private ILifeCycleHandlerCallback getLifecycleHandlerCallback() {
        return new ILifeCycleHandlerCallback() {
            @Override
            public void onEnterForeground() {
                if (!didStartDetection) {
                    startDetection();
                }
            }

            @Override
            public void onEnterBackground() {
                if (didStartDetection) {
                    stopDetection();
                }
            }
        };
    }

    public void setKitDetectionWrapperCallback(IKitDetectionWrapperCallback cb) {
        this.kitDetectionWrapperCallBack = cb;
    }

    public void clearKitDetectionWrapperCallback() {
        this.kitDetectionWrapperCallBack = null;
    }

    public void setKitLocationWrapperCallback(IKitDetectionWrapperCallback cb) {
        this.kitLocationWrapperCallBack = cb;
    }

    public void clearKitLocationWrapperCallback() {
        this.kitLocationWrapperCallBack = null;
    }

    //-----------------------------------
    // Start / End
    //-----------------------------------

    public void startDetection() {
        // A new helper is built on every start, so a restart after the background gets a fresh
        // BeaconManager.
        this.kitDetectionHelper = new KitDetectionHelper(this.mContext, new IKitDetectionCallback() {
            @Override
            public void onRangeKit(int rssi) {
                // Called by the helper's ranging listener for each matching beacon.
                RSSIData kit = createRSSIData(rssi);
                KitDetectionWrapper.this.rangedKitEvents.add(kit);

                if (KitDetectionWrapper.this.kitLocationWrapperCallBack != null) {
                    KitDetectionWrapper.this.kitLocationWrapperCallBack.onRangeKit(kit);
                }

                if (KitDetectionWrapper.this.kitDetectionWrapperCallBack != null) {
                    KitDetectionWrapper.this.kitDetectionWrapperCallBack.onRangeKit(kit);
                }

                // Every raw reading also triggers a fresh window average.
                callBackAverage();
            }

            @Override
            public void averageBeaconInGroup(int rssi) {

                // Called from the helper's Timer thread once per group period.
                RSSIData kit = createAverageRSSIData(rssi);
                KitDetectionWrapper.this.groupedKitEvents.add(kit);

                if (KitDetectionWrapper.this.kitLocationWrapperCallBack != null) {
                    KitDetectionWrapper.this.kitLocationWrapperCallBack.averageBeaconInGroup(kit);
                }

                if (KitDetectionWrapper.this.kitDetectionWrapperCallBack != null) {
                    KitDetectionWrapper.this.kitDetectionWrapperCallBack.averageBeaconInGroup(kit);
                }
            }
        });

        // Without kit info the helper exists but never ranges, and didStartDetection stays false,
        // so stopDetection leaves it alone and the next foreground event tries again.
        if (this.kitInfo == null) {
            return;
        }
        this.kitDetectionHelper.startDetectionForKitInfo(this.kitInfo);
        this.kitDetectionHelper.beginGroupCallback();
        this.didStartDetection = true;
    }

    public void stopDetection() {
        // The guard makes repeated calls, and calls after a start without kitInfo, do nothing.
        if (didStartDetection) {
            this.kitDetectionHelper.stopDetection();
            this.kitDetectionHelper.stopGroupCallback();
            this.didStartDetection = false;
        }
    }

    //-----------------------------------
    // Kit utils
    //-----------------------------------
    public RSSIData createAverageRSSIData(int rssi){
        RSSIData status = new RSSIData();
        status.date = new Date();
        status.rssi = rssi;
        // The score comes from the helper's table, so startDetection must already have created the
        // helper.
        status.percentage = this.kitDetectionHelper.getPercentageOfProximity(rssi);
        return status;
    }

    public RSSIData createRSSIData(int rssi){
        RSSIData status = new RSSIData();
        status.date = new Date();
        status.rssi = rssi;
        status.percentage = this.kitDetectionHelper.getPercentageOfProximity(rssi);
        return status;
    }

    //-----------------------------------
    // Average
    //-----------------------------------

    public void callBackAverage(){

        // Date
        long now = new Date().getTime();
        // The window start is now minus averageDuration_1ms; only events strictly after it count.
        now = now - this.averageDuration_1ms;
        Date windowStart = new Date(now);

        // Get total sum
        int rssi = 0;
        int count = 0;
        for (RSSIData status : this.rangedKitEvents){
            if(status.date.after(windowStart)){
                rssi += status.rssi;
                count++;
            }
        }

        // Integer mean, for example -60 and -64 in the window give -62; an empty window gives 0,
        // which scores 0 percent.
        RSSIData averagedStatus = createAverageRSSIData(rssi != 0 && count != 0 ? rssi / count : rssi);
        this.averagedKitEvents.add(averagedStatus);
        // Only the detection callback receives the window average; the location callback does not.
        if (this.kitDetectionWrapperCallBack != null) {
            this.kitDetectionWrapperCallBack.averageRSSI(averagedStatus);
        }
    }
}

package ca.vallania.gpsiris;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import ca.vallania.gpsiris.services.utils.BeaconsManager;
import ca.vallania.gpsiris.services.utils.SendDataToServerHelper;

/**
 * The background part, started at login: it keeps the beacon regions monitored and, every 15
 * minutes, checks that beacons are still being detected (rebooting the beacon services and
 * registering the regions again when not) and syncs with the server when due.
 */
public class GpsIrisService extends Service {
    static final long SCAN_CHECK_PERIOD = 15 * 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable scanCheck = new Runnable() {
        @Override
        public void run() {
            BeaconsManager.getInstance(GpsIrisService.this).isStillScanning();
            refreshBeacons();
            new SendDataToServerHelper(GpsIrisService.this).syncDataWithServerIfNeeded();
            handler.postDelayed(this, SCAN_CHECK_PERIOD);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ((GpsIrisApplication) getApplication()).setGpsIrisService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        refreshBeacons();
        handler.removeCallbacks(scanCheck);
        handler.postDelayed(scanCheck, SCAN_CHECK_PERIOD);
        return START_STICKY;
    }

    private void refreshBeacons() {
        BeaconsManager beaconsManager = BeaconsManager.getInstance(this);
        beaconsManager.refreshRegisteredBeacons();
        beaconsManager.refreshRegisteredBeaconsStates();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(scanCheck);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Holds the app-wide state that screens and the service reach through the Application object: the
 * login query kept in WebProxy, the credentials file, a per-user preferences file and the running
 * GpsIrisService. onLogin and onLogout bracket a session. Login stores the query and credentials,
 * selects the user whose preference keys are read, stores the reply's crowdsourcing beacons and
 * starts the service, whose onCreate registers itself here. Logout clears the query and
 * credentials and stops the service. Activity start and stop events feed a counter that becomes
 * foreground and background notifications for the registered callbacks.
 */
package ca.vallania.gpsiris;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import ca.vallania.gpsiris.security.Credentials;
import ca.vallania.gpsiris.security.CredentialsManager;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.ILifeCycleHandlerCallback;
import ca.vallania.gpsiris.services.models.BeaconInfo;
import ca.vallania.gpsiris.services.queries.LoginQuery;
import ca.vallania.gpsiris.services.utils.BeaconsManager;
import ca.vallania.gpsiris.services.utils.LogHelper;
import ca.vallania.gpsiris.services.utils.SharedPreferencesHelper;
import ca.vallania.gpsiris.ui.activity.GpsIrisActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The application: the logged-in state, the stored credentials, the per-user preferences (terms
 * of use acceptance and website to use), the screen in front and the background service. It also
 * tells the registered lifecycle callbacks when the app goes to the background (no activity
 * started any more) and comes back.
 */
public class GpsIrisApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set when a notification or an intent names a kit; the kit list opens it.
     */
    public String kitIdToOpen;

    private GpsIrisActivity currentActivity;
    /**
     * Null until GpsIrisService.onCreate calls setGpsIrisService; onLogout checks for that before
     * touching the beacons.
     */
    private GpsIrisService gpsIrisService;
    private CredentialsManager credentialsManager;
    /**
     * A file apart from the one CredentialsManager clears, so terms acceptance and the website
     * choice survive a logout.
     */
    private SharedPreferences userPreferences;
    /**
     * Prefix of every key in userPreferences; it stays null until reloadUserPreference runs.
     */
    private String username;
    /**
     * Count of activities between onActivityStarted and onActivityStopped; only the 0 to 1 and 1
     * to 0 steps notify callbacks.
     */
    private int startedActivities = 0;
    private final ArrayList<ILifeCycleHandlerCallback> lifeCycleHandlerCallbacks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.initialize(this);
        credentialsManager = new CredentialsManager(this);
        userPreferences = getSharedPreferences("UserPreferences", MODE_PRIVATE);
        registerActivityLifecycleCallbacks(this);
    }

    public GpsIrisActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(GpsIrisActivity activity) {
        currentActivity = activity;
    }

    public GpsIrisService getGpsIrisService() {
        return gpsIrisService;
    }

    void setGpsIrisService(GpsIrisService service) {
        gpsIrisService = service;
    }

    public CredentialsManager getCredentialsManager() {
        return credentialsManager;
    }

    /**
     * Keeps the credentials for every later call and the next start, loads that user's
     * preferences, keeps the crowdsourcing beacons of the reply and starts the background service.
     */
    public void onLogin(LoginQuery query, JSONObject json) {
        WebProxy.setLoginQuery(query);
        credentialsManager.saveCredentials(new Credentials(query.getLogin(), query.getPassword()));
        // Must come before any preference read, since every key is built from this user name.
        reloadUserPreference(query.getLogin());

        ArrayList<BeaconInfo> crowdsourcingBeacons = new ArrayList<>();
        JSONArray beacons = json.optJSONArray("CrowdsourcingBeacons");
        // A missing array leaves the list empty, and that empty list still replaces the stored
        // one; an entry that fails to parse is skipped while the others are kept.
        for (int i = 0; beacons != null && i < beacons.length(); i++) {
            BeaconInfo beaconInfo = new BeaconInfo();
            try {
                beaconInfo.fillFromJsonObject(beacons.getJSONObject(i));
                crowdsourcingBeacons.add(beaconInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        new SharedPreferencesHelper(this).setArrayListForKey(SharedPreferencesHelper.CrowdsourcingBeacons, crowdsourcingBeacons);

        // Starting a service that is already running only calls onStartCommand again, which
        // refreshes the beacons and restarts the 15-minute check.
        startService(new Intent(this, GpsIrisService.class));
    }

    public boolean isAuthenticated() {
        return WebProxy.getLoginQuery() != null;
    }

    public void onLogout() {
        WebProxy.setLoginQuery(null);
        credentialsManager.clearCredentials();
        if (gpsIrisService != null) {
            BeaconsManager.getInstance(gpsIrisService).clearRegisteredBeacons();
            // The last user's kits are no longer watched.
            BeaconsManager.getInstance(gpsIrisService).rebootServices();
        }
        stopService(new Intent(this, GpsIrisService.class));
    }

    /**
     * Needs a login in progress: the query WebProxy holds is changed in place, so every later call
     * sends the new password, and the stored copy is rewritten for the next start.
     */
    public void onPasswordModified(String newPassword) {
        LoginQuery loginQuery = WebProxy.getLoginQuery();
        loginQuery.setPassword(newPassword);
        credentialsManager.saveCredentials(new Credentials(loginQuery.getLogin(), newPassword));
    }

    public void reloadUserPreference(String username) {
        this.username = username;
    }

    public boolean mustShowTermOfUse() {
        // For user u the flag lives under "u|TermOfUseAccepted"; a user who never accepted gets
        // the default false, so the terms are shown.
        return !userPreferences.getBoolean(username + "|TermOfUseAccepted", false);
    }

    public void onAcceptTermOfUse() {
        userPreferences.edit().putBoolean(username + "|TermOfUseAccepted", true).apply();
    }

    /**
     * 0 (automatic) until the user picks another.
     */
    public int getWebsiteToUse() {
        return userPreferences.getInt(username + "|WebsiteToUse", 0);
    }

    public void setWebsiteToUse(int website) {
        userPreferences.edit().putInt(username + "|WebsiteToUse", website).apply();
    }

    public void addLifeCycleHandlerCallback(ILifeCycleHandlerCallback callback) {
        lifeCycleHandlerCallbacks.add(callback);
    }

    public void removeLifeCycleHandlerCallback(ILifeCycleHandlerCallback callback) {
        lifeCycleHandlerCallbacks.remove(callback);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the old value: with screen A started (0 to 1, foreground) and B
        // opened over it (1 to 2), stopping A leaves 1, and only stopping B reaches 0 and reports
        // background.
        if (startedActivities++ == 0) {
            // Iterating over a copy lets a callback add or remove callbacks while it is being
            // notified.
            for (ILifeCycleHandlerCallback callback : new ArrayList<>(lifeCycleHandlerCallbacks)) {
                callback.onEnterForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            for (ILifeCycleHandlerCallback callback : new ArrayList<>(lifeCycleHandlerCallbacks)) {
                callback.onEnterBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

package ca.vallania.gpsiris.services.fcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.exception.MissingCredentialsException;
import ca.vallania.gpsiris.services.queries.UpdateRegistrationIdAndLanguageQuery;
import ca.vallania.gpsiris.ui.activity.GpsIrisActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

/**
 * Gets the FCM token, caches it with the app version code in the "AppInfo" preferences, and sends
 * it to the server. Call registerFirebaseCloudMessaging first, because it sets mActivity and
 * mContext.
 */
public class FirebaseHelper
{
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private Context mContext;
    private FirebaseMessaging mFirebaseMessaging;
    private GpsIrisActivity mActivity;
    private String mRegistrationId;

    public void registerFirebaseCloudMessaging(GpsIrisActivity activity) {

        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        // Check device for Play Services APK.
        if (checkPlayServices())
        {
            mFirebaseMessaging = FirebaseMessaging.getInstance();

            mRegistrationId = getRegistrationId(mContext);

            // Empty means no stored token, or the app version changed. The fetch is asynchronous,
            // so mRegistrationId stays empty until the token listener runs.
            if (mRegistrationId.isEmpty())
                registerInBackground();
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * If the error is user resolvable, a resolution pending intent is requested.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailabilityLight googleAPI = GoogleApiAvailabilityLight.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mContext);
        // Any result other than SUCCESS returns false, so no token is fetched on this run.
        if (result != ConnectionResult.SUCCESS)
        {
            if (googleAPI.isUserResolvableError(result))
            {
                PendingIntent resolution = googleAPI.getErrorResolutionPendingIntent(mActivity, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST);
                // Shows the user how to resolve the error.
                if (resolution != null) {
                    try {
                        resolution.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                Log.i("FCMHelper", "isUserResolvableError returned 'false'.");
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the stored registration ID for the application, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context)
    {
        final SharedPreferences prefs = getFCMPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty())
        {
            Log.i("FCMHelper", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion)
        {
            Log.i("FCMHelper", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the registration ID and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context        application's context.
     * @param registrationId registration ID
     */
    private void storeRegistrationId(Context context, String registrationId)
    {
        final SharedPreferences prefs = getFCMPreferences(context);
        int appVersion = getAppVersion(context);

        Log.i("GCMHelper", "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously. Token and version are saved together, so getRegistrationId
        // always reads a matching pair.
        editor.commit();
    }
    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getFCMPreferences(Context context) {

        // Same file and keys as MyFirebaseMessagingService, so a token refreshed by the service is
        // read here.
        return context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
    }
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e)
        {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Registers the application with FCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground()
    {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (mFirebaseMessaging == null)
                        mFirebaseMessaging = FirebaseMessaging.getInstance();

                    // getToken is already asynchronous. This task only attaches the listener and
                    // returns, and the store happens whenever the task completes.
                    mFirebaseMessaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w("FCMHelper", "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            mRegistrationId = task.getResult();

                            // Store the token
                            storeRegistrationId(mContext, mRegistrationId);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return null;
            }

        }.execute(null, null, null);
    }
    /**
     * Sends the stored registration ID and the system language to the
     * web service.
     */
    public void sendRegistrationToServer()
    {
        // BCP 47 tag, e.g. "en-CA" or "fr-CA".
        String language = Locale.getDefault().toLanguageTag();
        String registrationId = getRegistrationId(mContext);

        // Nothing is sent when no token is stored, or when the version check in getRegistrationId
        // rejects it.
        if (registrationId == null || registrationId.isEmpty())
            return;

        UpdateRegistrationIdAndLanguageQuery query = new UpdateRegistrationIdAndLanguageQuery();
        query.setRegistrationId(registrationId);
        query.setSystemLanguage(language);
        query.setVersionName("1.0.200");

        WebProxy webProxy = new WebProxy(mActivity);

        try
        {
            // The outcome is only logged. A failed update is not retried here.
            webProxy.updateRegistrationIdAndLanguage(query, new ICallback()
            {
                @Override
                public void onResult(CallResponse callResponse) {
                    Log.i("GCMHelper", "Successfully updated the RegistrationId on the server.");
                }

                @Override
                public void onError(CallResponse callResponse) {
                    Log.e("GCMHelper", "An error occurred when updating the RegistrationId on the server.");
                }
            });
        } catch (MissingCredentialsException e)
        {
            e.printStackTrace();
        }

    }
}

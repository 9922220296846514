/*
 * Receives Firebase Cloud Messaging events for the app. A refreshed token is saved together with
 * the current version code. Each incoming data message is copied into a Bundle, logged into shared
 * preferences and sent as an ordered broadcast. A final receiver posts a system notification only
 * when no other receiver changed the broadcast's initial cancelled result. The notification opens
 * the kit list for the message's VehicleId.
 */
package ca.vallania.gpsiris.services.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.ui.activity.KitListActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationManager mNotificationManager;
    public static final int NOTIFICATION_ID = 1;
    /**
     * The channel id is used both when creating the channel and when building the notification, so
     * the two values must match.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";

    @Override
    public void onNewToken(String token) {
        Log.d(getClass().getName(), "Refreshed token");
        // Writes to the same "AppInfo" keys that FirebaseHelper reads. FirebaseHelper treats a
        // stored id as absent when its saved version differs from the current one.
        storeRegistrationId(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String notificationMessage = null;
        Map<String, String> data = remoteMessage.getData();
        Bundle bundle = convertMap(data);

        String alertText = bundle.getString("AlertText");
        // For example, DisplayName "Truck 4" and AlertText "Door open" give "Truck 4: Door open".
        // A missing key is formatted as "null".
        String basicTitle = String.format("%s: %s",
                bundle.getString("DisplayName"),
                alertText);

        // The body of a notification payload takes priority over the title built from the data.
        if (remoteMessage.getNotification() != null)
            notificationMessage = remoteMessage.getNotification().getBody();
        else
            notificationMessage = basicTitle;

        String dataString = "";
        Set<String> keys = bundle.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Each entry adds one line, for example "AlertText: Door open \r\n".
            dataString += String.format("%s: %s \r\n", key, bundle.get(key).toString());
        }

        // Store message content keyed by its sent time.
        dataString += "\r\n";
        SharedPreferences prefs = this.getSharedPreferences("NotificationsData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Entries are keyed by the sent time in milliseconds, so two messages with the same sent
        // time overwrite each other. commit writes synchronously.
        editor.putString(Long.toString(remoteMessage.getSentTime()), dataString);
        editor.commit();

        // A message with no data gets no broadcast and no notification, even if it has a
        // notification payload.
        if (!bundle.isEmpty()) {
            // Let the running activities handle the message first.
            sendIntentToActivities(notificationMessage, bundle);
        }
    }

    private Bundle convertMap(Map<String, String> data) {
        // A null map gives an empty Bundle, which makes onMessageReceived skip the broadcast.
        Bundle bundle = new Bundle(data != null ? data.size() : 0);
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }

    private void sendIntentToActivities(String notificationMessage, Bundle bundle) {
        // Build the ordered broadcast.
        Intent intent = new Intent("GpsIrisNotification");
        // Every data entry, including VehicleId, becomes an extra that receivers can read.
        intent.putExtras(bundle);

        // If none of our current activities handle the intent, we create a notification showing the message.
        BroadcastReceiver cnBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast starts as RESULT_CANCELED. A receiver that sets any other result
                // code, such as RESULT_OK, prevents the notification.
                int resultCode = getResultCode();
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        // This intent is the finished broadcast, so VehicleId comes from the
                        // message data.
                        sendNotification(getApplicationContext(), notificationMessage, intent.getStringExtra("VehicleId"));
                        break;
                    default:
                        // An activity already handled the message.
                        break;
                }
            }
        };
        // The arguments mean: no required permission, this final receiver, no scheduler handler,
        // initial code RESULT_CANCELED, and no initial data or extras.
        this.sendOrderedBroadcast(intent, null, cnBroadCastReceiver, null, Activity.RESULT_CANCELED, null, null);
    }


    /**
     * Stores the registration ID and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context        application's context.
     * @param registrationId registration ID
     */
    private void storeRegistrationId(Context context, String registrationId) {
        // Uses the same keys and file as FirebaseHelper, so either class can read what the other
        // stored.
        final SharedPreferences prefs = getFCMPreferences(context);
        int appVersion = getAppVersion(context);

        Log.i("FCMService", "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getFCMPreferences(Context context) {

        return context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Post a notification to the user's device with a custom message.
     *
     * @param context Application's context.
     * @param message Custom message to be posted.
     * @param kitId   Desired Kit id.
     */
    private void sendNotification(Context context, String message, String kitId) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(getApplicationContext(), KitListActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // CLEAR_TOP reuses an existing KitListActivity task entry by closing the activities above
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The value is null when the message had no VehicleId.
        intent.putExtra("KitId", kitId);

        // Request code 0 with FLAG_UPDATE_CURRENT makes each notification share one PendingIntent,
        // and its KitId extra is replaced by the latest one.
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(this.getText(R.string.application_name))
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);


        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "VALLANIA_GPSIRIS_CHANNEL";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel that already exists is allowed; Android keeps the importance the
            // channel had first.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);

            mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);

            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID); // Channel ID
        }


        // The fixed id 1 means each new notification replaces the one currently shown.
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}

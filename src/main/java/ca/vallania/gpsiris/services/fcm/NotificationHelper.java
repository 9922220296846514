/*
 * Shows an in-app card toast for a notification intent, choosing the style from the intent's
 * NotificationType extra. The toast lasts 4.5 seconds. Any click handler passed in is attached
 * together with the intent.
 */
package ca.vallania.gpsiris.services.fcm;

import android.app.Activity;
import android.content.Intent;

import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.github.johnpersano.supertoasts.util.Style;

public class NotificationHelper {
    public static void showNotificationBanner(Activity currentActivity, Intent intent, OnClickWrapper onClickWrapper) {

        String notificationType = intent.getStringExtra("NotificationType");
        String alertText = intent.getStringExtra("AlertText");

        // Only the type "VolbackFound" gets the green button toast with "DisplayName: AlertText".
        // Any other or missing type shows AlertText alone on a gray toast.
        if (notificationType != null && notificationType.equals("VolbackFound")) {
            String displayName = intent.getStringExtra("DisplayName");

            String notificationText = String.format("%s: %s", displayName, alertText);

            SuperCardToast superCardToast = new SuperCardToast(currentActivity, SuperToast.Type.BUTTON, Style.getStyle(Style.GREEN, SuperToast.Animations.POPUP));
            superCardToast.setDuration(4500);
            superCardToast.setText(notificationText);
            superCardToast.setButtonIcon(SuperToast.Icon.Light.INFO, "View");

            // With no wrapper the toast has no click handling; with one, the intent is handed over
            // along with the wrapper.
            if (onClickWrapper != null)
                superCardToast.setOnClickWrapper(onClickWrapper, intent);

            superCardToast.show();
        } else {
            SuperCardToast superCardToast = new SuperCardToast(currentActivity, SuperToast.Type.STANDARD, Style.getStyle(Style.GRAY, SuperToast.Animations.POPUP));
            superCardToast.setDuration(4500);
            superCardToast.setText(alertText);

            if (onClickWrapper != null)
                superCardToast.setOnClickWrapper(onClickWrapper, intent);

            superCardToast.show();
        }
    }
}

package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import ca.vallania.gpsiris.ui.activity.LogsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogsTest extends AppTest {
    @Test
    public void theLogScreenShowsTheAppsLogFilesAndSendingOffersAnEmailChooser() {
        logIn("alice@fleet.example", "secret1");
        // The phone has an e-mail app.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("plain/text");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail.example";
        mail.activityInfo.name = "mail.example.Compose";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, mail);

        LogsActivity logs = Robolectric.buildActivity(LogsActivity.class).setup().get();
        String shown = ((EditText) logs.findViewById(R.id.textView_logs)).getText().toString();
        assertTrue(shown.contains("\t|LoginFragment: Attempting to login..."));

        shadowOf(logs).clickMenuItem(R.id.action_send);
        Intent chooser = shadowOf(logs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(logs.getString(R.string.LogsViewController_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}

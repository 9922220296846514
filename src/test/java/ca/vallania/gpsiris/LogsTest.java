/*
 * Tests sending the app's log files after a login has written a log line. LogsActivity shows the
 * logs, and its send menu starts a chooser around an ACTION_SEND email; EditAccountActivity's
 * send-logs button also starts a chooser. attachment takes the stream Uri from an email intent and
 * checks that it is a content Uri with read permission granted. It then queries that Uri through
 * the content resolver for name and size, and reads the matching file under the external files
 * directory.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import ca.vallania.gpsiris.ui.activity.EditAccountActivity;
import ca.vallania.gpsiris.ui.activity.LogsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

public class LogsTest extends AppTest {
    @Test
    public void theLogScreenShowsTheAppsLogFilesAndSendingOffersAnEmailChooser() throws Exception {
        logIn("alice@fleet.example", "secret1");
        // The phone has an e-mail app.
        Intent send = new Intent(Intent.ACTION_SEND);
        // Registers a fake mail app for text/plain sends so the chooser has an activity to offer.
        send.setType("text/plain");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail.example";
        mail.activityInfo.name = "mail.example.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, mail);

        LogsActivity logs = Robolectric.buildActivity(LogsActivity.class).setup().get();
        String shown = ((EditText) logs.findViewById(R.id.textView_logs)).getText().toString();
        // Each log line carries a tab and a bar before its tag; the login wrote this one.
        assertTrue(shown.contains("\t|LoginFragment: Attempting to login..."));

        shadowOf(logs).clickMenuItem(R.id.action_send);
        Intent chooser = shadowOf(logs).getNextStartedActivity();
        // The chooser wraps the actual email intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(logs.getString(R.string.LogsViewController_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(attachment(logs, email).contains("\t|LoginFragment: Attempting to login..."));

        // The account screen's button sends the log files themselves.
        Intent mailTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // The mailto registration lets the account screen find an email app for its own send
        // intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(mailTo, mail);
        EditAccountActivity account = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
        account.findViewById(R.id.button_send_logs).performClick();
        Intent allLogs = shadowOf(account).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(attachment(account, allLogs).contains("\t|LoginFragment: Attempting to login..."));
    }

    /** The attachment the e-mail app is given to read: the app's content provider serves the file. */
    private static String attachment(Activity activity, Intent email) throws Exception {
        Uri uri = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content Uri means the mail app reads the file through the provider, and only because
        // of the read grant checked next.
        assertEquals("content", uri.getScheme());
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor served = activity.getContentResolver().query(uri, null, null, null, null)) {
            // The cursor must be moved to its first row before the name and size columns can be
            // read.
            served.moveToFirst();
            // The display name is used as a file name under the external files directory, and the
            // file's length must equal the SIZE column.
            File file = new File(activity.getExternalFilesDir(null), served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
            // Decoded as UTF-8 so the caller can search it for the log line.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
    }
}

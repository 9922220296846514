/*
 * Walks a logged-in user from the first kit's details menu to the problem report. Sending with an
 * empty description must be refused on the phone, with a toast and no upload. Sending with a
 * description must upload it together with the vehicle id and the app's log text. The main looper
 * is idled after each navigation so that queued UI work runs before the next click.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import ca.vallania.gpsiris.ui.activity.KitActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReportProblemTest extends AppTest {
    @Test
    public void theDescriptionAndTheLogFileReachTheServerAndAnEmptyDescriptionIsRefused() {
        KitActivity kit = openKit(logIn("alice@fleet.example", "secret1"), 0).get();
        shadowOf(kit).clickMenuItem(R.id.action_details);
        shadowOf(Looper.getMainLooper()).idle();
        kit.findViewById(R.id.report_problem_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        kit.findViewById(R.id.send_logs_button).performClick();
        // The refusal happens at once: the toast is checked with no wait, and the server has
        // recorded no upload.
        assertEquals(kit.getString(R.string.common_required_field_error), ShadowToast.getTextOfLatestToast());
        assertTrue(server.uploads.isEmpty());

        ((EditText) kit.findViewById(R.id.problem_description_edittext)).setText("The map shows an old position");
        kit.findViewById(R.id.send_logs_button).performClick();
        await(() -> kit.getString(R.string.report_problem_success_message).equals(ShadowToast.getTextOfLatestToast()));
        // The refused attempt uploaded nothing, so the first entry in the server's upload map
        // belongs to this report.
        JsonObject upload = server.uploads.values().iterator().next();
        assertEquals("The map shows an old position", upload.get("Description").getAsString());
        assertEquals("V-100", upload.get("VehicleId").getAsString());
        // The uploaded file must contain a line that the login screen logged during logIn, which
        // shows the report carries the app's own log.
        assertTrue(upload.get("FileContent").getAsString().contains("LoginFragment: Attempting to login..."));
    }
}

/*
 * Drives the kit registration screen as a logged-in user. Each refused activation code must raise
 * its own toast. An accepted code must close the screen and leave the server with the renamed
 * vehicle and a new authorization for that user. One screen instance is reused for all four
 * attempts, so every attempt rewrites both fields before it clicks.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import ca.vallania.gpsiris.ui.activity.RegisterKitActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterKitTest extends AppTest {
    /**
     * Fills both fields and clicks register. The unit name is always "Trailer", and the last
     * assertions read that name back from the server's vehicle record.
     */
    private static void register(RegisterKitActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.activation_code_edittext)).setText(code);
        ((EditText) screen.findViewById(R.id.unit_name_edittext)).setText("Trailer");
        screen.findViewById(R.id.button_register_kit).performClick();
    }

    @Test
    public void eachResultCodeShowsItsMessageAndAnAcceptedCodeReturns() {
        logIn("carol@fleet.example", "secret3");
        RegisterKitActivity screen = Robolectric.buildActivity(RegisterKitActivity.class).setup().get();
        // Each row pairs a code with the toast text it must produce. The texts come from the
        // screen's own resources, so the check does not depend on the locale.
        String[][] refusals = {{"ZZZ-ZZZ-ZZZ", screen.getString(R.string.RegisterUnitController_alert_refused_message)},
                {"EXP-IRE-D42", screen.getString(R.string.RegisterUnitController_alert_expired_message)},
                {"ABC-DEF-GHJ", screen.getString(R.string.RegisterUnitController_alert_alreadyused_message)}};
        for (String[] refusal : refusals) {
            // Clearing the toast record first makes the wait below see only this attempt's toast,
            // not the one left by the previous row.
            ShadowToast.reset();
            register(screen, refusal[0]);
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
        }

        // The accepted code is given in lower case. The only sign of success on the screen is that
        // the activity finishes, which is what the wait checks.
        register(screen, "qrs-tuv-567");
        await(screen::isFinishing);
        assertEquals("Trailer", server.findVehicle("VehicleId", "V-400").get("CustomName").getAsString());
        // Matches the raw JSON text of the server's authorization list, so it needs VehicleId to
        // appear directly before Email in the stored record.
        assertTrue(server.authorizations.toString().contains("\"VehicleId\":\"V-400\",\"Email\":\"carol@fleet.example\""));
    }
}

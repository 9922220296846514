/*
 * Checks that terms acceptance is stored per user. Declining finishes the screen and leaves the
 * terms still due. Accepting clears them for the current user, and loading another user's
 * preferences brings them back.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertTrue;

import ca.vallania.gpsiris.ui.activity.TermOfUseAcceptanceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TermsOfUseTest extends AppTest {
    @Test
    public void declineClosesWithoutRecordingAndAcceptIsKeptPerUser() {
        GpsIrisApplication app = (GpsIrisApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // Loads alice's preferences before the screen opens, so that her answer is the one
        // recorded.
        app.reloadUserPreference("alice@fleet.example");
        TermOfUseAcceptanceActivity terms = Robolectric.buildActivity(TermOfUseAcceptanceActivity.class).setup().get();
        terms.findViewById(R.id.button_decline).performClick();
        // Declining finishes the screen right away but records nothing, so the terms are still
        // due.
        assertTrue(terms.isFinishing());
        assertTrue(app.mustShowTermOfUse());

        // A fresh screen is needed because the first one is already finishing.
        terms = Robolectric.buildActivity(TermOfUseAcceptanceActivity.class).setup().get();
        terms.findViewById(R.id.button_accept).performClick();
        assertTrue(!app.mustShowTermOfUse());
        // Switching to bob, who has not accepted, makes the terms due again.
        app.reloadUserPreference("bob@fleet.example");
        assertTrue(app.mustShowTermOfUse());
    }
}

/*
 * Covers the forgot-password flow against the web service replacement. One test leaves the screen
 * while the request is out, then checks that the service still set a temporary password but that
 * no toast appeared. The other test shows that an unknown email keeps the screen open, while a
 * known one closes it with a success toast. Logging in with the temporary password opens the
 * change-password screen for a result. The new password, once handed back to the login screen,
 * logs in and is stored by the service.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.ui.activity.EditPasswordActivity;
import ca.vallania.gpsiris.ui.activity.ForgotPasswordActivity;
import ca.vallania.gpsiris.ui.activity.KitListActivity;
import ca.vallania.gpsiris.ui.activity.LoggedOutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ForgotPasswordTest extends AppTest {
    @Test
    public void aSentPasswordAnsweredAfterLeavingTheScreenIsDropped() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) forgot.findViewById(R.id.forgotpass_email_edittext)).setText("carol@fleet.example");
        forgot.findViewById(R.id.button_forgot_password).performClick();
        // The screen's fragment is removed right after the tap, so the answer arrives with no
        // fragment to show it on.
        leave(forgot);
        settle();
        assertTrue(server.findUser("carol@fleet.example").has("TemporaryPassword"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aTemporaryPasswordForcesAChangeAndTheNewPasswordLogsIn() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) forgot.findViewById(R.id.forgotpass_email_edittext)).setText("nobody@fleet.example");
        forgot.findViewById(R.id.button_forgot_password).performClick();
        await(() -> forgot.getString(R.string.forgotpassword_sent_fail_toast).equals(ShadowToast.getTextOfLatestToast()));
        // After a failure the button is enabled again, so the user can correct the email and retry
        // on the same screen.
        assertTrue(!forgot.isFinishing() && forgot.findViewById(R.id.button_forgot_password).isEnabled());

        ((EditText) forgot.findViewById(R.id.forgotpass_email_edittext)).setText("carol@fleet.example");
        forgot.findViewById(R.id.button_forgot_password).performClick();
        await(forgot::isFinishing);
        assertEquals(forgot.getString(R.string.forgotpassword_sent_success_toast), ShadowToast.getTextOfLatestToast());
        String temporary = server.findUser("carol@fleet.example").get("TemporaryPassword").getAsString();

        ActivityController<LoggedOutActivity> screen = Robolectric.buildActivity(LoggedOutActivity.class).setup();
        LoggedOutActivity login = screen.get();
        ((EditText) login.findViewById(R.id.email_text)).setText("carol@fleet.example");
        ((EditText) login.findViewById(R.id.password_text)).setText(temporary);
        login.findViewById(R.id.button_login).performClick();
        await(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent changeIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(EditPasswordActivity.class.getName(), changeIntent.getComponent().getClassName());
        assertTrue(changeIntent.getBooleanExtra("forgot-password", false));

        // The login screen pauses before the change screen is set up and stops after it, the order
        // Android uses when one screen covers another.
        screen.pause();
        EditPasswordActivity change = Robolectric.buildActivity(EditPasswordActivity.class, changeIntent).setup().get();
        // The change-password screen covers the login screen, which stops (and empties its fields).
        screen.stop();
        ((EditText) change.findViewById(R.id.new_password_edittext)).setText("carol-new");
        ((EditText) change.findViewById(R.id.new_password_confirm_edittext)).setText("carol-new");
        change.findViewById(R.id.button_change_password).performClick();
        await(change::isFinishing);

        // Old starts are cleared, so the wait below only sees the kit list that the login screen
        // starts after the result.
        shadowOf(login).clearNextStartedActivities();
        // Restart, then the result, then resume: the result reaches the login screen between its
        // restart and its resume, as it does when the covering screen finishes.
        screen.restart();
        shadowOf(login).receiveResult(changeIntent, Activity.RESULT_OK, shadowOf(change).getResultIntent());
        screen.resume();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(KitListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Both the app's stored login and the service now hold the new password, so the old
        // temporary one is no longer used.
        assertEquals("carol-new", WebProxy.getLoginQuery().getPassword());
        assertEquals("carol-new", server.findUser("carol@fleet.example").get("Password").getAsString());
    }
}

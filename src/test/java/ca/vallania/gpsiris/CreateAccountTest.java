/*
 * Checks the create-account screen opened from the login screen. A blank required field is refused
 * with a toast before any call is made, and an email the service already knows is refused by the
 * service, which then creates nothing. A new email creates the user and closes the screen. Once
 * that result reaches the login screen, the app logs in as the new user and opens the kit list.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.ui.activity.CreateAccountActivity;
import ca.vallania.gpsiris.ui.activity.KitListActivity;
import ca.vallania.gpsiris.ui.activity.LoggedOutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CreateAccountTest extends AppTest {
    /**
     * Fills all six form fields: both email fields get the given email and both password fields
     * get the same password, so a test can then blank one field or switch the email.
     */
    private static void fill(Activity activity, String email) {
        int[] ids = {R.id.firstname_edittext, R.id.lastname_edittext, R.id.email_edittext, R.id.confirm_email_edittext, R.id.password_edittext, R.id.confirm_password_edittext};
        String[] values = {"Dana", "Lee", email, email, "dana-pass", "dana-pass"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        }
    }

    @Test
    public void createAccountChecksTheFormAndANewAccountLogsIn() {
        LoggedOutActivity login = Robolectric.buildActivity(LoggedOutActivity.class).setup().get();
        login.findViewById(R.id.button_create_account).performClick();
        // The create screen is started for a result, so its intent is kept in order to hand that
        // result back to the login screen later.
        Intent createIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, createIntent).setup().get();

        fill(create, "dana@fleet.example");
        ((EditText) create.findViewById(R.id.lastname_edittext)).setText("");
        shadowOf(create).clickMenuItem(R.id.action_create);
        // No wait is needed here: the required-field toast is already shown when the menu click
        // returns, so the check runs without the server.
        assertEquals(create.getString(R.string.common_required_field_error), ShadowToast.getTextOfLatestToast());

        fill(create, "bob@fleet.example");
        shadowOf(create).clickMenuItem(R.id.action_create);
        await(() -> create.getString(R.string.createaccount_alert_fail1_message).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.findUser("dana@fleet.example"));

        fill(create, "dana@fleet.example");
        shadowOf(create).clickMenuItem(R.id.action_create);
        await(create::isFinishing);
        assertNotNull(server.findUser("dana@fleet.example"));

        // Earlier starts are cleared, so the next started activity can only be the one the login
        // screen starts on receiving the result.
        shadowOf(login).clearNextStartedActivities();
        shadowOf(login).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(KitListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("dana@fleet.example", WebProxy.getLoginQuery().getLogin());
    }
}

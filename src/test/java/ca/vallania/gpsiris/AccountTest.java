/*
 * Robolectric tests of the account, profile edit, password change and logout screens against the
 * test server from AppTest, each starting with a login. They check what the screens show, the
 * toasts, what the server stored, and the app state left behind: the website choice, the login
 * query in WebProxy, the stored credentials and the monitored beacon regions.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.ui.activity.AccountActivity;
import ca.vallania.gpsiris.ui.activity.EditAccountActivity;
import ca.vallania.gpsiris.ui.activity.EditPasswordActivity;
import ca.vallania.gpsiris.ui.activity.LoggedOutActivity;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void accountShowsTheUserAndEditsComeBackWithTheWebsiteChoiceKept() {
        logIn("alice@fleet.example", "secret1");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The fields fill in only once the fetched account arrives, so the first check waits; the
        // phone check then needs no wait.
        await(() -> text(account, R.id.firstname_show_account_textview).equals("Alice"));
        assertEquals("514-555-0101", text(account, R.id.phone_show_account_textview));

        shadowOf(account).clickMenuItem(R.id.action_edit);
        Intent editIntent = shadowOf(account).getNextStartedActivityForResult().intent;
        EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class, editIntent).setup().get();
        await(() -> text(edit, R.id.lastname_edittext).equals("Martin"));
        ((EditText) edit.findViewById(R.id.firstname_edittext)).setText("");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertEquals(edit.getString(R.string.common_required_field_error), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.firstname_edittext)).setText("Alicia");
        ((Spinner) edit.findViewById(R.id.spinner_website_to_use)).setSelection(2);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // The answer waits for the main thread: the screen closes only when that thread runs it.
        ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(10000);
        assertFalse(edit.isFinishing());
        await(edit::isFinishing);

        // Reads back what the server stored, not only what the screen shows.
        assertEquals("Alicia", server.findUser("alice@fleet.example").get("FirstName").getAsString());
        assertEquals(2, ((GpsIrisApplication) edit.getApplication()).getWebsiteToUse());
        // The edit screen's result goes back to the account screen, which shows the new first name
        // from it.
        shadowOf(account).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("Alicia", text(account, R.id.firstname_show_account_textview));
    }

    @Test
    public void anEditSavedWhenTheAccountCouldNotBeFetchedIsShown() {
        logIn("alice@fleet.example", "secret1");
        // Without an active network Connectivity.isConnected is false, so the account fetch fails
        // with the error toast; the network is then restored for the edit.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals(account.getString(R.string.useraccount_fetch_information_error_toast), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        shadowOf(account).clickMenuItem(R.id.action_edit);
        Intent editIntent = shadowOf(account).getNextStartedActivityForResult().intent;
        // Edited values arrive in the result extras firstname, lastname and phone, and are shown
        // even though the fetch had failed.
        Intent edited = new Intent().putExtra("firstname", "Alicia").putExtra("lastname", "Martin").putExtra("phone", "514-555-0101");
        shadowOf(account).receiveResult(editIntent, Activity.RESULT_OK, edited);
        assertEquals("Alicia", text(account, R.id.firstname_show_account_textview));
    }

    @Test
    public void accountAnswersThatComeAfterTheUserLeftAreDroppedButTheNewPasswordIsKept() {
        logIn("alice@fleet.example", "secret1");
        // Created, started and resumed, then left at once, before its fetch can answer.
        leave(Robolectric.buildActivity(AccountActivity.class).create().start().resume().get());
        EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.old_password_edittext)).setText("secret1");
        ((EditText) edit.findViewById(R.id.new_password_edittext)).setText("newsecret");
        ((EditText) edit.findViewById(R.id.new_password_confirm_edittext)).setText("newsecret");
        edit.findViewById(R.id.button_change_password).performClick();
        leave(edit);
        settle();
        assertEquals("newsecret", server.findUser("alice@fleet.example").get("Password").getAsString());
        assertEquals("newsecret", WebProxy.getLoginQuery().getPassword());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void changePasswordRefusesAWrongOldPasswordAndKeepsTheNewOne() {
        logIn("alice@fleet.example", "secret1");
        EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.new_password_edittext)).setText("newsecret");
        ((EditText) edit.findViewById(R.id.new_password_confirm_edittext)).setText("newsecreT");
        edit.findViewById(R.id.button_change_password).performClick();
        assertEquals(edit.getString(R.string.common_password_mismatch_toast), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.new_password_confirm_edittext)).setText("newsecret");
        ((EditText) edit.findViewById(R.id.old_password_edittext)).setText("not-it");
        edit.findViewById(R.id.button_change_password).performClick();
        // The refusal of the wrong old password comes later, so the test waits for its toast.
        await(() -> edit.getString(R.string.editpassword_bad_password_error_toast).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) edit.findViewById(R.id.old_password_edittext)).setText("secret1");
        edit.findViewById(R.id.button_change_password).performClick();
        await(edit::isFinishing);
        // Server, WebProxy's query and the stored credentials all hold the new password; the last
        // two are what GpsIrisApplication.onPasswordModified updates.
        assertEquals("newsecret", server.findUser("alice@fleet.example").get("Password").getAsString());
        assertEquals("newsecret", WebProxy.getLoginQuery().getPassword());
        assertEquals("newsecret", ((GpsIrisApplication) edit.getApplication()).getCredentialsManager().getCredentials().getPassword());
    }

    @Test
    public void logoutReturnsToTheLoginScreenWithTheCredentialsForgotten() {
        logIn("alice@fleet.example", "secret1");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.button_logout).performClick();

        assertEquals(LoggedOutActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        GpsIrisApplication app = (GpsIrisApplication) account.getApplication();
        // False because logout cleared the login query; loadStoredCredentials is false because the
        // credentials file was cleared.
        assertFalse(app.isAuthenticated());
        assertFalse(app.getCredentialsManager().loadStoredCredentials());
        // The phone no longer watches the last user's kits.
        assertTrue(BeaconManager.getInstanceForApplication(app).getMonitoredRegions().isEmpty());
        LoggedOutActivity login = Robolectric.buildActivity(LoggedOutActivity.class).setup().get();
        // With nothing stored the login screen starts with an empty e-mail and opens no other
        // screen.
        assertEquals("", text(login, R.id.email_text));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}

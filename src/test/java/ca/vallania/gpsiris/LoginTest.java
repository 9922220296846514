/*
 * Tests login from the LoggedOutActivity form. A successful login leads to KitListActivity, then
 * to the terms of use, then to the loaded kit list. A wrong password shows a toast and stays on
 * the screen, and an answer that arrives after the screen is left is dropped. The tests also cover
 * a recreated screen handling the location permission result and stored credentials logging in on
 * their own. submitLogin builds a fresh login screen, fills both fields and taps login, returning
 * the activity so the caller can wait on what it starts.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;


import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.ui.activity.KitListActivity;
import ca.vallania.gpsiris.ui.activity.LoggedOutActivity;
import ca.vallania.gpsiris.ui.activity.TermOfUseAcceptanceActivity;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
    private LoggedOutActivity submitLogin(String email, String password) {
        // setup takes the activity through create, start and resume, so its views exist and accept
        // clicks.
        LoggedOutActivity activity = Robolectric.buildActivity(LoggedOutActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email_text)).setText(email);
        ((EditText) activity.findViewById(R.id.password_text)).setText(password);
        // The login answer is not awaited here; callers poll for its effects.
        activity.findViewById(R.id.button_login).performClick();
        return activity;
    }

    @Test
    public void loginFromTheFormOpensTheKitListWithTheUsersVehicles() {
        LoggedOutActivity activity = submitLogin("alice@fleet.example", "secret1");
        // peek leaves the intent queued, so the get on the next line still returns it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(KitListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(((GpsIrisApplication) activity.getApplication()).isAuthenticated());

        ActivityController<KitListActivity> kitList = Robolectric.buildActivity(KitListActivity.class, next).setup();
        // A new user first gets the terms of use, and the kits load once they are accepted.
        Intent terms = shadowOf(kitList.get()).getNextStartedActivity();
        assertEquals(TermOfUseAcceptanceActivity.class.getName(), terms.getComponent().getClassName());
        TermOfUseAcceptanceActivity acceptance = Robolectric.buildActivity(TermOfUseAcceptanceActivity.class, terms).setup().get();
        acceptance.findViewById(R.id.button_accept).performClick();
        assertTrue(acceptance.isFinishing());
        // Pausing and resuming brings the list back to the foreground, as when the terms screen
        // finishes, and the kits then load as polled below.
        kitList.pause().resume();

        ListView list = kitList.get().findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Each adapter item is the vehicle's JSONObject, read here by its CustomName.
        assertEquals("Red pickup", ((JSONObject) list.getAdapter().getItem(0)).optString("CustomName"));
        assertEquals("Blue van", ((JSONObject) list.getAdapter().getItem(1)).optString("CustomName"));
    }

    @Test
    public void wrongPasswordShowsTheFailureAndStays() {
        LoggedOutActivity activity = submitLogin("alice@fleet.example", "wrong");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.login_alert_authentication_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed login leaves WebProxy with no login query.
        assertNull(WebProxy.getLoginQuery());
    }

    @Test
    public void aFailedLoginAnsweredAfterLeavingTheScreenIsDropped() {
        // The screen is left before settle lets pending work finish, so the failure arrives with
        // no screen to show it on: no toast appears and no query is stored.
        leave(submitLogin("alice@fleet.example", "wrong"));
        settle();
        assertNull(WebProxy.getLoginQuery());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void theRecreatedLoginScreenTakesThePermissionAnswer() {
        ActivityController<LoggedOutActivity> screen = Robolectric.buildActivity(LoggedOutActivity.class).setup();
        // recreate destroys and rebuilds the activity, and screen.get then returns the new
        // instance.
        screen.recreate();
        LoggedOutActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.email_text)).setText("typed");
        // Request code 5141 with a granted fine-location result, delivered to the recreated
        // instance, empties the email typed just before.
        activity.onRequestPermissionsResult(5141, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("", ((EditText) activity.findViewById(R.id.email_text)).getText().toString());
    }

    @Test
    public void storedCredentialsLogInByThemselvesNextTime() {
        logIn("bob@fleet.example", "secret2");
        // Clearing the query means the check at the end can only pass if the second screen logged
        // in again.
        WebProxy.setLoginQuery(null);

        LoggedOutActivity again = Robolectric.buildActivity(LoggedOutActivity.class).setup().get();
        // The new screen fills in the email saved by the earlier login.
        assertEquals("bob@fleet.example", ((EditText) again.findViewById(R.id.email_text)).getText().toString());
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(KitListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("secret2", WebProxy.getLoginQuery().getPassword());
    }
}

/*
 * Drives the kit screen's authorizations part end to end against the web service replacement. It
 * lists the kit's authorizations, then revokes one after a confirmation dialog and checks that the
 * service no longer holds it. It then generates an access code and checks that the service stored
 * it. Last, it stops the service and leaves the screen while a generate call is out, and checks
 * that the failure leaves the code already shown in place.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ca.vallania.gpsiris.ui.activity.KitActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AuthorizationsTest extends AppTest {
    @Test
    public void authorizationsAreListedRevokedAfterConfirmationAndAccessCodesGenerated() {
        KitActivity kit = openKit(logIn("alice@fleet.example", "secret1"), 0).get();
        shadowOf(kit).clickMenuItem(R.id.action_details);
        shadowOf(Looper.getMainLooper()).idle();
        kit.findViewById(R.id.view_authorizations_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = kit.findViewById(android.R.id.list);
        // The list fills from a web call answered on a worker thread, so the test runs the looper
        // until the list has three rows instead of reading it at once.
        await(() -> list.getAdapter().getCount() == 3);
        View bob = list.getAdapter().getView(1, null, list);
        assertEquals("Bob Roy", ((TextView) bob.findViewById(android.R.id.text1)).getText().toString());
        View voucher = list.getAdapter().getView(2, null, list);
        assertEquals(" EXP-IRE-D42", ((TextView) voucher.findViewById(android.R.id.text1)).getText().toString());

        // Revoking asks first: only the dialog's positive button sends the call, after which the
        // list drops to two rows and the revoked id is gone from the service's store.
        bob.findViewById(R.id.button_authorization_revoke).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == 2);
        assertFalse(server.authorizations.toString().contains("\"A-3\""));

        assertEquals(View.VISIBLE, kit.findViewById(R.id.btn_add_user).getVisibility());
        kit.findViewById(R.id.btn_add_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        kit.findViewById(R.id.button_generate_authorization).performClick();
        TextView code = kit.findViewById(R.id.activation_code_edittext);
        await(() -> code.getText().length() > 0);
        assertTrue(code.getText().toString(), code.getText().toString().matches(" [A-Z0-9]{3}-[A-Z0-9]{3}-[A-Z0-9]+"));
        // The shown code, for example " AB1-CD2-E3", is held by the service without its dashes or
        // leading space, as "AB1CD2E3", which is why both are stripped before the search.
        assertTrue(server.authorizations.toString().contains(code.getText().toString().replace("-", "").trim()));

        // A failure answered after the user has left the screen is dropped.
        ((GpsIrisApplication) kit.getApplication()).setWebsiteToUse(1);
        server.stop();
        kit.findViewById(R.id.button_generate_authorization).performClick();
        // The fragment is removed while the generate call is still out, so its failure arrives
        // with no screen to show it on.
        leave(kit);
        settle();
        assertTrue(code.getText().length() > 0);
    }
}

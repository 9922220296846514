/*
 * Edits a kit from its details view and checks that the web service replacement stored the custom
 * name, the geofence switch, the speed alert switch and the speed limit. It then deletes the kit
 * through two separate confirmation dialogs and checks that the vehicle is gone from the service.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import ca.vallania.gpsiris.ui.activity.KitActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditKitTest extends AppTest {
    @Test
    public void nameGeofenceAndSpeedLimitAreSavedAndDeleteNeedsTwoConfirmations() {
        KitActivity kit = openKit(logIn("alice@fleet.example", "secret1"), 0).get();
        shadowOf(kit).clickMenuItem(R.id.action_details);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) kit.findViewById(R.id.custom_name_edittext)).setText("Work pickup");
        ((Switch) kit.findViewById(R.id.switch_geo_fence_alert)).setChecked(false);
        ((Switch) kit.findViewById(R.id.switch_speed_alert)).setChecked(true);
        ((SeekBar) kit.findViewById(R.id.speed_alert_seek_bar)).setProgress(15);
        shadowOf(kit).clickMenuItem(R.id.action_save);
        JsonObject vehicle = server.findVehicle("VehicleId", "V-100");
        await(() -> "Work pickup".equals(vehicle.get("CustomName").getAsString()));
        assertEquals(false, vehicle.get("IsGeofenceActive").getAsBoolean());
        assertEquals(true, vehicle.get("IsSpeedLimited").getAsBoolean());
        // The seek bar was set to 15, yet the service holds 120, so the bar's position is turned
        // into a speed before it is sent.
        assertEquals(120, vehicle.get("SpeedLimit").getAsInt());

        // After the save the details view goes away, taking its delete button with it, so the
        // details view must be opened again to reach the button.
        await(() -> kit.findViewById(R.id.delete_unit_button) == null);
        shadowOf(kit).clickMenuItem(R.id.action_details);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        kit.findViewById(R.id.delete_unit_button).performClick();
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The second confirmation is a distinct dialog, not the first one still showing; only its
        // positive button leads to the delete.
        assertTrue(first != second);
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(kit::isFinishing);
        assertNull(server.findVehicle("VehicleId", "V-100"));
    }
}

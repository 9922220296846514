/*
 * Static checks that Bluetooth can be used: whether the adapter exists and is on, and whether both
 * Bluetooth permissions were granted.
 */
package ca.vallania.gpsiris.services.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class BluetoothTools {
    /**
     * True when the phone has a Bluetooth adapter and it is on.
     */
    public static boolean checkBluetoothAvailability() {
        // Null on a device without Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean doesUserHavePermission(Context context) {
        // True only when both permissions are granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
    }
}

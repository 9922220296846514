/*
 * Keeps one shared helper bound to the most recent Activity; it polls internet connectivity every
 * 5000 ms and shows a persistent card banner when the device is offline. startCheckStateProcess
 * clears any banners, checks once at once and starts a Handler loop, and stopCheckStateProcess
 * ends that loop. Tapping a banner opens a dialog whose dismiss choice sets a per-banner flag,
 * which keeps that banner hidden until clearDismissStatus resets it. The three banner fields
 * double as the "shown" state, and each show method first checks anyBannerActive, so at most one
 * banner is on screen at a time.
 */
package ca.vallania.gpsiris.services.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import ca.vallania.gpsiris.R;

import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.michaelflisar.lumberjack.L2;

public class AlertHelper {
    static final String TAG = "AlertHelper";

    /**
     * Shared instance returned by getInstance; it holds whichever Activity was passed most
     * recently.
     */
    private static AlertHelper mInstance= null;
    private Activity context;

    /**
     * Creates the instance on the first call and afterwards only rebinds it to the given Activity,
     * so banner fields and dismiss flags carry over between activities that use it.
     */
    public static AlertHelper getInstance(Activity context){
        if(mInstance == null)
        {
            mInstance = new AlertHelper(context);
        }else
        {
            mInstance.setContext(context);
        }
        return mInstance;
    }

    public void setContext(Activity context){
        this.context = context;
    }

    /**
     * Lets suppressed banners appear again; until this runs, a banner the user dismissed through
     * its dialog stays hidden on every poll.
     */
    public void clearDismissStatus() {
        dismissBluetoothBanner = false;
        dismissLocationBanner = false;
        dismissInternetBanner = false;
    }

    /**
     * Public as well, so calling it directly gives a helper separate from the shared instance,
     * with its own banners and flags.
     */
    public AlertHelper(Activity context) {
        this.context = context;
    }

    /**
     * Each field is non-null exactly while its banner is shown; every removal path sets it back to
     * null so anyBannerActive and the show methods see the banner as gone.
     */
    private SuperCardToast superCardToastBluetooth;
    private SuperCardToast superCardToastLocation;
    private SuperCardToast superCardToastInternet;

    /**
     * Set only from a dialog's dismiss choice; while true, the matching show method creates
     * nothing.
     */
    private Boolean dismissBluetoothBanner = false;
    private Boolean dismissLocationBanner = false;
    private Boolean dismissInternetBanner = false;

    /**
     * Non-null only while polling runs; the runnable checks it, so a run already queued when
     * stopCheckStateProcess cleared it neither checks nor reschedules.
     */
    private Handler taskHandler;

    Runnable checkAllStatesRunnable = new Runnable() {
        @Override
        public void run() {
            // Checks, then reposts itself 5000 ms later, forming the polling loop for as long as
            // the handler exists.
            if(taskHandler != null) {
                checkAllStates();
                taskHandler.postDelayed(this, 5000);
            }
        }
    };

    /**
     * Dismisses any shown banners so that the check below rebuilds them on the current context,
     * runs one check immediately, and starts the 5000 ms loop only if none is running, so repeated
     * calls do not stack loops.
     */
    public void startCheckStateProcess() {
        if(superCardToastBluetooth != null) {
            superCardToastBluetooth.dismiss();
            superCardToastBluetooth = null;
        }

        if(superCardToastLocation != null) {
            superCardToastLocation.dismiss();
            superCardToastLocation = null;
        }

        if(superCardToastInternet != null) {
            superCardToastInternet.dismiss();
            superCardToastInternet = null;
        }

        checkAllStates();
        if(taskHandler == null) {
            // new Handler() binds to the calling thread's Looper, so the loop and every banner it
            // shows run on the thread that called this.
            taskHandler = new Handler();
            taskHandler.postDelayed(checkAllStatesRunnable, 5000);
        }
    }

    /**
     * Cancels the pending run and drops the handler; banners already on screen are left as they
     * are.
     */
    public void stopCheckStateProcess() {
        if(taskHandler != null) {
            taskHandler.removeCallbacks(checkAllStatesRunnable);
            taskHandler = null;
        }
    }

    /**
     * Each poll runs the internet check.
     */
    private void checkAllStates() {
        L2.d("checkAllStates");
        checkInternetState();
    }

    private void checkBluetoothState() {
        // A phone without Bluetooth is treated like Bluetooth being off and shows the banner.
        if (BluetoothTools.checkBluetoothAvailability()) {
            // Bluetooth is available, so any Bluetooth banner still shown is removed.
            if(superCardToastBluetooth != null) {
                superCardToastBluetooth.dismiss();
                superCardToastBluetooth = null;
            }
        } else {
            showBluetoothBanner();
        }
    }

    private void checkLocationState() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is tested; location from other providers does not count as enabled
        // here.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { // Check if device has its GPS on
            showLocationBanner();
        }
        else {
            if(superCardToastLocation != null) {
                superCardToastLocation.dismiss();
                superCardToastLocation = null;
            }
        }
    }

    private void checkInternetState() {
        // Offline requests the banner, and showInternetBanner itself decides whether to create
        // one; once connected, a shown banner is removed.
        if (!Connectivity.isConnected(context)) {
            showInternetBanner();
        }
        else {
            if(superCardToastInternet != null) {
                superCardToastInternet.dismiss();
                superCardToastInternet = null;
            }
        }
    }

    /**
     * Opened by tapping the Bluetooth banner; setCancelable(false) means it closes only through
     * one of its two buttons.
     */
    private void showBluetoothAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context.getString(R.string.alert_bluetooth_message))
                .setTitle(context.getString(R.string.alert_bluetooth_title))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.enable), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // Turns the default adapter on from within the app; the banner is not
                        // touched here.
                        mBluetoothAdapter.enable();
                    }
                })
                .setNegativeButton(context.getString(R.string.alert_dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // If the banner was already removed while the dialog was open, no
                        // suppression is recorded.
                        if(superCardToastBluetooth != null) {
                            dismissBluetoothBanner = true;
                            superCardToastBluetooth.dismiss();
                            superCardToastBluetooth = null;
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showLocationAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context.getString(R.string.alert_location_message))
                .setTitle(context.getString(R.string.alert_location_title))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.alert_opensettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the system location settings; the banner is left in place here.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(context.getString(R.string.alert_dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if(superCardToastLocation != null) {
                            dismissLocationBanner = true;
                            superCardToastLocation.dismiss();
                            superCardToastLocation = null;
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Here the positive button suppresses the banner, and the negative one only closes the dialog,
     * leaving the banner shown.
     */
    private void showInternetAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context.getString(R.string.alert_internet_message))
                .setTitle(context.getString(R.string.alert_internet_title))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.alert_dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if(superCardToastInternet != null) {
                            dismissInternetBanner = true;
                            superCardToastInternet.dismiss();
                            superCardToastInternet = null;
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.alert_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True while any of the three banners is shown; the first problem to get a banner keeps the
     * screen until that banner is removed.
     */
    private Boolean anyBannerActive() {
        if(superCardToastBluetooth != null) return true;
        if(superCardToastLocation != null) return true;
        if(superCardToastInternet != null) return true;

        return false;
    }

    private void showBluetoothBanner() {
        // Skips when another banner is up or the user dismissed this one; since the field is set
        // here, repeated polls do not stack Bluetooth banners.
        if(!anyBannerActive() && !dismissBluetoothBanner) {
            superCardToastBluetooth = new SuperCardToast(context, SuperToast.Type.STANDARD, Style.getStyle(Style.RED, SuperToast.Animations.POPUP));
            superCardToastBluetooth.setText(context.getString(R.string.alert_bluetooth_banner_message));
            // A very large display duration; the code removes the banner through dismiss() when a
            // check or the dialog clears it.
            superCardToastBluetooth.setDuration(999999);
            superCardToastBluetooth.setIcon(SuperToast.Icon.Light.INFO, SuperToast.IconPosition.LEFT);
            superCardToastBluetooth.setBackground(SuperToast.Background.RED);
            superCardToastBluetooth.setTextColor(Color.WHITE);
            superCardToastBluetooth.getView().setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Reacts to the initial press and consumes it, so each press opens one dialog;
                    // the rest of the gesture is reported as unhandled.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        showBluetoothAlert();
                        return true;
                    }
                    return false;
                }
            });

            superCardToastBluetooth.show();
        }
    }

    private void showLocationBanner() {
        // Same guard as the Bluetooth banner: nothing is created while another banner is up or
        // after this one was suppressed.
        if(!anyBannerActive() && !dismissLocationBanner) {
            superCardToastLocation = new SuperCardToast(context, SuperToast.Type.STANDARD, Style.getStyle(Style.RED, SuperToast.Animations.POPUP));
            superCardToastLocation.setText(context.getString(R.string.alert_location_banner_message));
            superCardToastLocation.setDuration(999999);
            superCardToastLocation.setIcon(SuperToast.Icon.Light.INFO, SuperToast.IconPosition.LEFT);
            // Gray background, while the Bluetooth banner is red and the internet banner orange,
            // even though all three start from the red style.
            superCardToastLocation.setBackground(SuperToast.Background.GRAY);
            superCardToastLocation.setTextColor(Color.WHITE);
            superCardToastLocation.getView().setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        showLocationAlert();
                        return true;
                    }
                    return false;
                }
            });

            superCardToastLocation.show();
        }
    }

    private void showInternetBanner() {
        // Because the field is assigned here, a poll that finds the device still offline does not
        // create a second internet banner.
        if(!anyBannerActive() && !dismissInternetBanner) {
            superCardToastInternet = new SuperCardToast(context, SuperToast.Type.STANDARD, Style.getStyle(Style.RED, SuperToast.Animations.POPUP));
            superCardToastInternet.setText(context.getString(R.string.alert_internet_banner_message));
            superCardToastInternet.setDuration(999999);
            superCardToastInternet.setIcon(SuperToast.Icon.Light.INFO, SuperToast.IconPosition.LEFT);
            superCardToastInternet.setBackground(SuperToast.Background.ORANGE);
            superCardToastInternet.setTextColor(Color.WHITE);
            superCardToastInternet.getView().setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        showInternetAlert();
                        return true;
                    }
                    return false;
                }
            });

            superCardToastInternet.show();
        }
    }
}

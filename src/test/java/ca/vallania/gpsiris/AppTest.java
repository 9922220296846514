package ca.vallania.gpsiris;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import ca.vallania.gpsiris.ui.activity.GpsIrisActivity;
import ca.vallania.gpsiris.ui.activity.KitActivity;
import ca.vallania.gpsiris.ui.activity.KitListActivity;
import ca.vallania.gpsiris.ui.activity.LoggedOutActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.FleetWebService;
import timber.log.Timber;

/**
 * Base of the tests: each test gets a fresh web service replacement (stubs/server) on 127.0.0.1,
 * and the app's https://...example hosts are sent to it by a URL stream handler (the setting that
 * points runs at this machine). After each test the app's singletons are dropped, as a new process
 * would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected FleetWebService server;

    @Before
    public void startServer() throws IOException {
        // The phone's user has granted what the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // It has Bluetooth LE, switched on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        server = new FleetWebService(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        pointAppAt(server.start(0));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty("gpsiris.port.telematics.fleetservice.example");
        System.clearProperty("gpsiris.port.telematics2.fleetservice.example");
        Timber.uprootAll();
        for (String name : new String[]{"ca.vallania.gpsiris.services.WebProxy.loginQuery", "ca.vallania.gpsiris.services.WebProxy.fallbackModeUntil",
                "ca.vallania.gpsiris.services.utils.LocationHelper.mInstance", "ca.vallania.gpsiris.services.utils.KitDetectionWrapper.mInstance",
                "ca.vallania.gpsiris.services.utils.AlertHelper.mInstance", "ca.vallania.gpsiris.services.utils.VariableStore.mInstance",
                "ca.vallania.gpsiris.services.utils.LogHelper.mInstance", "ca.vallania.gpsiris.services.utils.BeaconsManager.mInstance",
                "org.altbeacon.beacon.BeaconManager.sInstance", "org.altbeacon.beacon.service.MonitoringStatus.sInstance"}) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, field.getType() == Long.class ? (Object) 0L : null);
        }
    }

    /**
     * Sends https requests for the app's .example hosts to the server, same path and query; the
     * property gpsiris.port.HOST sends one host elsewhere.
     */
    static void pointAppAt(int port) {
        System.setProperty("gpsiris.server.port", String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().endsWith(".example")) {
                        throw new IOException("No network here: " + url);
                    }
                    int to = Integer.parseInt(System.getProperty("gpsiris.port." + url.getHost(), System.getProperty("gpsiris.server.port")));
                    return new URL("http", "127.0.0.1", to, url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Installed by an earlier test of this JVM; it reads the port from the property.
        }
    }

    /**
     * Logs in through the login screen, as the user would, and returns the kit list screen it opens
     * (the terms of use already accepted on this phone, and the background service the app asked
     * for created and given each later start, as the phone would).
     */
    protected ActivityController<KitListActivity> logIn(String email, String password) {
        ActivityController<LoggedOutActivity> screen = Robolectric.buildActivity(LoggedOutActivity.class).setup();
        LoggedOutActivity login = screen.get();
        ((EditText) login.findViewById(R.id.email_text)).setText(email);
        ((EditText) login.findViewById(R.id.password_text)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        GpsIrisApplication app = (GpsIrisApplication) login.getApplication();
        app.onAcceptTermOfUse();
        ServiceController<GpsIrisService> service = Robolectric.buildService(GpsIrisService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        screen.pause();
        ActivityController<KitListActivity> kitList = Robolectric.buildActivity(KitListActivity.class, next).setup();
        screen.stop();
        ListView list = kitList.get().findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() > 0 || shadowOf(kitList.get()).peekNextStartedActivity() != null);
        for (int id = 2; shadowOf(app).getNextStartedService() != null; id++) {
            service.startCommand(0, id);
        }
        return kitList;
    }

    /** Opens the kit screen of the kit list's row, by a tap on it; the list goes behind it. */
    protected ActivityController<KitActivity> openKit(ActivityController<KitListActivity> kitList, int row) {
        ListView list = kitList.get().findViewById(android.R.id.list);
        list.performItemClick(null, row, row);
        kitList.pause();
        ActivityController<KitActivity> kit = Robolectric.buildActivity(KitActivity.class, shadowOf(kitList.get()).getNextStartedActivity()).setup();
        kitList.stop();
        return kit;
    }

    /** The markers and circles on a map of the screen, as the map shows them (its child views). */
    protected static List<View> mapViews(Fragment screen, int mapId) {
        ViewGroup map = (ViewGroup) screen.getChildFragmentManager().findFragmentById(mapId).getView();
        List<View> views = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            views.add(map.getChildAt(i));
        }
        return views;
    }

    /** The phone's position, as its GPS reports it. */
    protected static void setPhonePosition(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** The user leaves the screen: its fragment goes at once, while the calls it made are still out. */
    protected static void leave(GpsIrisActivity screen) {
        Fragment fragment = screen.getFragmentManager().findFragmentById(screen.getRoot().getId());
        screen.getFragmentManager().beginTransaction().remove(fragment).commitNow();
    }

    /** Runs the main looper for a second, while the answers to the calls already made arrive. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds (web calls answer on worker threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

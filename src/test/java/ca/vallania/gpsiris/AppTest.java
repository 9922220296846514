package ca.vallania.gpsiris;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
        server = new FleetWebService(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        pointAppAt(server.start(0));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Timber.uprootAll();
        for (String name : new String[]{"services.WebProxy.loginQuery", "services.utils.LocationHelper.mInstance",
                "services.utils.KitDetectionWrapper.mInstance", "services.utils.AlertHelper.mInstance",
                "services.utils.VariableStore.mInstance", "services.utils.LogHelper.mInstance", "services.utils.BeaconsManager.mInstance"}) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName("ca.vallania.gpsiris." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Sends https requests for the app's .example hosts to the server, same path and query. */
    static void pointAppAt(int port) {
        System.setProperty("gpsiris.server.port", String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().endsWith(".example")) {
                        throw new IOException("No network here: " + url);
                    }
                    int to = Integer.parseInt(System.getProperty("gpsiris.server.port"));
                    return new URL("http", "127.0.0.1", to, url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Installed by an earlier test of this JVM; it reads the port from the property.
        }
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

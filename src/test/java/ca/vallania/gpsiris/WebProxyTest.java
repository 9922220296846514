/*
 * Checks how WebProxy routes HTTP outcomes to the callback. Error codes go to onError with their
 * response, and with no network onError gets a null response. A refused connection, or a redirect
 * when the site choice is 0, switches to a fallback host for 60 seconds. A 409 goes to onResult,
 * and a 404 raises a toast instead of any callback. Each proxy comes from a
 * TermOfUseAcceptanceActivity with alice's preferences and a website setting. gpsiris.port system
 * properties point a host at a local port so that local HttpServer instances can answer.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.queries.LoginQuery;
import ca.vallania.gpsiris.ui.activity.AccountActivity;
import ca.vallania.gpsiris.ui.activity.TermOfUseAcceptanceActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/** The web call transport and WebProxy's routing of answers, fallback and offline paths. */
public class WebProxyTest extends AppTest {
    /**
     * One-slot arrays let the anonymous callback write results that the tests read and reset
     * between calls.
     */
    private final CallResponse[] result = new CallResponse[1];
    private final CallResponse[] error = new CallResponse[1];
    /**
     * Set apart from error because an offline call reaches onError with a null response, and that
     * alone could not be told from no call at all.
     */
    private final boolean[] errored = new boolean[1];

    private final ICallback callback = new ICallback() {
        @Override
        public void onResult(CallResponse response) {
            result[0] = response;
        }

        @Override
        public void onError(CallResponse response) {
            errored[0] = true;
            error[0] = response;
        }
    };

    /**
     * Sets the login, loads alice's preferences and applies the site setting before building the
     * proxy. With 1, the redirect test keeps the primary host. With 0, failures may switch to the
     * fallback.
     */
    private WebProxy proxy(String password, int websiteToUse) {
        LoginQuery login = new LoginQuery();
        login.setLogin("alice@fleet.example");
        login.setPassword(password);
        WebProxy.setLoginQuery(login);
        TermOfUseAcceptanceActivity screen = Robolectric.buildActivity(TermOfUseAcceptanceActivity.class).setup().get();
        screen.getGpsIrisApplication().reloadUserPreference("alice@fleet.example");
        screen.getGpsIrisApplication().setWebsiteToUse(websiteToUse);
        return new WebProxy(screen);
    }

    @Test
    public void errorCodesReachOnErrorAndOfflineCallsAnswerWithNull() throws Exception {
        // The wrong password comes back as 401 through onError, and onResult is never called.
        proxy("wrong", 0).getUserInfos(callback);
        await(() -> errored[0]);
        assertEquals(401, error[0].getResponseCode());
        assertNull(result[0]);

        errored[0] = false;
        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, onError runs at once with a null response: the assertion has no
        // wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        proxy("secret1", 0).getUserInfos(callback);
        assertTrue(errored[0]);
        assertNull(error[0]);

        // The account screen opened while offline must show the internet banner in its card
        // container.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup banners = account.findViewById(R.id.card_container);
        assertTrue(banners.getChildCount() > 0);
        assertTrue(((TextView) banners.getChildAt(0).findViewById(com.github.johnpersano.supertoasts.R.id.message_textview)).getText().toString()
                .contains(account.getString(R.string.alert_internet_banner_message)));
    }

    @Test
    public void aRefusedConnectionSwitchesToTheFallbackAndRetriesThereOnce() throws Exception {
        int closed;
        // Binds port 0 to get a free port and closes it right away, so connections to that port
        // are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("gpsiris.port.telematics.fleetservice.example", String.valueOf(closed));
        proxy("secret1", 0).getUserInfos(callback);
        await(() -> result[0] != null);
        assertTrue(WebProxy.isInFallbackMode());
        // The refused attempt never reached a server, so the single recorded call is the one retry
        // on the fallback host.
        assertEquals(1, server.calls.size());
        assertEquals("Alice", result[0].getJSONObject().getString("FirstName"));
        // While it lasts, a call the fallback refuses too ends as "service unavailable".
        System.setProperty("gpsiris.port.telematics2.fleetservice.example", String.valueOf(closed));
        proxy("secret1", 0).getUserInfos(callback);
        await(() -> errored[0]);
        assertNull(error[0]);
        // The fallback lasts 60 s, then calls go to the base address again.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(59));
        assertTrue(WebProxy.isInFallbackMode());
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2));
        assertFalse(WebProxy.isInFallbackMode());
    }

    @Test
    public void aRedirectSwitchesToTheFallbackButAForcedWebsiteChoiceIsKept() throws Exception {
        // Set by the handler, so the test can tell that the redirecting host was reached.
        boolean[] asked = new boolean[1];
        HttpServer redirecting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        redirecting.createContext("/", exchange -> {
            asked[0] = true;
            exchange.getResponseHeaders().set("Location", "https://elsewhere.example/");
            // A 302 with no body (length -1), pointing away from the service.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirecting.start();
        System.setProperty("gpsiris.port.telematics.fleetservice.example", String.valueOf(redirecting.getAddress().getPort()));
        try {
            proxy("secret1", 1).getUserInfos(callback);
            // The redirecting host's answer reaches the main thread, where the forced choice stays.
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(10000);
            assertTrue(asked[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(WebProxy.isInFallbackMode());
            // The forced choice made no fallback call, so the server recorded nothing.
            assertTrue(server.calls.isEmpty());

            // With a setting of 0, the same redirect switches to the fallback, which the server
            // then answers.
            proxy("secret1", 0).getUserInfos(callback);
            await(() -> result[0] != null);
            assertTrue(WebProxy.isInFallbackMode());
        } finally {
            redirecting.stop(0);
        }
    }

    @Test
    public void statusCodesAreRoutedAsTheProxyDefines() throws Exception {
        // The handler answers with whatever status the test puts in this slot before each call.
        int[] status = new int[1];
        HttpServer answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answering.createContext("/", exchange -> {
            // Reads the whole request body before answering, including the upload's file.
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"TaskId\":\"t\"}".getBytes();
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        answering.start();
        System.setProperty("gpsiris.port.telematics.fleetservice.example", String.valueOf(answering.getAddress().getPort()));
        // An empty temporary file, used only to drive uploadLogFile.
        File file = File.createTempFile("gpsiris_logs", ".txt");
        try {
            WebProxy proxy = proxy("secret1", 1);
            status[0] = 409;
            proxy.getUserInfos(callback);
            await(() -> result[0] != null);
            // 409 goes to onResult, not to onError, and keeps its code.
            assertEquals(409, result[0].getResponseCode());

            status[0] = 503;
            proxy.getUserInfos(callback);
            await(() -> errored[0]);
            assertEquals(503, error[0].getResponseCode());
            errored[0] = false;
            // A 503 on the upload path also reaches onError with its code.
            proxy.uploadLogFile("t", file, callback);
            await(() -> errored[0]);
            assertEquals(503, error[0].getResponseCode());

            // Both slots are cleared first so the check can show that a 404 reaches neither
            // callback.
            status[0] = 404;
            result[0] = null;
            errored[0] = false;
            org.robolectric.shadows.ShadowToast.reset();
            proxy.getUserInfos(callback);
            await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
            // A 404 instead shows the must-update toast.
            assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.common_alert_must_update), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertNull(result[0]);
            assertFalse(errored[0]);
        } finally {
            answering.stop(0);
        }
    }
}

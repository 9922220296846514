/*
 * Opens the terms, help centre, status legend and dashboard pages and checks what each WebView was
 * given. The terms and legend pages get inline HTML through loadDataWithBaseURL, while the help
 * centre and dashboard pages get a URL. The user's password uses characters that have meaning in
 * URLs, and the dashboard login must still succeed with it.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import ca.vallania.gpsiris.ui.activity.AccountActivity;
import ca.vallania.gpsiris.ui.activity.DashboardActivity;
import ca.vallania.gpsiris.ui.activity.KitActivity;
import ca.vallania.gpsiris.ui.activity.StatusLegendActivity;
import ca.vallania.gpsiris.ui.activity.TermOfUseActivity;
import ca.vallania.gpsiris.ui.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebPagesTest extends AppTest {
    /**
     * Every page screen uses the same web_view id.
     */
    private static WebView page(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    @Test
    public void termsHelpCentreStatusLegendAndDashboardShowTheirPages() {
        // The server's password is changed to one containing &, =, + and %, so both the login and
        // the dashboard token request must encode it correctly.
        server.findUser("alice@fleet.example").addProperty("Password", "s&c=1+2%");
        logIn("alice@fleet.example", "s&c=1+2%");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();

        account.findViewById(R.id.button_term_of_use).performClick();
        // The activity is built from the intent the account screen started, so its extras decide
        // what is loaded.
        Activity terms = Robolectric.buildActivity(TermOfUseActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        assertTrue(shadowOf(page(terms)).getLastLoadDataWithBaseURL().data.contains("Terms of use"));

        account.findViewById(R.id.button_help_center).performClick();
        Intent help = shadowOf(account).getNextStartedActivity();
        Activity helpCentre = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        assertEquals("https://support.vendor.example/help", shadowOf(page(helpCentre)).getLastLoadedUrl());
        // A link that no app on the phone opens leaves the page as it is.
        shadowOf(helpCentre.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page(helpCentre)).getWebViewClient().shouldOverrideUrlLoading(page(helpCentre), "tel:5145550100"));
        // Turned back off so the later screens in this test can start activities normally.
        shadowOf(helpCentre.getApplication()).checkActivities(false);

        KitActivity kit = openKit(logIn("alice@fleet.example", "s&c=1+2%"), 0).get();
        kit.findViewById(R.id.kit_location_status_layout).performClick();
        Intent legendIntent = shadowOf(kit).getNextStartedActivity();
        // Clicking the location status starts the legend screen. Its class is checked before the
        // screen is built from that intent.
        assertEquals(StatusLegendActivity.class.getName(), legendIntent.getComponent().getClassName());
        Activity legend = Robolectric.buildActivity(StatusLegendActivity.class, legendIntent).setup().get();
        assertTrue(shadowOf(page(legend)).getLastLoadDataWithBaseURL().data.contains("Communication error"));

        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The dashboard first obtains a token from the server, so its URL is loaded only later.
        await(() -> shadowOf(page(dashboard)).getLastLoadedUrl() != null);
        String url = shadowOf(page(dashboard)).getLastLoadedUrl();
        // Takes the first access token in the server's map. The next assertion checks that it was
        // issued to alice.
        String accessToken = server.dashboardTokens.keySet().iterator().next();
        assertEquals("alice@fleet.example", server.dashboardTokens.get(accessToken));
        // The URL is passed as the assertion message so a failure shows it in full. The refresh
        // token comes first and the access token last.
        assertTrue(url, url.startsWith("https://portal.fleet-tracker.example/authredirect?refreshToken=") && url.endsWith("&accessToken=" + accessToken));
    }
}

/*
 * Shows a web dashboard inside a WebView. After the view is created, it asks WebProxy to log in to
 * the dashboard. On success it builds a redirect address carrying the returned refresh and access
 * tokens; otherwise it keeps a fallback address from resources. Either callback then calls
 * openURL, which loads dashboardURL and hides the progress bar once a page finishes.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;

import org.json.JSONException;

public class DashboardFragment  extends GpsIrisFragment {


    WebView webView;
    ProgressBar bar;
    /**
     * Starts as the resource fallback in onViewCreated and is replaced only when both tokens are
     * read.
     */
    String dashboardURL;

    public DashboardFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        bar = (ProgressBar)view.findViewById(R.id.progressBar);
        webView = (WebView) view.findViewById(R.id.web_view);

        setActivityTitle(getString(R.string.DashboardViewController_title));

        return view;
    }

    public void onViewCreated (View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // The spinner stays visible until the WebViewClient reports a finished page.
        bar.setVisibility(View.VISIBLE);
        // Fallback loaded when the login call errors or the response lacks either token.
        dashboardURL = getString(R.string.DashboardViewController_url_authenticate_required);

        //Login to dashboard
        WebProxy webProxy = new WebProxy(getGpsIrisActivity());
        webProxy.loginToDashboard(new ICallback() {
            @Override
            public void onResult(CallResponse callResponse) {

                try {
                    // If either key is missing, JSONException leaves dashboardURL at the fallback,
                    // and openURL still runs.
                    String accessToken = callResponse.getJSONObject().getString("access_token");
                    String refreshToken = callResponse.getJSONObject().getString("refresh_token");

                    // The refresh token goes into the first placeholder and the access token into
                    // the second.
                    dashboardURL = String.format("https://portal.fleet-tracker.example/authredirect?refreshToken=%s&accessToken=%s", refreshToken, accessToken);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                openURL();
            }

            @Override
            public void onError(CallResponse callResponse) {
                openURL();
            }
        }, getString(R.string.DashboardViewController_url));

    }

    /**
     * Loads the current dashboardURL, enables JavaScript, DOM storage and database storage, and
     * installs a new WebViewClient on each call.
     */
    public void openURL(){
        webView.loadUrl(dashboardURL);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page, redirects included, so the bar is hidden after
                // the first one.
                bar.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this WebView rather than handing
                // links to another app.
                return false;
            }

        });
    }
}

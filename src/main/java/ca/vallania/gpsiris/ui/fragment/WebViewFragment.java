/*
 * Loads a web page into a WebView and shows a progress bar until the page has finished loading.
 * The address is a string resource whose id comes from the fragment's "URL" argument. Links whose
 * host equals the main_url string stay inside the WebView. Every other link is sent through an
 * ACTION_VIEW intent to whatever app on the device handles it.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ca.vallania.gpsiris.R;

public class WebViewFragment extends GpsIrisFragment {

    ProgressBar progressBar;

    /**
     * Returns a string resource id, not the address text. Bundle.getInt returns 0 for a missing
     * "URL" key, and 0 is not a valid resource id for getString.
     */
    public int getURL() {
        return getArguments().getInt("URL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar.setVisibility(View.VISIBLE);
        WebView webView = (WebView)view.findViewById(R.id.web_view);
        webView.loadUrl(getString(getURL()));
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE hides the bar but keeps its space in the layout.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The host must match main_url exactly, so a subdomain of the main host does not
                // match and opens outside the app.
                String host = Uri.parse(url).getHost();

                // Links without a host (mailto:, tel:) are treated as external
                if (getString(R.string.main_url).equals(host))
                    return false;
                else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // No app on the phone opens this kind of link, so the page stays.
                        e.printStackTrace();
                    }
                    // Returning true tells the WebView not to load this URL itself, even if no app
                    // could open it.
                    return true;
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
    }
}

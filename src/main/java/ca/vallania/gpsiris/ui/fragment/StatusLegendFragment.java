/*
 * Shows the status-legend HTML page bundled in assets, whose file name comes from a string
 * resource, in a WebView. It reuses the terms-of-use layout. The WebView is set up with no cache,
 * no saved form data, geolocation off and network images blocked before the page is read and
 * loaded. A failed read only logs an error and leaves the view blank.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ca.vallania.gpsiris.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StatusLegendFragment extends GpsIrisFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_term_of_use, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        WebView webView = (WebView)view.findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        // Images from the network are blocked; images resolved against the asset base URL still
        // load automatically.
        webSettings.setBlockNetworkImage(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(false);
        webSettings.setUseWideViewPort(false);

        try {
            InputStream stream = getActivity().getAssets().open(getString(R.string.KitLocationViewController_status_legend_doc));
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so "foo" on one line and "bar" on the next
                // become "foobar". Only text separated by markup or whitespace within a line stays
                // apart.
                builder.append(line);
            }
            reader.close();
            String html = builder.toString();
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
        }
        catch (IOException e) {
            // Any IOException, not only a missing file, ends up here and leaves the WebView empty.
            Log.e("StatusLegendPage", "Cannot load StatusLegend page, file not found.");
        }

        // An alpha of 1 out of 255 makes the WebView almost fully transparent, so the layout
        // behind it shows through.
        webView.setBackgroundColor(Color.argb(1, 1,1,1));

    }
}

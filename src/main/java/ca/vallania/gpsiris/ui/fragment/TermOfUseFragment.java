/*
 * Shows the terms-of-use HTML page bundled in assets, whose file name comes from a string
 * resource, in a WebView. Caching, form saving and geolocation are turned off and network images
 * are blocked. Unlike the status legend screen, overview mode is off here and the wide viewport
 * keeps its default. The page text is read line by line and loaded with the asset folder as its
 * base URL. A read failure only logs an error.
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

public class TermOfUseFragment extends GpsIrisFragment
{
    /**
     * A public constructor with no arguments lets the framework create this fragment again after
     * the activity is recreated.
     */
    public TermOfUseFragment()
    {

    }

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
        webSettings.setBlockNetworkImage(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(false);

        try {
            InputStream stream = getActivity().getAssets().open(getString(R.string.termofuse_page_uri));
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so words split across a line break run
                // together unless markup or spaces separate them.
                builder.append(line);
            }
            reader.close();
            String html = builder.toString();
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
        }
        catch (IOException e) {
            Log.e("TermOfUsePage", "Cannot load TermOfUse page, file not found.");
        }

        // An alpha of 1 out of 255 leaves the WebView nearly transparent over the layout
        // background.
        webView.setBackgroundColor(Color.argb(1, 1,1,1));
    }
}

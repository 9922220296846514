/*
 * Shows a WebViewFragment built from the launching intent's extras, adding it only on a fresh
 * start.
 */
package ca.vallania.gpsiris.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.ui.fragment.WebViewFragment;

public class WebViewActivity extends GpsIrisActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		mRoot = (ViewGroup) findViewById(R.id.webview_fragment_root);
		if (savedInstanceState == null) {
			addFragment();
		}
	}

	private void addFragment() {
		WebViewFragment fragment = new WebViewFragment();
		// The intent's extras are passed unchanged as the fragment arguments, so the starting code
		// must supply whatever keys WebViewFragment reads.
		fragment.setArguments(this.getIntent().getExtras());
		getFragmentManager().beginTransaction().add(getRoot().getId(), fragment).commit();
	}

}

/*
 * Shows a StatusLegendFragment, added only on a fresh start so that a restored fragment is not
 * duplicated.
 */
package ca.vallania.gpsiris.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.ui.fragment.StatusLegendFragment;

public class StatusLegendActivity extends GpsIrisActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the terms-of-use layout and its root id as the container.
		setContentView(R.layout.activity_term_of_use);

		mRoot = (ViewGroup) findViewById(R.id.term_of_use_fragment_root);
		if (savedInstanceState == null) {
			addDefaultFragment();
		}
	}

	private void addDefaultFragment() {
		getFragmentManager().beginTransaction().add(getRoot().getId(), new StatusLegendFragment()).commit();
	}

}

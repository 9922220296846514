/*
 * Shows a TermOfUseFragment in the terms-of-use layout's root, adding it only on a fresh start.
 */
package ca.vallania.gpsiris.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.ui.fragment.TermOfUseFragment;

public class TermOfUseActivity extends GpsIrisActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_term_of_use);

		mRoot = (ViewGroup) findViewById(R.id.term_of_use_fragment_root);
		// After recreation the fragment manager restores the fragment, so it is not added twice.
		if (savedInstanceState == null) {
			addDefaultFragment();
		}
	}

	private void addDefaultFragment() {
		getFragmentManager().beginTransaction().add(getRoot().getId(), new TermOfUseFragment()).commit();
	}

}

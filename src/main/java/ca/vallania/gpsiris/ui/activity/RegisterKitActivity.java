/*
 * Hosts a RegisterKitFragment full screen. The action bar is hidden, and the task bar is hidden
 * again on resume, on a focus change and on a system UI visibility change. The fragment is added
 * only on a fresh start; after recreation the fragment manager restores it.
 */
package ca.vallania.gpsiris.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.ui.fragment.RegisterKitFragment;

public class RegisterKitActivity extends GpsIrisActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_kit);

		actionBar.hide();
		// Hide the task bar again whenever the system UI becomes visible.
		decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				hideTaskBar();
			}
		});

		// Set first, because addDefaultFragment takes its container id from getRoot().
		mRoot = (ViewGroup) findViewById(R.id.register_kit_fragment_root);
		// Adding on recreation too would put a second fragment over the restored one.
		if (savedInstanceState == null) {
			addDefaultFragment();
		}

	}

	private void addDefaultFragment() {
		getFragmentManager().beginTransaction().add(getRoot().getId(), new RegisterKitFragment()).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		hideTaskBar();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		hideTaskBar();
	}

}
